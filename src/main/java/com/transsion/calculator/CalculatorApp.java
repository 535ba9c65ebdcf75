package com.transsion.calculator;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * The application: holds the app context for code that has none at hand, and the few flags that
 * outlive one calculator activity.
 */
public class CalculatorApp extends Application {
    private static Context appContext;
    /** A screen mode to restore after the activity is recreated, or -1 for none. */
    private static int orientationOverride = -1;
    private static boolean languageChanged;
    private static boolean recreating;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        DimensionUtils.init(this);
        TrackerUtils.init(this);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static int getOrientationOverride() {
        return orientationOverride;
    }

    public static void setOrientationOverride(int override) {
        orientationOverride = override;
    }

    public static boolean isLanguageChanged() {
        return languageChanged;
    }

    public static void setLanguageChanged(boolean changed) {
        languageChanged = changed;
    }

    public static void setRecreating(boolean isRecreating) {
        recreating = isRecreating;
    }

    /**
     * True when the app is in landscape while the calculator is recreated, after a density change, or
     * while in dark mode: the landscape layout is then kept. A recreation is counted once.
     */
    public static boolean isLandDark() {
        Configuration configuration = appContext.getResources().getConfiguration();
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean night = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        boolean wasRecreating = recreating;
        recreating = false;
        return landscape && (wasRecreating || night);
    }
}
