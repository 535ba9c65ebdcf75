/*
 * Forwards temperature queries to an ITranThermalManagerAdapter chosen by
 * TranVersion.isIntegratedThubCore, creating each adapter on first use and caching it in a field
 * of this instance.
 */
package com.transsion.hubsdk.api.os;

import com.transsion.hubsdk.aosp.os.TranAospThermalManager;
import com.transsion.hubsdk.common.util.TranSdkLog;
import com.transsion.hubsdk.common.version.TranVersion;
import com.transsion.hubsdk.core.os.TranThubThermalManager;
import com.transsion.hubsdk.interfaces.os.ITranThermalManagerAdapter;

public class TranThermalManager {
    private static final String TAG = TranThermalManager.class.getSimpleName();

    protected TranThubThermalManager mThubService;

    protected TranAospThermalManager mAospService;

    /**
     * Each TranThermalManager instance keeps its own adapters, so a new instance builds them again
     * on first use.
     */
    protected ITranThermalManagerAdapter getService(String version) {

        if (TranVersion.isIntegratedThubCore(version)) {
            TranSdkLog.i(TAG, "TranThubThermalManager");
            if (mThubService == null) {
                mThubService = new TranThubThermalManager();
            }
            return mThubService;
        } else {
            TranSdkLog.i(TAG, "TranAospThermalManager");
            if (mAospService == null) {
                mAospService = new TranAospThermalManager();
            }
            return mAospService;
        }
    }

    /**
     * Get all current temperatures of the given type.
     * @return All current temperatures
     */
    public TranTemperature[] getCurrentTemperaturesWithType(int type) {
        // type is passed through with no validation, and the TranTemperature array is whatever the
        // adapter returns.
        return getService(TranVersion.Core.VERSION_33311).getCurrentTemperaturesWithType(type);
    }
}
