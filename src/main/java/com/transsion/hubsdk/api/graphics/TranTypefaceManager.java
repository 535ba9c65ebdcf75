/*
 * Routes typeface operations to one of two backends, chosen by a core version check: opening and
 * closing a session, installing a font from a file descriptor, switching to the OS font, and
 * querying the font config or current font hash. Each public call first checks
 * TranThubVersionUtil.isRecentAndroidU(). When that check fails, open returns false and the other
 * calls return without running their callbacks. Every call passes the same fixed version to
 * getService, so the backend choice depends only on TranVersion.isIntegratedThubCore for that
 * version.
 */
package com.transsion.hubsdk.api.graphics;

import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.transsion.hubsdk.aosp.graphics.TranAospTypefaceManager;
import com.transsion.hubsdk.common.util.TranSdkLog;
import com.transsion.hubsdk.common.version.TranThubVersionUtil;
import com.transsion.hubsdk.common.version.TranVersion;
import com.transsion.hubsdk.core.graphics.TranThubTypefaceManager;
import com.transsion.hubsdk.interfaces.graphics.ITranTypefaceAdapter;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class TranTypefaceManager {
    private static final String TAG = TranTypefaceManager.class.getSimpleName();

    private TranAospTypefaceManager mAospService;
    private TranThubTypefaceManager mThubService;
    /**
     * Handed unchanged to whichever backend getService builds; it is not checked here beyond a log
     * in getService.
     */
    private Looper mLooper;

    public static final int SYSTEM_FONT_CONFIG_AOSP = 0x0;
    public static final int SYSTEM_FONT_CONFIG_OS = 0x1;
    public static final int SYSTEM_FONT_CONFIG_THIRD = 0x2;

    public TranTypefaceManager(Looper looper) {
        mLooper = looper;
    }

    /**
     * A false result can mean either that the version check failed or that the backend reported
     * false.
     */
    public boolean open() {
        if (!TranThubVersionUtil.isRecentAndroidU()) {
            return false;
        }
        return getService(TranVersion.Core.VERSION_33331).open();
    }

    public void close() {
        if (!TranThubVersionUtil.isRecentAndroidU()) {
            return;
        }
        getService(TranVersion.Core.VERSION_33331).close();
    }

    /**
     * When the version check fails, callback is never called, so the caller receives neither
     * success nor an exception.
     */
    public void setSystemFont(final ParcelFileDescriptor fd, String ttfFileSuffixName,
            final Consumer<Exception> callback) {
        if (!TranThubVersionUtil.isRecentAndroidU()) {
            return;
        }
        getService(TranVersion.Core.VERSION_33331).setSystemFont(fd, ttfFileSuffixName, callback);
    }

    public void hasOSFont(final BiConsumer<Boolean, Exception> callback) {
        if (!TranThubVersionUtil.isRecentAndroidU()) {
            return;
        }
        getService(TranVersion.Core.VERSION_33331).hasOSFont(callback);
    }

    public void setOSFont(final Consumer<Exception> callback) {
        if (!TranThubVersionUtil.isRecentAndroidU()) {
            return;
        }
        getService(TranVersion.Core.VERSION_33331).setOSFont(callback);
    }

    /**
     * The Integer delivered to callback comes from the backend and is passed on unchanged.
     */
    public void getSystemFontConfig(final BiConsumer<Integer, Exception> callback) {
        if (!TranThubVersionUtil.isRecentAndroidU()) {
            return;
        }
        getService(TranVersion.Core.VERSION_33331).getSystemFontConfig(callback);
    }

    public void getCurrentSystemFontHashCode(final BiConsumer<String, Exception> callback) {
        if (!TranThubVersionUtil.isRecentAndroidU()) {
            return;
        }
        getService(TranVersion.Core.VERSION_33331).getCurrentSystemFontHashCode(callback);
    }

    /**
     * Return a suitable service for the thub version.
     *
     * @param thubVersion thub version
     */
    protected ITranTypefaceAdapter getService(String thubVersion) {
        // A null Looper is only logged; the backend below is still built with it.
        if (mLooper == null) {
            TranSdkLog.e(TAG, "Looper is null");
        }

        if (TranVersion.isIntegratedThubCore(thubVersion)) {
            // Built on the first request, then reused by later calls.
            if (mThubService == null) {
                mThubService = new TranThubTypefaceManager(mLooper);
            }
            return mThubService;
        } else {
            TranSdkLog.i(TAG, "TranAospTypefaceManager");
            if (mAospService == null) {
                mAospService = new TranAospTypefaceManager(mLooper);
            }
            return mAospService;
        }
    }
}
