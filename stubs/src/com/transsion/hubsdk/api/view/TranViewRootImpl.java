// Stand-in for the vendor OS SDK's view-root access: asks the view hierarchy to apply its insets again.
package com.transsion.hubsdk.api.view;

import android.view.View;

public class TranViewRootImpl {
    public void notifyInsetsChanged(View view) {
        view.requestApplyInsets();
    }
}
