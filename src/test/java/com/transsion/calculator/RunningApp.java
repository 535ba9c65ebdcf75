package com.transsion.calculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The app as a device runs it: the stand-in server on 127.0.0.1 with the app's address settings pointed at
 * it, and a process that starts afresh for each test (the calculator's process-wide state is reset).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    protected StubServer server;
    protected String serverBase;

    @Before
    public void startProcess() throws Exception {
        for (String name : new String[] {"lastExpression", "lastState", "historyVisible", "inKeyguardMode", "sciTrackSet"}) {
            Field field = Calculator.class.getDeclaredField(name);
            field.setAccessible(true);
            Object fresh = field.getType() == String.class ? "" : field.getType() == boolean.class ? false : null;
            field.set(null, fresh);
        }
        for (Class<?> singleton : new Class<?>[] {Evaluator.class, ExchangeRateManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = new StubServer();
        serverBase = server.start();
        pointSettingsAt(serverBase);
    }

    /** Points the app's address settings at the stand-in server at base. */
    static void pointSettingsAt(String base) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("exchangerate_server_url", base + StubServer.RATES_PATH)
                .putString(RequestUtils.KEY_IP_LOCATION_URL, base + StubServer.LOCATION_PATH)
                .putString(RequestUtils.KEY_PRIVACY_URL, base + StubServer.PRIVACY_PATH)
                .commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A private field's value, for state the app keeps out of sight. */
    protected static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Runs the main thread until the condition holds, giving background work up to five seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Lets the main thread and the app's background work run for a while. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void click(Activity activity, int... ids) throws InterruptedException {
        for (int id : ids) {
            View view = activity.findViewById(id);
            view.performClick();
            settle();
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
