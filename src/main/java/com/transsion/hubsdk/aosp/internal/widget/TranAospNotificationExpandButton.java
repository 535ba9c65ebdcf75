/*
 * Adapts the notification expand button's expanded-visibility call by forwarding it, with the
 * button passed as a plain Object, to one lazily created TranAospNotificationExpandButtonExt.
 */
package com.transsion.hubsdk.aosp.internal.widget;

import com.transsion.hubsdk.interfaces.internal.widget.ITranNotificationExpandButtonAdapter;

public class TranAospNotificationExpandButton implements ITranNotificationExpandButtonAdapter {
    private TranAospNotificationExpandButtonExt mNotificationExpandButtonExt;

    /**
     * Builds the helper only on first call, so later calls share that one instance.
     */
    private TranAospNotificationExpandButtonExt getNotificationExpandButtonExt() {
        if (mNotificationExpandButtonExt == null) {
            mNotificationExpandButtonExt = new TranAospNotificationExpandButtonExt();
        }
        return mNotificationExpandButtonExt;
    }

    @Override
    public void setExpandedVisibility(Object notificationExpandButton, boolean expand) {
        getNotificationExpandButtonExt().setExpandedVisibility(notificationExpandButton, expand);
    }
}
