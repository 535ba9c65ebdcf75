// Stand-in for the vendor OS SDK's task manager. The vendor small floating window is a feature of that OS,
// which is not rebuilt here: the request is only logged.
package com.transsion.hubsdk.api.app;

import android.util.Log;

public class TranActivityTaskManager {
    public void startCurrentAppInMultiWindow(boolean animate, int displayId) {
        Log.i("TranActivityTaskManager", "small window requested, animate=" + animate + ", display=" + displayId);
    }
}
