/*
 * Builds and shows a loading dialog: an OsDialog whose custom view holds a message text and a
 * loading animation view. Set the message first. Then create or show inflates the layout, builds
 * the dialog and attaches a dismiss listener that stops the animation.
 */
package com.transsion.widgetslib.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.transsion.widgetslib.view.OSLoadingView;

import res.IdRes;
import res.LayoutRes;
import res.StyleRes;

public class LoadingDialogBuilder {
    private Context context = null;
    private String message = null;
    private OsDialog.Builder builder = null;
    private OsDialog dialog = null;
    private OSLoadingView loadingView;
    private boolean keepAnimatingOnDismiss = false; 
    public LoadingDialogBuilder(Context context) {
        this(context, false);
    }
    /**
     * cancelable is handed to the OsDialog.Builder constructor before the explicit cancel settings
     * below.
     */
    public LoadingDialogBuilder(Context context, boolean cancelable) {
        this.context = context;
        builder = new OsDialog.Builder(context, cancelable);
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false); //回到上个界面，不能取消这个对话框，不能通过点空白处取消
    }
    /**
     * Each call inflates a new view and builds a new dialog, replacing the dialog and loadingView
     * fields. The message is read at this point, so calling setMessage after create does not
     * change that dialog.
     */
    public OsDialog create() {
        View customView = LayoutInflater.from(context).inflate(LayoutRes.os_dialog_loading_bottom, null);
        ((TextView)customView.findViewById(IdRes.messageTv)).setText(message);
        
        loadingView = customView.findViewById(IdRes.osLoading);

        builder.setCustomView(customView);

        dialog = builder.create();
        Window window = dialog.getWindow();
        window.setWindowAnimations(StyleRes.OsInputDialogAnimStyle);
        if(!keepAnimatingOnDismiss) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface pDialog) {
                        // Reads the field at dismiss time, so it stops the view from the latest
                        // create call.
                        if(loadingView != null) {
                            loadingView.stopAnimation();
                        }
                    }
                });
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

        return dialog;
    }

    public LoadingDialogBuilder setMessageResId(int resId) {
        String msgStr = context.getResources().getString(resId);
        setMessage(msgStr);
        return this;
    }

    public LoadingDialogBuilder setMessage(String msg) {
        message = msg;
        return this;
    }
    
    /**
     * Always calls create, so each show gives a fresh dialog.
     */
    public OsDialog show() {
        dialog = create();
        dialog.show();
        return dialog;
    }
}
