package com.transsion.calculator;

import android.app.Application;
import android.content.Context;

/**
 * The application: holds the app context for code that has none at hand.
 */
public class CalculatorApp extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Context getContext() {
        return appContext;
    }
}
