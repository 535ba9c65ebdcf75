/*
 * Forwards scheduling-scene and UX-tag requests to the system service registered as
 * "TranSchedService" through its binder interface. The proxy is looked up once when the instance
 * is created, and every method shares it. Each method wraps its remote call in a
 * TranTimeOutOrExceptionExecute run labeled with the service name. When no proxy is held, it falls
 * back to false, 0 or 0L, and it logs its own name after the run.
 */
package com.transsion.hubsdk.core.uiawarescheduling;

import android.os.RemoteException;

import com.transsion.hubsdk.TranServiceManager;
import com.transsion.hubsdk.common.bp.TranTimeOutOrExceptionExecute;
import com.transsion.hubsdk.common.util.TranSdkLog;
import com.transsion.hubsdk.interfaces.uiawarescheduling.ITranSchedManagerAdapter;
import com.transsion.hubsdk.uiawarescheduling.ITranSchedManager;

public class TranThubSchedManager implements ITranSchedManagerAdapter {
    private static final String TAG = TranThubSchedManager.class.getSimpleName();
    /**
     * The scene flags each use a distinct bit, so they can be combined with OR; for example,
     * SS_LAUNCHER | SS_ANIMATION gives 0x06.
     */
    public static final int SS_ANIMATION = 0x04;
    public static final int SS_LAUNCHER = 0x02;
    public static final int SS_UNLOCK = 0x08;
    public static int sSFling = 0x20;
    public static int sSTouch = 0x10;

    /**
     * Only the sign bit is set, so as an int this equals Integer.MIN_VALUE and shares no bit with
     * the scene flags.
     */
    public static final int SS_CANCEL_MASK = 0x80000000;
    /**
     * asInterface yields null for a null binder, and every method then takes its default branch
     * without a remote call.
     */
    private ITranSchedManager mService = ITranSchedManager.Stub.asInterface(TranServiceManager.getServiceIBinder("TranSchedService"));

    @Override
    public boolean setTranSchedScene(int scene) {
        Boolean result = new TranTimeOutOrExceptionExecute<Boolean>().timeOutAndExceptionRun(() -> {
            // The null check sits inside the wrapped lambda, so the default is produced under the
            // same helper run as a remote result.
            if (mService != null) {
                return mService.setTranSchedScene(scene);
            }
            return false;
        }, "TranSchedService");
        TranSdkLog.i(TAG, "setTranSchedScene");
        return result;
    }

    @Override
    public int getTranSchedScene() {
        // A default of 0 when no proxy is held cannot be told apart from a service-reported scene
        // of 0.
        Integer result = new TranTimeOutOrExceptionExecute<Integer>().timeOutAndExceptionRun(() -> {
            if (mService != null) {
                return mService.getTranSchedScene();
            }
            return 0;
        }, "TranSchedService");
        TranSdkLog.i(TAG, "getTranSchedScene");
        return result;
    }

    @Override
    public boolean setTranSchedUxTagsByName(int id, String versionName) {
        Boolean result = new TranTimeOutOrExceptionExecute<Boolean>().timeOutAndExceptionRun(() -> {
            if (mService != null) {
                return mService.setTranSchedUxTagsByName(id, versionName);
            }
            return false;
        }, "TranSchedService");
        TranSdkLog.i(TAG, "setTranSchedUxTagsByName");
        return result;
    }

    @Override
    public long getTranSchedUxTags(int pids) {
        Long result = new TranTimeOutOrExceptionExecute<Long>().timeOutAndExceptionRun(() -> {
            if (mService != null) {
                return mService.getTranSchedUxTags(pids);
            }
            // The default is the long literal 0L so the lambda's return type matches Long.
            return 0L;
        }, "TranSchedService");
        TranSdkLog.i(TAG, "getTranSchedUxTags");
        return result;
    }

    @Override
    public int getTranSchedState() {
        Integer result = new TranTimeOutOrExceptionExecute<Integer>().timeOutAndExceptionRun(() -> {
            if (mService != null) {
                return mService.getTranSchedState();
            }
            return 0;
        }, "TranSchedService");
        TranSdkLog.i(TAG, "getTranSchedState");
        return result;
    }

    @Override
    public boolean cancelTranSchedUxTags(int pids) {
        Boolean result = new TranTimeOutOrExceptionExecute<Boolean>().timeOutAndExceptionRun(() -> {
            if (mService != null) {
                return mService.cancelTranSchedUxTags(pids);
            }
            return false;
        }, "TranSchedService");
        TranSdkLog.i(TAG, "cancelTranSchedUxTags");
        return result;
    }
}
