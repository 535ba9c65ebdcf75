// Stand-in for the vendor widget library's letter index: a container whose end edge shows a column of
// letters over its content. Touching or tapping a letter reports it to the controller's listener.
package com.transsion.widgetslib.view.letter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LetterSelectorLayout extends FrameLayout {
    public LetterSelectorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The two options of the vendor index (a bubble and haptics) have no counterpart here. */
    public Controller createController(boolean showBubble, boolean vibrate) {
        return new Controller();
    }

    public class Controller {
        /** What the listener hears: a letter chosen (a touch or tap), then the finger lifted. */
        public static final int ACTION_MOVE = 1;
        public static final int ACTION_UP = 2;
        public static final int ACTION_TAP = 3;

        private final LinearLayout column = new LinearLayout(getContext());
        private OnLetterListener listener;
        private String[] letters = new String[0];

        public void attach(Activity activity) {
        }

        public void setListener(OnLetterListener listener) {
            this.listener = listener;
        }

        public void setup() {
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER);
            column.setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    int index = (int) (event.getY() * letters.length / Math.max(1, column.getHeight()));
                    report(Math.max(0, Math.min(index, letters.length - 1)), ACTION_MOVE);
                } else if (event.getAction() == MotionEvent.ACTION_UP && letters.length > 0) {
                    report(0, ACTION_UP);
                }
                return true;
            });
            addView(column, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        }

        public void setLetters(String[] letters) {
            this.letters = letters;
            column.removeAllViews();
            for (int i = 0; i < letters.length; i++) {
                TextView letter = new TextView(getContext());
                letter.setText(letters[i]);
                letter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                letter.setGravity(Gravity.CENTER);
                int index = i;
                letter.setOnClickListener(view -> {
                    report(index, ACTION_TAP);
                    report(index, ACTION_UP);
                });
                column.addView(letter, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1));
            }
        }

        public void setLettersVisible(boolean visible) {
            column.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public void setCurrentLetter(String current) {
            for (int i = 0; i < column.getChildCount(); i++) {
                ((TextView) column.getChildAt(i)).setTextColor(letters[i].equals(current) ? Color.BLUE : Color.GRAY);
            }
        }

        private void report(int index, int action) {
            if (listener != null && listener.isEnabled() && letters.length > 0) {
                listener.onLetterChanged(letters[index], index, action, action != ACTION_UP);
            }
        }

        public interface OnLetterListener {
            void onLetterChanged(String letter, int index, int action, boolean chosen);

            boolean isEnabled();
        }
    }
}
