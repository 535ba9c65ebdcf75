package callback;

import android.view.View;

/**
 * A binding's click listener: hands the click to its binding with the listener's position, the number
 * that tells the binding's clickable views apart.
 */
public final class PositionClickListener implements View.OnClickListener {
    public interface ItemClickCallback {
        void onItemClick(int position, View view);
    }

    private final ItemClickCallback callback;
    private final int position;

    public PositionClickListener(ItemClickCallback callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        callback.onItemClick(position, view);
    }
}
