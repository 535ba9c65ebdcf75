/*
 * A display-only amount field that turns a long press into a paste and reports its focus changes.
 * The long-click handler set in the constructor reads the clipboard's first item as text and
 * passes it to onContentChanged. onFocusChanged forwards each gain or loss of focus to
 * onFocusChange. Both go through the single listener set by setOnTextViewListener; before that is
 * set, neither reports anything.
 */
package com.transsion.calculator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * An amount shown in a row that is not being typed in. A long press pastes the clipboard into it: its
 * listener hears the pasted text, and of focus changes.
 */
public class CurrencyTextView extends AppCompatTextView {
    public interface OnTextViewListener {
        void onFocusChange(View view, boolean hasFocus);

        void onContentChanged(View view, String text);
    }

    private OnTextViewListener textViewListener;

    public CurrencyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnLongClickListener(view -> {
            ClipData clip = ((ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
            // With no listener, no clip or an empty clip, the long press is left unconsumed.
            if (textViewListener == null || clip == null || clip.getItemCount() == 0) {
                return false;
            }
            // The view's own text is not changed here; the listener decides what the pasted text
            // becomes. coerceToText also gives text for a clip item that holds a URI or an intent.
            textViewListener.onContentChanged(this, clip.getItemAt(0).coerceToText(getContext()).toString());
            return true;
        });
    }

    public void setOnTextViewListener(OnTextViewListener listener) {
        textViewListener = listener;
    }

    public boolean hasContent() {
        return length() > 0;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Called for both gaining and losing focus, after the superclass has updated the view.
        if (textViewListener != null) {
            textViewListener.onFocusChange(this, focused);
        }
    }
}
