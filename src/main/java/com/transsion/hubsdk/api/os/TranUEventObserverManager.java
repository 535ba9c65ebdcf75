/*
 * Lets callers register a UEvent callback and start or stop observing a match string, forwarding
 * each call to an ITranUEventObserverAdapter chosen by TranVersion.isIntegratedThubCore. Adapters
 * are cached per instance, so calls on one manager whose versions resolve alike go to the same
 * adapter. Both createObserver overloads wrap the caller's callback in a lambda of the adapter's
 * own callback type. The overload that carries event data asks with VERSION_33271 while the other
 * calls use VERSION_33181, so it may reach a different adapter.
 */
package com.transsion.hubsdk.api.os;

import com.transsion.hubsdk.aosp.os.TranAospUEventObserver;
import com.transsion.hubsdk.common.util.TranSdkLog;
import com.transsion.hubsdk.common.version.TranVersion;
import com.transsion.hubsdk.core.os.TranThubUEventObserver;
import com.transsion.hubsdk.interfaces.os.ITranUEventObserverAdapter;

/**
 * UEvent observer management
 */
public class TranUEventObserverManager {
    private static final String TAG = TranUEventObserverManager.class.getSimpleName();

    private TranThubUEventObserver mThubService;

    private TranAospUEventObserver mAospService;
    /**
     * Shared message for every null-argument rejection in this class.
     */
    private static final String EXCEPTION_STATE = "Parameters cannot be null";

    protected ITranUEventObserverAdapter getService(String version) {

        if (TranVersion.isIntegratedThubCore(version)) {
            TranSdkLog.i(TAG, "TranThubUEventObserver");
            if (mThubService == null) {
                mThubService = new TranThubUEventObserver();
            }
            return mThubService;
        } else {
            TranSdkLog.i(TAG, "TranAospUEventObserver");
            if (mAospService == null) {
                mAospService = new TranAospUEventObserver();
            }
            return mAospService;
        }
    }

    /**
     * A null match is rejected with IllegalArgumentException before any adapter is created; an
     * empty string passes through.
     */
    public void startObserving(String match) {
        if (null == match) {
            throw new IllegalArgumentException(EXCEPTION_STATE);
        }
        getService(TranVersion.Core.VERSION_33181).startObserving(match);
    }

    public void stopObserving() {
        getService(TranVersion.Core.VERSION_33181).stopObserving();
    }

    /**
     * The compiler picks the overload from the argument's static type: a no-argument lambda
     * matches ITranUEventObserver, and a one-argument lambda matches
     * ITranUEventObserverContainUEvent.
     */
    public void createObserver(final ITranUEventObserver UEObserver) {
        if (null == UEObserver) {
            throw new IllegalArgumentException(EXCEPTION_STATE);
        }
        getService(TranVersion.Core.VERSION_33181).createObserver(() -> {
            if (UEObserver != null) {
                UEObserver.onUEvent();
            }
        });
    }

    /**
     * Get UEvent data.
     * @param containEventObserver the callback of the event, which also receives
     *                             the reported data of the UEvent.
     */
    public void createObserver(final ITranUEventObserverContainUEvent containEventObserver) {
        if (null == containEventObserver) {
            throw new IllegalArgumentException(EXCEPTION_STATE);
        }
        // The adapter's callback receives the event object and relays it unchanged to the caller's
        // onUEvent.
        getService(TranVersion.Core.VERSION_33271)
                .createObserver(uEvent -> containEventObserver.onUEvent(uEvent));
    }

    /**
     * Callback for UEvents that carries no event data.
     */
    public interface ITranUEventObserver {

        public void onUEvent();
    }

    /**
     * UEvent callback that includes the reported data.
     */
    public interface ITranUEventObserverContainUEvent {

        /**
         * UEvent callback
         *
         * @param event UEvent reporting data
         */
        public void onUEvent(TranUEvent event);
    }

}
