/*
 * Carries every setting of an alert dialog in public mutable fields and copies them onto an
 * AlertController in one pass. Callers fill the fields and then call apply. It sets the header,
 * body and buttons, and picks at most one list form by a fixed priority. It then adds the check
 * box, the checked index and the dismiss and cancel flags. The constructor supplies the non-zero
 * defaults, and every other field starts as null, false or 0.
 */
package com.transsion.widgetslib.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

public final class AlertParams {
    /**
     * The only field set from a constructor argument; it cannot be reassigned.
     */
    public final Context context;
    public Drawable icon;
    public CharSequence title;
    public CharSequence topTitle;
    public CharSequence messageText;
    public CharSequence[] items;
    public CharSequence positiveButtonText;
    public CharSequence negativeButtonText;
    public CharSequence neutralButtonText;
    public CharSequence checkBoxText;
    public boolean checkBoxChecked;
    public View customView;
    public int customViewResId;
    public Cursor cursor;
    public ListAdapter listAdapter;
    public RecyclerView.Adapter<?> adapter;
    public boolean cancelable;
    public boolean canceledOnTouchOutside;
    public boolean interceptBack;
    public DialogInterface.OnCancelListener cancelListener;
    public DialogInterface.OnDismissListener dismissListener;
    public DialogInterface.OnKeyListener keyListener;
    public DialogInterface.OnClickListener positiveButtonListener;
    public DialogInterface.OnClickListener negativeButtonListener;
    public DialogInterface.OnClickListener neutralButtonListener;
    public String isCheckedColumn;
    public boolean isCheckedItemsList;
    public DialogInterface.OnMultiChoiceClickListener multiChoiceClickListener;
    public String labelColumn;
    public boolean isMultiChoiceList;
    public boolean isSingleChoiceItems;
    public DialogInterface.OnClickListener itemClickListener;
    public boolean[] checkedItems;
    /**
     * Handed to setCheckedItem only when isSingleChoiceItems is true; the constructor default is
     * -1.
     */
    public int checkedItem;
    public boolean autoDismiss;
    public boolean isAlert;
    public boolean buttonVertical;
    public boolean isInputDialog;
    public int inputMessagePosition;
    public int noBtnBottomInsets;
    public boolean isAppDialogFragment;
    public boolean checkBoxDefaultChecked;
    public boolean positiveButtonEnabled;
    
    /**
     * Defaults: the positive button is enabled, and the dialog is cancelable, including by an
     * outside touch. autoDismiss and interceptBack are on, checkedItem is -1 and the message
     * position is 0.
     */
    public AlertParams(Context context) {
        this.positiveButtonEnabled = true;
        this.checkBoxDefaultChecked = false;
        this.checkedItem = -1;
        this.autoDismiss = true;
        this.interceptBack = true;
        this.inputMessagePosition = 0;
        this.context = context;
        this.cancelable = true;
        this.canceledOnTouchOutside = true;
    }
    
    public void apply(com.transsion.widgetslib.dialog.AlertController alertController) {
        alertController.setTopTitle(this.topTitle);
        alertController.setTitleView(this.title);
        alertController.setIcon(this.icon);
        alertController.setMessageView(this.messageText);
        alertController.setCustomView(this.customViewResId, this.customView);
        alertController.setIsAlert(this.isAlert);
        // Every button is passed even when its text or listener is null, always with null as the
        // last argument.
        alertController.setButton(DialogInterface.BUTTON_POSITIVE, this.positiveButtonText, this.positiveButtonListener, null);
        alertController.setPositiveButtonEnable(this.positiveButtonEnabled);
        alertController.setButton(DialogInterface.BUTTON_NEGATIVE, this.negativeButtonText, this.negativeButtonListener, null);
        alertController.setButton(DialogInterface.BUTTON_NEUTRAL, this.neutralButtonText, this.neutralButtonListener, null);
        alertController.setButtonVertical(this.buttonVertical);
        alertController.setNoBtnBottomInsets(this.noBtnBottomInsets);
        alertController.setInputMessagePosition(this.inputMessagePosition);
        // List priority runs multi-choice, then single-choice, then checked items, then plain
        // items, then adapter or cursor. For example, isMultiChoiceList true with both items and
        // cursor null installs no list at all, even if an adapter is set.
        if(this.isMultiChoiceList) {
            if(this.items != null) {
                alertController.setMultiChoiceItems(this.items, this.checkedItems, this.multiChoiceClickListener);
            } else if(this.cursor != null) {
                alertController.setMultiChoiceItems(this.cursor, this.labelColumn, this.isCheckedColumn, this.multiChoiceClickListener);
            }
        } else if(this.isSingleChoiceItems) {
            // Within single choice, items win over adapter, adapter wins over listAdapter, and
            // both win over cursor; a cursor set alongside items is ignored.
            if(this.items != null) {
                alertController.setSingleChoiceItems(this.items, this.itemClickListener);
            } else if(this.adapter != null || this.listAdapter != null) {
                if(this.adapter != null) {
                    alertController.setSingleChoiceItems(this.adapter, this.itemClickListener);
                } else {
                    alertController.setSingleChoiceItems(this.listAdapter, this.itemClickListener);
                }
            } else if(this.cursor != null) {
                alertController.setSingleChoiceItems(this.cursor, this.labelColumn, this.itemClickListener);
            }
        } else if(this.isCheckedItemsList) {
            // Uses checkBoxDefaultChecked rather than checkBoxChecked, and passes items even when
            // they are null.
            alertController.setCheckedItems(this.items, this.checkBoxDefaultChecked, this.itemClickListener);
        } else if(this.items != null) {
            alertController.setItems(this.items, this.itemClickListener);
        } else {
            // The cursor is used only when neither adapter is set; the RecyclerView adapter wins
            // over listAdapter.
            if(this.adapter == null && this.listAdapter == null) {
                if(this.cursor != null) {
                    alertController.setItems(this.cursor, this.labelColumn, this.itemClickListener);
                }
            } else if(this.adapter != null) {
                alertController.setAdapter(this.adapter, this.itemClickListener);
            } else {
                alertController.setAdapter(this.listAdapter, this.itemClickListener);
            }
        }
        // The check box is added whatever list form was chosen, and it shares itemClickListener
        // with the list.
        if(this.checkBoxText != null) {
            alertController.setCheckBox(this.checkBoxText, this.checkBoxChecked, this.itemClickListener);
        }
        // Set after the list branch; for other list forms checkedItem is never sent.
        if(this.isSingleChoiceItems) {
            alertController.setCheckedItem(this.checkedItem);
        }
        // The dismiss, input and cancel flags are applied last, after all content.
        alertController.setAutoDismiss(this.autoDismiss);
        alertController.setIsInputDialog(this.isInputDialog);
        alertController.setIsAppDialogFragment(this.isAppDialogFragment);
        alertController.setCancelable(this.cancelable);
        alertController.setCanceledOnTouchOutside(this.canceledOnTouchOutside);
    }
}
