// Stand-in for the vendor OS SDK's window configuration. The vendor small window ("thunderback") does not
// exist on this host, so no window is one.
package com.transsion.hubsdk.api.app;

import android.content.res.Configuration;

public class TranWindowConfiguration {
    public boolean isThunderbackWindow(Configuration configuration) {
        return false;
    }
}
