package com.transsion.hubsdk.api.internal.widget;

import android.app.admin.DevicePolicyManager;

import com.transsion.hubsdk.aosp.internal.widget.TranAospLockPatternUtils;
import com.transsion.hubsdk.common.annotation.TranLevel;
import com.transsion.hubsdk.common.version.TranVersion;
import com.transsion.hubsdk.core.internal.widget.TranThubLockPatternUtils;
import com.transsion.hubsdk.interfaces.internal.widget.ITranTranLockPatternUtilsAdapter;

/**
 * SDK封装的接口TranLockPatternUtils，
 * 集成了对应版本的Thub Core时使用Core的服务，否则使用AOSP的服务
 */
public class TranLockPatternUtils {

    private static final String TAG = TranLockPatternUtils.class.getSimpleName();

    private TranAospLockPatternUtils mAospService;
    private TranThubLockPatternUtils mThubService;

    /**
     * Returns the active password quality of the given user.
     *
     * @param userId the user for which to report the value
     * @hide
     */
    @TranLevel(level = 1)
    public int getActivePasswordQuality(int userId) {
        // Each method passes the Core version string it needs, and the backend is picked per call.
        // Methods on one instance may therefore reach different backends.
        return getService(TranVersion.Core.VERSION_33111).getActivePasswordQuality(userId);
    }

    /**
     * @hide
     * @see LockPatternUtils#getLockoutAttemptDeadline(int)
     */
    public long getLockoutAttemptDeadline(int userId) {
        return getService(TranVersion.Core.VERSION_33171).getLockoutAttemptDeadline(userId);
    }

    /**
     * Returns the length of the credential for the specified user and credential type.
     *
     * @param credentialType the credential type for the specified user
     * @param userHandle     UserId of the user
     */
    public long getPasswordLength(long credentialType, int userHandle) {
        // getPasswordLength and setAutoPinConfirm use a different version string from the other
        // calls, so they can fall back to the AOSP adapter while the other calls use Thub Core.
        return getService(TranVersion.Core.VERSION_33311).getPasswordLength(credentialType,
                userHandle);
    }

    /**
     * Used to determine whether pressing the power button will lock down the
     * device.
     *
     * @param userId The current user.
     * @hide
     */
    public boolean getPowerButtonInstantlyLocks(int userId) {
        return getService(TranVersion.Core.VERSION_33171).getPowerButtonInstantlyLocks(userId);
    }

    /**
     * @hide
     * @see LockPatternUtils#getString(String, int)
     */
    @TranLevel(level = 3)
    public String getString(String key, int userId) {
        // getString and setString pass the same version string, so a value is always read through
        // the same backend it was written with. Keep the two in step if either changes.
        return getService(TranVersion.Core.VERSION_33171).getString(key, userId);
    }

    /**
     * Return the DevicePolicyManager
     *
     * @return DevicePolicyManager
     * @hide
     */
    public DevicePolicyManager getDevicePolicyManager() {
        return getService(TranVersion.Core.VERSION_33181).getDevicePolicyManager();
    }

    /**
     * @hide
     * @see LockPatternUtils#isSecure(int)
     */
    @TranLevel(level = 1)
    public boolean isSecure(int userId) {
        return getService(TranVersion.Core.VERSION_33111).isSecure(userId);
    }

    /**
     * Returns the LockPatternInterface
     *
     * @return TranLockPatternUtilsAdapter
     * @hide
     */
    protected ITranTranLockPatternUtilsAdapter getService(String compatibleVersion) {
        // Determine whether the integrated version is Thub Core
        if (TranVersion.isIntegratedThubCore(compatibleVersion)) {
            // The adapter is built lazily once and then reused. The AOSP field can also be filled
            // on this instance when another method's version string is not integrated.
            if (mThubService == null) {
                mThubService = new TranThubLockPatternUtils();
            }
            return mThubService;
        }

        if (mAospService == null) {
            mAospService = new TranAospLockPatternUtils();
        }
        return mAospService;
    }

    /**
     * @hide
     * @see LockPatternUtils#setAutoPinConfirm(boolean, int)
     */
    public void setAutoPinConfirm(boolean enabled, int userId) {
        getService(TranVersion.Core.VERSION_33311).setAutoPinConfirm(enabled, userId);
    }

    /**
     * @hide
     * @see LockPatternUtils#setString(String, String, int)
     */
    @TranLevel(level = 3)
    public void setString(String key, String value, int userId) {
        getService(TranVersion.Core.VERSION_33171).setString(key, value, userId);
    }

    /**
     * Special user ID for Factory Reset Protection
     */
    public static final int USER_FRP = -9999;

}
