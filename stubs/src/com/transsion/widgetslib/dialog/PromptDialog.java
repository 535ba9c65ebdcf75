// Stand-in for the vendor widget library's prompt dialog: a framework AlertDialog with a title, a message and
// up to two buttons whose clicks reach the given listeners.
package com.transsion.widgetslib.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.LayoutInflater;

public class PromptDialog extends AlertDialog {
    protected PromptDialog(Context context) {
        super(context);
    }

    /** The dialog keeps its content; the framework lays it out again for the new configuration. */
    public void onConfigurationChanged(Configuration newConfig) {
        if (getWindow() != null) {
            getWindow().getDecorView().requestLayout();
        }
    }

    public static class Builder {
        private final PromptDialog dialog;

        public Builder(Context context) {
            dialog = new PromptDialog(context);
        }

        public Builder setTitle(int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            dialog.setMessage(dialog.getContext().getText(messageId));
            return this;
        }

        public Builder setTitle(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** A layout of its own in place of the message, such as a progress view. */
        public Builder setContentLayout(int layoutId) {
            dialog.setView(LayoutInflater.from(dialog.getContext()).inflate(layoutId, null));
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        public PromptDialog create() {
            return dialog;
        }

        public PromptDialog show() {
            dialog.show();
            return dialog;
        }
    }
}
