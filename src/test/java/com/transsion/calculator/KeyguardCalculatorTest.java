/*
 * Runs KeyguardCalculator under Robolectric, with the lock state set through the shadow
 * KeyguardManager. Each test checks what it computes or which activity it starts next, with what
 * flags and extras, and whether it then finishes. While the lock is on, a request to leave
 * produces no start until the shadow reports the lock off, and then the intent appears with no
 * further tap. The last test builds a plain Calculator below a lock-screen instance and checks
 * that it still calculates once that instance is destroyed.
 */
package com.transsion.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.transsion.calculator.converter.UnitConverterActivity;
import com.transsion.calculator.currency.CurrencyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The calculator over the lock screen: it calculates, and what leaves it waits for the unlock. */
public class KeyguardCalculatorTest extends RunningApp {
    /**
     * Starts that leave the lock screen must open a new task and clear the old one, as asserted
     * for the converter and the scientific mode.
     */
    private static final int NEW_CLEAR_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    private static void setLocked(boolean locked) {
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(locked);
    }

    private static KeyguardCalculator start() throws InterruptedException {
        KeyguardCalculator calculator = Robolectric.buildActivity(KeyguardCalculator.class).setup().get();
        settle();
        // Drains whatever the activity started on setup, such as the privacy screen PrivacyTest
        // shows on a first start, so later nextStarted calls see only the starts caused by clicks.
        nextStarted(calculator);
        return calculator;
    }

    @Test
    public void calculatesAndOpensEachFeature() throws Exception {
        KeyguardCalculator calculator = start();
        assertEquals(View.GONE, calculator.findViewById(R.id.img_invoke_thunderwindow).getVisibility());
        click(calculator, R.id.digit_7, R.id.op_add, R.id.digit_2);
        waitFor(() -> text(calculator, R.id.result).equals("9"));

        click(calculator, R.id.img_unitconvert);
        Intent converter = nextStarted(calculator);
        assertEquals(UnitConverterActivity.class.getName(), converter.getComponent().getClassName());
        assertEquals(NEW_CLEAR_TASK, converter.getFlags());
        click(calculator, R.id.img_currency);
        assertEquals(CurrencyActivity.class.getName(), nextStarted(calculator).getComponent().getClassName());
        // The converter and currency screens leave the lock-screen calculator running, while
        // history finishes it.
        assertFalse(calculator.isFinishing());

        click(calculator, R.id.img_history);
        Intent history = nextStarted(calculator);
        assertEquals(Calculator.class.getName(), history.getComponent().getClassName());
        // History goes through the main Calculator with the KeyguardHistory extra, which
        // HistoryTest shows opens the history panel.
        assertTrue(history.getBooleanExtra("KeyguardHistory", false));
        assertTrue(calculator.isFinishing());
    }

    @Test
    public void whileLockedFeaturesWaitForTheUnlock() throws Exception {
        setLocked(true);
        KeyguardCalculator calculator = start();
        // op_ori_vert asks for the scientific mode; while locked, nothing starts and the activity
        // stays.
        click(calculator, R.id.op_ori_vert);
        assertNull(nextStarted(calculator));
        assertFalse(calculator.isFinishing());
        setLocked(false);
        Intent scientific = nextStarted(calculator);
        assertTrue(scientific.getBooleanExtra("KeyguardScientific", false));
        assertEquals(NEW_CLEAR_TASK, scientific.getFlags());
        assertTrue(calculator.isFinishing());
    }

    @Test
    public void screenOffClosesIt() throws Exception {
        KeyguardCalculator calculator = start();
        // The broadcast is sent through the activity's context, and settle gives the registered
        // receiver time to run.
        calculator.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        assertTrue(calculator.isFinishing());
    }

    /** The calculator under it keeps calculating once the lock-screen one is gone. */
    @Test
    public void theCalculatorBelowOutlivesIt() throws Exception {
        ActivityController<Calculator> main = Robolectric.buildActivity(Calculator.class).setup();
        settle();
        // Pausing, saving state and stopping is what happens to the activity a device covers with
        // another one.
        main.pause().saveInstanceState(new Bundle()).stop();
        ActivityController<KeyguardCalculator> lock = Robolectric.buildActivity(KeyguardCalculator.class).setup();
        settle();
        lock.pause().stop().destroy();
        // Calculator keeps static state, which RunningApp resets before each test, so this checks
        // that the lock-screen instance's lifecycle leaves the main one able to calculate.
        main.restart().resume();
        click(main.get(), R.id.digit_3, R.id.op_add, R.id.digit_2);
        waitFor(() -> text(main.get(), R.id.result).equals("5"));
    }
}
