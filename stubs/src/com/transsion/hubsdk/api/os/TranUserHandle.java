// Stand-in for the vendor OS SDK's user handle: the user id of this process.
package com.transsion.hubsdk.api.os;

import android.os.Process;

public class TranUserHandle {
    /** Android gives each user a block of 100000 uids. */
    public static int myUserId() {
        return Process.myUid() / 100000;
    }
}
