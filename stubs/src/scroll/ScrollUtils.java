// Stand-in for the vendor widget library's scroll helper: the framework's own edge effect.
package scroll;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ScrollUtils {
    public static void attach(RecyclerView recyclerView, int orientation) {
        recyclerView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    }
}
