package com.transsion.hubsdk.api.internal.app;

import com.transsion.hubsdk.aosp.internal.app.TranAospAppOpsService;
import com.transsion.hubsdk.common.annotation.TranLevel;
import com.transsion.hubsdk.common.exception.TranThubIncompatibleException;
import com.transsion.hubsdk.common.version.TranVersion;
import com.transsion.hubsdk.core.internal.app.TranThubAppOpsService;
import com.transsion.hubsdk.interfaces.internal.app.ITranAppOpsServiceAdapter;

import java.util.List;

/**
 * SDK封装的AppOpsService接口，管理应用操作，
 * 集成了对应版本的Thub Core时使用Core的服务，否则使用AOSP的服务
 */
public class TranAppOpsManager {

    /**
     * TAG is not referenced by any code in this class.
     */
    private static final String TAG = "TranAppOpsManager";

    private TranAospAppOpsService mAospService;
    private TranThubAppOpsService mThubService;

    /**
     * The class passes op codes through unchanged, so this value must equal the platform's code
     * for the same op or checks and mode changes hit a different op.
     */
    public static final int OP_GET_USAGE_STATS = 43;

    public static final int OP_LOADER_USAGE_STATS = 95;

    /**
     * Callback for notification of changes to operation state.
     */
    public interface ITranAppOpsActiveCallback {
        /**
         * Called when the active state of an app op changes.
         *
         * @param code       op code
         * @param uid        uid of the package the op corresponds to
         * @param packageName package name for the op
         * @param attributionTag the attribution tag
         * @param active     if active is true, the app op has started, else is has stopped
         */
        public void opActiveChanged(int code, int uid, String packageName, String attributionTag,
                                    boolean active, int attributionFlags,
                                    int attributionChainId);
    }

    /**
     * Events for a null callback are dropped here instead of throwing a NullPointerException
     * inside the watcher.
     */
    private static void notifyOpActiveChanged(ITranAppOpsActiveCallback callback, int code, int uid,
                                              String packageName, String attributionTag, boolean active,
                                              int attributionFlags, int attributionChainId) {
        if (callback != null) {
            callback.opActiveChanged(code, uid, packageName, attributionTag, active, attributionFlags,
                    attributionChainId);
        }
    }

    /**
     * @see AppOpsManager#checkOp(int, int, String)
     */
    @TranLevel(level = 1)
    public int checkOp(int op, int uid, String packageName) {
        // checkOp, getOps and setMode each pass their own Core version string, so on one device
        // they may be served by different backends.
        return getService(TranVersion.Core.VERSION_33181).checkOp(op, uid, packageName);
    }

    /**
     * TranThubIncompatibleException is raised by the adapter and passed straight to the caller;
     * getOpsMode behaves the same way.
     */
    public List<TranOpEntry> getOps(TranPackageOps appOpsPkg) throws TranThubIncompatibleException{
        return getService(TranVersion.Core.VERSION_33161).getOps(appOpsPkg);
    }

    public List<TranPackageOps> getOpsForPackage(int uid, String packageName, int[] ops) {
        return getService(TranVersion.Core.VERSION_33161).getOpsForPackage(uid, packageName, ops);
    }

    public int getOpsMode(TranOpEntry op) throws TranThubIncompatibleException {
        return getService(TranVersion.Core.VERSION_33161).getOpsMode(op);
    }

    /**
     * Return the AppOpsServiceInterface
     *
     * @return ITranAppOpsServiceAdapter
     */
    protected ITranAppOpsServiceAdapter getService(String compatibleVersion) {
        // Determine whether the integrated version is Thub Core
        if (TranVersion.isIntegratedThubCore(compatibleVersion)) {
            // Each adapter is built on first use and then reused. Both fields can be set on one
            // instance because the backend is chosen per call, from the version string the caller
            // passes.
            if (mThubService == null) {
                mThubService = new TranThubAppOpsService();
            }
            return mThubService;
        }

        // Used whenever isIntegratedThubCore returns false for the passed version.
        if (mAospService == null) {
            mAospService = new TranAospAppOpsService();
        }
        return mAospService;
    }

    /**
     * @see AppOpsManager#setMode(int, int, String, int)
     */
    public void setMode(int code, int uid, String packageName, int mode) {
        getService(TranVersion.Core.VERSION_33131).setMode(code, uid, packageName, mode);
    }

    /**
     * Every call registers a new wrapping lambda, so the backend never holds the caller's callback
     * object. Two calls with the same callback hand the backend two distinct listeners.
     */
    public void startWatchingActive(int[] ops, final ITranAppOpsActiveCallback callback) {
        // Forward changes to the caller's callback, ignoring a null callback
        getService(TranVersion.Core.VERSION_33181).startWatchingActive(ops,
                (code, uid, packageName, attributionTag, active, attributionFlags, attributionChainId) ->
                        notifyOpActiveChanged(callback, code, uid, packageName, attributionTag, active,
                                attributionFlags, attributionChainId));
    }

}
