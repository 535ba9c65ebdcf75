/*
 * Receives a broadcast and only writes a debug log line. It never reads the intent's contents.
 */
package com.transsion.calculator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocaleChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("LocaleChangeReceiver", "onReceive: Locale Changed.");
    }
}
