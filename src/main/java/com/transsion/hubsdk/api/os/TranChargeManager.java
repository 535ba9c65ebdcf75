/*
 * Exposes charging-related key constants and two system-node calls, forwarding each call to an
 * ITranChargeManagerAdapter. getService picks a TranThubChargeManager or a TranAospChargeManager
 * according to what TranVersion.isIntegratedThubCore says for the version string it is given. It
 * creates each adapter on first use and keeps it in a field of this instance. Both public methods
 * first check TranThubVersionUtil.isRecentAndroidU, then reject a null function name, and only
 * then reach the adapter, always asking with VERSION_33331.
 */
package com.transsion.hubsdk.api.os;

import com.transsion.hubsdk.aosp.os.TranAospChargeManager;
import com.transsion.hubsdk.common.exception.TranThubIncompatibleException;
import com.transsion.hubsdk.common.util.TranSdkLog;
import com.transsion.hubsdk.common.version.TranThubVersionUtil;
import com.transsion.hubsdk.common.version.TranVersion;
import com.transsion.hubsdk.core.os.TranThubChargeManager;
import com.transsion.hubsdk.interfaces.os.ITranChargeManagerAdapter;

public class TranChargeManager {

    private static final String TAG = TranChargeManager.class.getSimpleName();

    /**
     * Adapter cached per TranChargeManager instance; it stays null until getService first takes
     * the integrated branch, so separate instances each build their own.
     */
    protected TranThubChargeManager mThubService;

    /**
     * Cache for the other branch; one instance can hold both adapters if it is asked with versions
     * that resolve differently.
     */
    protected TranAospChargeManager mAospService;

    /**
     * The result depends only on what isIntegratedThubCore returns for the given version. Each
     * branch logs which adapter it is returning, then creates it if needed, so repeat calls on the
     * same instance with the same outcome return the same object.
     */
    protected ITranChargeManagerAdapter getService(String version) {

        if (TranVersion.isIntegratedThubCore(version)) {
            TranSdkLog.i(TAG, "TranThubChargeManager");
            if (mThubService == null) {
                mThubService = new TranThubChargeManager();
            }
            return mThubService;
        } else {
            TranSdkLog.i(TAG, "TranAospChargeManager");
            if (mAospService == null) {
                mAospService = new TranAospChargeManager();
            }
            return mAospService;
        }
    }
    /**
     * String keys naming charge functions; the shown methods take a function name as a plain
     * String and do not compare it against these.
     */
    public static final String FUNC_WLS_REVERSE_CHG = "wls_rev";
    public static final String FUNC_KOM_CMD = "kom_cmd";
    public static final String FUNC_WLS_KOM = "wls_kom";
    public static final String FUNC_PUMPSTAT = "pumpstat";
    public static final String FUNC_CHGSTAT = "chgstat";
    public static final String FUNC_LED_CMD = "led_cmd";
    public static final String FUNC_LED_MULT = "led_mult";
    public static final String FUNC_AICHG = "aichg";
    public static final String FUNC_WATER = "water";
    public static final String FUNC_C2C = "c2c";
    public static final String FUNC_REAL_UI_SOC = "real_ui_soc";
    public static final String FUNC_DEC_SOC = "dec_soc";
    public static final String FUNC_CUST_DISCHG = "cust_dischg";
    public static final String FUNC_CALL_CMD = "call_cmd";
    public static final String FUNC_THREE_LEVEL_CHG = "threeLevelCharge";
    public static final String FUNC_BYPASS_STATUS = "byPassStatus";
    public static final String FUNC_BATTERY_HEALTH_LEVEL =
            "batHealthLevel";
    public static final String FUNC_BATTERY_HEALTH_PERCENT =
            "batHealthPercent";
    public static final String FUNC_SMART_CHG = "smartCharge";
    public static final String FUNC_WLS_POWER_BANK = "wls_power_bank";
    /**
     * Extra-name constants exposed for callers, each a fixed literal with the transsion_ prefix.
     */
    public static final String EXTRA_WLS_REVERSE_STATE =
            "transsion_wls_reverse_state";
    public static final String EXTRA_CHARGE_POWER =
            "transsion_charge_power";
    public static final String EXTRA_WLS_REVERSE_CHG_READ =
            "transsion_wls_reverse_chg_read";
    public static final String EXTRA_WLS_KOM_STATE =
            "transsion_wls_kom_state";
    public static final String EXTRA_KOM_CMD_STATE =
            "transsion_kom_cmd_state";
    public static final String EXTRA_MULTI_COLOR_TYPE =
            "transsion_multi_color_type";
    public static final String EXTRA_MULTILEVEL_CONTROL =
            "transsion_multilevel_control";
    public static final String EXTRA_AI_BIG_DATE = "transsion_ai_big_date";
    public static final String EXTRA_AI_CHG_STATE = "transsion_aichg_state";
    public static final String EXTRA_SMART_CHG_STATE =
            "transsion_smart_chg_state";
    public static final String EXTRA_CUSTOM_DISCHG =
            "transsion_custom_dischg";
    public static final String EXTRA_CALL_CMD_READ =
            "transsion_call_cmd_read";
    public static final String EXTRA_DECIMAL_SOC =
            "transsion_decimal_soc";
    public static final String EXTRA_START_DECIMAL_SOC =
            "transsion_start_decimal_soc";
    public static final String EXTRA_REAL_UI_SOC =
            "transsion_real_ui_soc";
    public static final String EXTRA_WATER_DET_STATE =
            "transsion_water_det_state";
    public static final String EXTRA_WATER_DET_NAME =
            "transsion_water_det_name";
    public static final String EXTRA_BAT_HEALTH_LEVEL =
            "transsion_bat_health_level";
    public static final String EXTRA_BAT_HEALTH_PERCENT =
            "transsion_bat_health_percent";
    public static final String EXTRA_C2C_STATE =
            "transsion_c2c_state";
    public static final String EXTRA_C2C_PD_CONNECT =
            "transsion_c2c_pd_connect";
    public static final String EXTRA_C2C_VBUS_SHORT =
            "transsion_c2c_vbus_short";
    public static final String EXTRA_BAT_NOTIFY_CODE =
            "transsion_bat_notify_code";
    public static final String EXTRA_CHARGE_TYPE =
            "transsion_charge_type";
    public static final String EXTRA_BYPASS_CHG_STATE =
            "transsion_bypass_chg_state";
    public static final String EXTRA_DEVICE_NODE_FUNC =
            "transsion_device_node_func";
    public static final String EXTRA_STRING_REV1 =
            "transsion_string_rev1";
    public static final String EXTRA_STRING_REV2 =
            "transsion_string_rev2";
    public static final String EXTRA_STRING_REV3 =
            "transsion_string_rev3";
    public static final String EXTRA_INT_REV1 =
            "transsion_int_rev1";
    /**
     * Integer charge-type codes 0, 2 and 3; unlike the surrounding constants they are ints, not
     * key strings.
     */
    public static final int CHARGE_TYPE_NON_STANDARD_FAST_CHARGING = 0;
    public static final int CHARGE_TYPE_WIRED_FAST_CHARGING = 2;
    public static final int CHARGE_TYPE_WIRELESS_FAST_CHARGING = 3;
    public static final String EXTRA_INT_REV2 =
            "transsion_int_rev2";
    public static final String EXTRA_INT_REV3 =
            "transsion_int_rev3";
    public static final String EXTRA_PORTABLE_CHARGER_PLUGING =
            "transsion_portable_charger_pluging";
    public static final String EXTRA_PORTABLE_CHARGER_LEVEL =
            "transsion_portable_charger_level";

    /**
     * Hands a node id and function name to the adapter and returns its boolean. Example: where
     * isRecentAndroidU is false, setSysNodeConfig(5, null) returns false without throwing, because
     * the version check runs before the null check.
     */
    public boolean setSysNodeConfig(int deviceNodeId, String deviceNodeFunc) throws TranThubIncompatibleException {

        // The version gate comes first, so on this path no adapter is created and nothing is
        // logged.
        if (!TranThubVersionUtil.isRecentAndroidU()) {
            return false;
        }

        // Thrown before getService, so a bad call never creates an adapter; note this is a
        // NullPointerException, not an IllegalArgumentException.
        if (null == deviceNodeFunc) {
            throw new NullPointerException("deviceNodeFunc is null");
        }

        // deviceNodeId is forwarded with no range check, and a TranThubIncompatibleException from
        // the adapter reaches the caller unchanged.
        return getService(TranVersion.Core.VERSION_33331)
                .setSysNodeConfig(deviceNodeId, deviceNodeFunc);
    }

    /**
     * Same gate and null rule as setSysNodeConfig, taking only the function name; returns the
     * adapter's boolean, or false on older platforms.
     */
    public boolean updateSysNodeValue(String deviceNodeFunc) throws TranThubIncompatibleException {

        if (!TranThubVersionUtil.isRecentAndroidU()) {
            return false;
        }

        if (null == deviceNodeFunc) {
            throw new NullPointerException("deviceNodeFunc is null");
        }

        // Uses the same version constant as setSysNodeConfig, so on one instance both calls reach
        // the same cached adapter.
        return getService(TranVersion.Core.VERSION_33331).updateSysNodeValue(deviceNodeFunc);
    }
}
