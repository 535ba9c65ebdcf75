/*
 * Static facade for CPU load queries, forwarding both calls to an ITranProcessAdapter picked by
 * TranVersion.isIntegratedThubCore. The adapters are cached in static fields, created on first
 * need and shared process-wide. Both public methods pass VERSION_33281, so they always reach the
 * same adapter.
 */
package com.transsion.hubsdk.api.os;

import com.transsion.hubsdk.aosp.os.TranAospProcess;
import com.transsion.hubsdk.common.util.TranSdkLog;
import com.transsion.hubsdk.common.version.TranVersion;
import com.transsion.hubsdk.core.os.TranThubProcess;
import com.transsion.hubsdk.interfaces.os.ITranProcessAdapter;

/**
 * Operation process.
 */
public class TranProcess {
    private static final String TAG = TranProcess.class.getSimpleName();

    protected static ITranProcessAdapter sThubService;

    protected static ITranProcessAdapter sAospService;

    /**
     * Logs the chosen branch on every call, then returns the cached adapter, creating it only
     * while its static field is still null.
     */
    protected static ITranProcessAdapter getService(String version) {

        if (TranVersion.isIntegratedThubCore(version)) {
            TranSdkLog.i(TAG, "TranThubProcess");
            if (sThubService == null) {
                sThubService = new TranThubProcess();
            }
            return sThubService;
        } else {
            TranSdkLog.i(TAG, "TranAospProcess");
            if (sAospService == null) {
                sAospService = new TranAospProcess();
            }
            return sAospService;
        }
    }

    /**
     * Get current CPU information.
     *
     * @return The CPU information data of returns.
     */
    public static double getCpuInfo() {
        // Returns the adapter's double unchanged; no scaling or rounding happens here.
        return getService(TranVersion.Core.VERSION_33281).getCpuInfo();
    }

    /**
     * Get all CPU information.
     *
     * @return The CPU information data of returns.
     */
    public static String getAllCpuLoading() {
        // Returns the adapter's string as is, with no parsing in this class.
        return getService(TranVersion.Core.VERSION_33281).getAllCpuLoading();
    }

}
