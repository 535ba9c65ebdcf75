package com.transsion.calculator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The amount being typed, from the app's number pad: no soft keyboard opens for it, and a paste goes to
 * its listener, which decides what the pasted text becomes.
 */
public class CurrencyEditText extends AppCompatEditText {
    public interface OnPasteListener {
        boolean onPaste(CurrencyEditText view, String text);
    }

    private OnPasteListener pasteListener;

    public CurrencyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShowSoftInputOnFocus(false);
    }

    public void setOnPasteListener(OnPasteListener listener) {
        pasteListener = listener;
    }

    public boolean hasContent() {
        return length() > 0;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if ((id == android.R.id.paste || id == android.R.id.pasteAsPlainText) && pasteListener != null) {
            ClipData clip = ((ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
            String text = clip == null || clip.getItemCount() == 0 ? null
                    : clip.getItemAt(0).coerceToText(getContext()).toString();
            if (pasteListener.onPaste(this, text)) {
                return true;
            }
        }
        return super.onTextContextMenuItem(id);
    }
}
