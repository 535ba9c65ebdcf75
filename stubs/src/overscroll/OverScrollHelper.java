// Stand-in for the vendor widget library's over-scroll effect: the framework's own edge effect.
package overscroll;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class OverScrollHelper {
    public static void setUp(RecyclerView recyclerView, int orientation) {
        recyclerView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    }
}
