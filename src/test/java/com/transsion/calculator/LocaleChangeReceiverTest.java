/*
 * Sends ACTION_LOCALE_CHANGED through the application and finds the "Locale Changed." line the
 * manifest-declared receiver logs, in Robolectric's captured log. It runs on RobolectricTestRunner
 * directly, without the server or static resets of RunningApp.
 */
package com.transsion.calculator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocaleChangeReceiverTest {
    @Test
    public void manifestReceiverGetsLocaleChanged() {
        CalculatorApp app = (CalculatorApp) RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // The broadcast is delivered on the main looper, so it must be idled before the log is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("LocaleChangeReceiver").stream()
                .anyMatch(l -> l.msg.contains("Locale Changed.")));
    }
}
