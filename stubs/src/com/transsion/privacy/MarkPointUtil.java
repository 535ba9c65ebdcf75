// Stand-in for the vendor analytics SDK's set-up class. It records nothing and sends nothing off the machine.
package com.transsion.privacy;

import android.content.Context;

public class MarkPointUtil {
    /** Set-up: context, package, app id, channel and two switches. */
    public static void p(Context context, String packageName, int appId, int channel, boolean debug, boolean enabled) {
    }

    public static void y(boolean enabled) {
    }

    public static void w(boolean enabled) {
    }

    public static void q(Context context) {
    }

    public static void release() {
    }
}
