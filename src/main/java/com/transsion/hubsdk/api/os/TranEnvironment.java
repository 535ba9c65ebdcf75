/*
 * Static facade that forwards storage-directory queries to an ITranEnvironmentAdapter chosen by
 * TranVersion.isIntegratedThubCore. Both adapters live in static fields, so each is created once
 * on first use and shared by every caller in the process.
 */
package com.transsion.hubsdk.api.os;

import com.transsion.hubsdk.aosp.os.TranAospEnvironment;
import com.transsion.hubsdk.common.util.TranSdkLog;
import com.transsion.hubsdk.common.version.TranVersion;
import com.transsion.hubsdk.core.os.TranThubEnvironment;
import com.transsion.hubsdk.interfaces.os.ITranEnvironmentAdapter;

import java.io.File;

public class TranEnvironment {
    private static final String TAG = TranEnvironment.class.getSimpleName();

    /**
     * Static, so shared by all callers; created on the first integrated-branch request.
     */
    protected static ITranEnvironmentAdapter sThubService;

    protected static ITranEnvironmentAdapter sAospService;

    protected static ITranEnvironmentAdapter getService(String version) {

        if (TranVersion.isIntegratedThubCore(version)) {
            TranSdkLog.i(TAG, "TranThubEnvironment");
            if (sThubService == null) {
                sThubService = new TranThubEnvironment();
            }
            return sThubService;
        } else {
            TranSdkLog.i(TAG, "TranAospEnvironment");
            if (sAospService == null) {
                sAospService = new TranAospEnvironment();
            }
            return sAospService;
        }
    }

    /**
     * packageName is passed through with no null check, and the array comes back from the adapter
     * as is.
     */
    public static File[] buildExternalStorageAppDataDirs(String packageName) {
        return getService(TranVersion.Core.VERSION_33161)
                .buildExternalStorageAppDataDirs(packageName);
    }

    /**
     * Uses a different version constant from buildExternalStorageAppDataDirs, so the two methods
     * can resolve to different adapters.
     */
    public static File getProductDirectory() {
        return getService(TranVersion.Core.VERSION_33281).getProductDirectory();
    }
}
