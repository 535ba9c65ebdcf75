package com.transsion.hubsdk.api.os;

import android.os.IBinder;
import android.text.TextUtils;

import com.transsion.hubsdk.aosp.os.TranAospPowerManager;
import com.transsion.hubsdk.common.annotation.TranLevel;
import com.transsion.hubsdk.common.exception.TranThubIncompatibleException;
import com.transsion.hubsdk.common.util.TranSdkLog;
import com.transsion.hubsdk.common.version.TranThubVersionUtil;
import com.transsion.hubsdk.common.version.TranVersion;
import com.transsion.hubsdk.core.os.TranThubPowerManager;
import com.transsion.hubsdk.interfaces.os.ITranPowerManagerAdapter;

import java.util.List;

/**
 * Facade over power functions. Each method routes with its own version constant, so methods of one
 * instance can go through different adapters.
 */
public class TranPowerManager {

    /**
     * Type of maximum brightness
     */
    public static final int BRIGHTNESS_CONSTRAINT_TYPE_MAXIMUM = 1;

    /**
     * Type of minimum brightness
     */
    public static final int BRIGHTNESS_CONSTRAINT_TYPE_MINIMUM = 0;

    /**
     * Type of default brightness.
     */
    public static final int BRIGHTNESS_CONSTRAINT_TYPE_DEFAULT = 2;

    /**
     * Read through getFeild during class initialization, falling back to 0.0F when it returns
     * null. A non-null value that is not a Float fails the cast and aborts class initialization.
     * The lookup is done twice: once to test and once to read.
     */
    public static final float BRIGHTNESS_MIN = TranAospPowerManager.getFeild("BRIGHTNESS_MIN") != null
            ? ((Float) TranAospPowerManager.getFeild("BRIGHTNESS_MIN")).floatValue() : 0.0F;

    /**
     * Same pattern as BRIGHTNESS_MIN, with an Integer cast and a fallback of 255.
     */
    public static final int BRIGHTNESS_ON = TranAospPowerManager.getFeild("BRIGHTNESS_ON") != null
            ? ((Integer) TranAospPowerManager.getFeild("BRIGHTNESS_ON")).intValue() : 255;

    private static final String TAG = TranPowerManager.class.getSimpleName();

    /**
     * Shared as IllegalArgumentException messages by the argument checks below.
     */
    public static final String BINDER_LOCK_ARGUMENT_EXCEPTION = "lock must not be null";
    public static final String PACKAGE_NAME_ARGUMENT_EXCEPTION = "package name should not be null";

    private TranThubPowerManager mThubService;

    private TranAospPowerManager mAospService;

    /**
     * Returns the core adapter for versions TranVersion reports as integrated, else the AOSP one.
     * Both are created lazily and cached per instance.
     */
    protected ITranPowerManagerAdapter getService(String version) {

        if (TranVersion.isIntegratedThubCore(version)) {
            TranSdkLog.i(TAG, "TranThubPowerManager");
            if (mThubService == null) {
                mThubService = new TranThubPowerManager();
            }
            return mThubService;
        } else {
            TranSdkLog.i(TAG, "TranAospPowerManager");
            if (mAospService == null) {
                mAospService = new TranAospPowerManager();
            }
            return mAospService;
        }
    }

    /**
     * Reboot.
     *
     * @param reason The reason to be sent to the OS
     */
    public void reboot(String reason) {
        getService(TranVersion.Core.VERSION_33151).reboot(reason);
    }

    /**
     * Shutdown.
     *
     * @param confirm Whether to confirm the shutdown
     * @param reason  The reason to be sent to the OS
     * @param wait    Set to true to wait before shutting down otherwise, false
     */
    public void shutdown(boolean confirm, String reason, boolean wait) {
        getService(TranVersion.Core.VERSION_33151).shutdown(confirm, reason, wait);
    }

    /**
     * Whether to enable power save mode.
     *
     * @param enabled Set to true to enable power save mode, false to disable it
     * @return True if the mode was enabled, or false if the power save mode was
     * not set
     */
    public boolean setPowerSaveModeEnabled(boolean enabled) {
        return getService(TranVersion.Core.VERSION_33131).setPowerSaveModeEnabled(enabled);
    }

    /**
     * Whether the device is in power save mode.
     *
     * @return True if the device is in power save mode, false if the device is
     * not in power save mode
     */
    public boolean isPowerSaveMode() {
        return getService(TranVersion.Core.VERSION_33131).isPowerSaveMode();
    }

    /**
     * Get the float value for the given brightness constraint type.
     *
     * @param type The type of brightness constraint. Must be one of
     *             {@link TranPowerManager#BRIGHTNESS_CONSTRAINT_TYPE_MAXIMUM},
     *             {@link TranPowerManager#BRIGHTNESS_CONSTRAINT_TYPE_MINIMUM} or
     *             {@link TranPowerManager#BRIGHTNESS_CONSTRAINT_TYPE_DEFAULT}
     * @return The float value based on the given type
     */
    public float getBrightnessConstraint(int type) {
        // The type is passed on unchanged and is not checked here against the three constants
        // (minimum 0, maximum 1, default 2).
        return getService(TranVersion.Core.VERSION_33131).getBrightnessConstraint(type);
    }

    /**
     * @return The lowest value of screen brightness value
     */
    public int getMinimumScreenBrightnessSetting() {
        return getService(TranVersion.Core.VERSION_33181).getMinimumScreenBrightnessSetting();
    }

    /**
     * @return The maximum value of screen brightness value
     */
    public int getMaximumScreenBrightnessSetting() {
        return getService(TranVersion.Core.VERSION_33181).getMaximumScreenBrightnessSetting();
    }

    /**
     * @param connected connect status, true is connected
     */
    public void notifyChangeConnectState(boolean connected) {
        getService(TranVersion.Core.VERSION_33181).notifyChangeConnectState(connected);
    }

    /**
     * @return screenOnManager value
     */
    public boolean getScreenOnManagerEnable() {
        return getService(TranVersion.Core.VERSION_33181).getScreenOnManagerEnable();
    }

    /**
     * @param value screenOnManager to be turned on or turned off
     *              status, true to be turned on
     */
    @TranLevel(level = 1)
    public void setScreenOnManagerEnable(boolean value) {
        getService(TranVersion.Core.VERSION_33181).setScreenOnManagerEnable(value);
    }


    /**
     * @return app list of acquireable WakeLock
     */
    @TranLevel(level = 1)
    public List<String> getAcquireableWakeLockApp() {
        return getService(TranVersion.Core.VERSION_33181).getAcquireableWakeLockApp();
    }

    /**
     * @return app list of unacquireable WakeLock
     */
    @TranLevel(level = 1)
    public List<String> getUnacquireableWakeLockApp() {
        return getService(TranVersion.Core.VERSION_33181).getUnacquireableWakeLockApp();
    }

    /**
     * @param pkg    The name of the package whose has acquireable WakeLock
     * @param enable Whether to allow the third-party app acquire WakeLock
     */
    @TranLevel(level = 1)
    public void setWakeLockAppMap(String pkg, boolean enable) {
        // TextUtils.isEmpty rejects both null and an empty package name. The flip wake-lock
        // methods reject only null.
        if (TextUtils.isEmpty(pkg)) {
            throw new IllegalArgumentException(PACKAGE_NAME_ARGUMENT_EXCEPTION);
        }
        getService(TranVersion.Core.VERSION_33181).setWakeLockAppMap(pkg, enable);
    }

    /**
     * Acquires a WakeLock flip service to turn on the screen.
     *
     * @param lockToken Acquired lock token
     * @param flag      Flag value
     * @param pkg       The name of the package whose has acquireable WakeLock
     * @throws TranThubIncompatibleException not supported
     */
    public void acquireFlipWakeLock(IBinder lockToken, String flag, String pkg)
            throws TranThubIncompatibleException {
        // Only null is rejected: an empty pkg and a null flag are passed through to the adapter.
        if (lockToken == null) {
            throw new IllegalArgumentException(BINDER_LOCK_ARGUMENT_EXCEPTION);
        }
        if (pkg == null) {
            throw new IllegalArgumentException(PACKAGE_NAME_ARGUMENT_EXCEPTION);
        }
        getService(TranVersion.Core.VERSION_33161).acquireFlipWakeLock(lockToken, flag, pkg);
    }

    /**
     * Acquires a WakeLock flip service to turn on the screen.
     *
     * @param lockToken Acquired lock token
     * @param flag      Flag value
     * @param pkg       The name of the package whose has acquireable WakeLock
     * @param timeout   After how many millisecond seconds automatically
     *                  release lock
     * @throws TranThubIncompatibleException not supported
     */
    public void acquireFlipWakeLock(IBinder lockToken, String flag, String pkg, long timeout)
            throws TranThubIncompatibleException {
        if (lockToken == null) {
            throw new IllegalArgumentException(BINDER_LOCK_ARGUMENT_EXCEPTION);
        }
        if (pkg == null) {
            throw new IllegalArgumentException(PACKAGE_NAME_ARGUMENT_EXCEPTION);
        }
        // The timeout is forwarded as given; zero or negative values are not rejected here.
        getService(TranVersion.Core.VERSION_33161)
                .acquireFlipWakeLock(lockToken, flag, pkg, timeout);
    }

    /**
     * Release a WakeLock that has been held.
     *
     * @param lockToken Acquired lock token
     * @throws TranThubIncompatibleException not supported
     */
    public void releaseFlipWakeLock(IBinder lockToken) throws TranThubIncompatibleException {
        if (null == lockToken) {
            throw new IllegalArgumentException(BINDER_LOCK_ARGUMENT_EXCEPTION);
        }
        getService(TranVersion.Core.VERSION_33161).releaseFlipWakeLock(lockToken);
    }

    /**
     * register pocket mode listener
     *
     * @param callback pocket mode call back
     * @param flag     The reason to be sent to the OS
     * @throws TranThubIncompatibleException not supported
     * @see TranPocketModeCallback
     */
    public boolean registerPocketModeListener(TranPocketModeCallback callback, String flag)
            throws TranThubIncompatibleException {
        // The version gate runs first, so on older platforms this returns false even for a null
        // callback or flag. An empty flag is rejected like a null one.
        if (!TranThubVersionUtil.isRecentAndroidU()) {
            return false;
        }
        if (null == callback) {
            throw new IllegalArgumentException("callback cannot be null");
        }
        if (TextUtils.isEmpty(flag)) {
            throw new IllegalArgumentException("call reason cannot be null");
        }
        return getService(TranVersion.Core.VERSION_33341).registerPocketModeListener(callback, flag);
    }

    /**
     * register pocket mode listener
     *
     * @param callback pocket mode call back
     * @param flag     The reason to be sent to the OS
     * @throws TranThubIncompatibleException not supported
     */
    public boolean registerPocketModeByProximityListener(TranPocketModeCallback callback, String flag)
            throws TranThubIncompatibleException {
        if (!TranThubVersionUtil.isRecentAndroidU()) {
            return false;
        }
        if (null == callback) {
            throw new IllegalArgumentException("callback cannot be null");
        }
        if (TextUtils.isEmpty(flag)) {
            throw new IllegalArgumentException("call reason cannot be null");
        }

        return getService(TranVersion.Core.VERSION_33341).registerPocketModeByProximityListener(callback, flag);
    }

    /**
     * unregister pocket mode by tag
     *
     * @param flag The tag of the listener
     * @throws TranThubIncompatibleException not supported
     */
    public boolean unRegisterPocketModeListener(String flag) throws TranThubIncompatibleException {
        if (!TranThubVersionUtil.isRecentAndroidU()) {
            return false;
        }
        // Only null is rejected, so an empty tag is passed on even though the register methods
        // never accept an empty flag.
        if (null == flag) {
            throw new IllegalArgumentException("tag cannot be null");
        }
        return getService(TranVersion.Core.VERSION_33341).unRegisterPocketModeListener(flag);
    }

    /**
     * @param flag The call reason
     */
    @Deprecated
    public boolean isTranPocketMode(String flag) {
        // Gated on isRecentAndroidT, not isRecentAndroidU, so this answers on platforms where
        // listener registration just returns false.
        if (!TranThubVersionUtil.isRecentAndroidT())
            return false;
        if (TextUtils.isEmpty(flag)) {
            throw new IllegalArgumentException("call reason cannot be null");
        }
        return getService(TranVersion.Core.VERSION_33321).isTranPocketMode(flag);
    }

    /**
     * @param proximityFlag sensor flag
     * @param sensorTag     The call reason
     */
    @Deprecated
    public boolean isTranPocketModeByGivenSensor(int proximityFlag, String sensorTag) {
        if (!TranThubVersionUtil.isRecentAndroidT()) {
            return false;
        }

        if (proximityFlag > Integer.MAX_VALUE
                && proximityFlag < Integer.MIN_VALUE) {
            throw new IllegalArgumentException("sensor flag cannot over the range of int");
        }

        if (TextUtils.isEmpty(sensorTag)) {
            throw new IllegalArgumentException("call reason cannot be null");
        }

        return getService(TranVersion.Core.VERSION_33321).isTranPocketModeByGivenSensor(proximityFlag,
                sensorTag);
    }

    /**
     * Put the device to sleep.
     * @param time Sleep start time
     */
    public void goToSleep(long time) {
        getService(TranVersion.Core.VERSION_33141).goToSleep(time);
    }

    /**
     * Receives pocket-mode changes after registration through either register method.
     */
    public interface TranPocketModeCallback {

        /**
         * callback when pocket mode has changed
         *
         * @param isPocketMode is inpocket.
         */
        void onPocketModeChanged(boolean isPocketMode);
    }
}
