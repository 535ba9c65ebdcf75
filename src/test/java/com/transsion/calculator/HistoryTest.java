/*
 * Drives the Calculator activity through Robolectric to check its history panel. Two calculations
 * are entered, the list is opened, and its rows are read and tapped to paste them back, then
 * clearing is confirmed through a dialog. A second test rebuilds the activity to check that the
 * entry is kept and that clearing plays the delete sound. A third starts the activity with the
 * lock-screen extra. The helpers share the controller and calculator fields, so launch must run
 * first, and a recreate must refresh calculator.
 */
package com.transsion.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The calculator's history: kept results, pasted back, cleared after asking. */
public class HistoryTest extends RunningApp {
    /**
     * Set by launch and kept so a test can recreate the activity through it.
     */
    private ActivityController<Calculator> controller;
    private Calculator calculator;

    private void launch(Intent intent) throws InterruptedException {
        // setup runs the activity through create, start and resume; settle then lets posted work
        // finish before any click.
        controller = Robolectric.buildActivity(Calculator.class, intent).setup();
        calculator = controller.get();
        settle();
    }

    private void calculate(int... keys) throws InterruptedException {
        // Clearing first makes each calculation start from empty input, so 4×5 is not appended to
        // the 5 left by 2+3.
        click(calculator, R.id.clr);
        click(calculator, keys);
        click(calculator, R.id.eq);
        // Advances the main looper's clock by 600 ms so work the equals key scheduled ahead of
        // time runs before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Taps a toolbar icon or history button; they take one tap per half second. */
    private void tap(int id) throws InterruptedException {
        // Real time, not looper time, is slept: 510 ms is just past the half-second gap these
        // buttons require between taps.
        Thread.sleep(510);
        click(calculator, id);
    }

    private TextView row(int position, int id) throws InterruptedException {
        RecyclerView list = calculator.findViewById(R.id.history);
        // Without a measure and layout pass the RecyclerView has bound no view holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void calculationsAreListedPastedAndCleared() throws Exception {
        launch(new Intent());
        calculate(R.id.digit_2, R.id.op_add, R.id.digit_3);
        calculate(R.id.digit_4, R.id.op_mul, R.id.digit_5);
        click(calculator, R.id.clr);
        tap(R.id.img_history);
        assertTrue(calculator.findViewById(R.id.history).isShown());
        // Row 0 shows "2+3" and row 1 shows "=20", so the list runs from the oldest entry down.
        assertEquals(2, ((RecyclerView) calculator.findViewById(R.id.history)).getAdapter().getItemCount());
        assertEquals("2+3", row(0, R.id.history_formula).getText().toString());
        assertEquals("=20", row(1, R.id.history_result).getText().toString());
        row(0, R.id.history_formula).performClick();
        waitFor(() -> text(calculator, R.id.formula).equals("2+3"));
        row(1, R.id.history_result).performClick();
        // Tapping a result appends it to the formula rather than replacing it: "2+3" followed by
        // 20 gives "2+320".
        waitFor(() -> text(calculator, R.id.formula).equals("2+320"));
        tap(R.id.history_back);
        // Lets the panel's delayed hiding run before its visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(!calculator.findViewById(R.id.history).isShown());

        tap(R.id.img_history);
        tap(R.id.history_clear);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(calculator.getString(R.string.history_clear), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Checks the count kept by the evaluator, not only the list, so clearing must reach the
        // stored history.
        assertEquals(0, Evaluator.create(calculator).getHistoryCount());
        assertTrue(!calculator.findViewById(R.id.history).isShown());
        tap(R.id.img_history);
        // An empty history still has a row 0, which holds the history_empty text, and the clear
        // button is hidden.
        assertEquals(calculator.getString(R.string.history_empty), row(0, R.id.history_formula).getText().toString());
        assertEquals(View.GONE, calculator.findViewById(R.id.history_clear).getVisibility());
    }

    @Test
    public void historySurvivesRecreationAndPlaysTheDeleteSoundWhenCleared() throws Exception {
        launch(new Intent());
        click(calculator, R.id.op_sqrt, R.id.digit_9, R.id.op_add, R.id.digit_1);
        click(calculator, R.id.eq);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        tap(R.id.img_history);
        // recreate destroys the activity and builds a new one, so calculator must be read again
        // from the controller.
        controller.recreate();
        calculator = controller.get();
        settle();
        click(calculator, R.id.clr);
        tap(R.id.img_history);
        assertEquals("√9+1", row(0, R.id.history_formula).getText().toString());
        row(0, R.id.history_formula).performClick();
        // Pasted back, √9+1 becomes √(9+1, so the result is √10 ≈ 3.16227766016838 rather than 3+1
        // = 4.
        waitFor(() -> text(calculator, R.id.formula).equals("√(9+1"));
        waitFor(() -> text(calculator, R.id.result).equals("3.16227766016838"));
        tap(R.id.history_clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // soundPool is private, so it is read by reflection from the SoundPoolUtils instance;
        // Robolectric's shadow records every resource it played.
        Field pool = Class.forName("com.transsion.calculator.utils.SoundPoolUtils").getDeclaredField("soundPool");
        pool.setAccessible(true);
        SoundPool soundPool = (SoundPool) pool.get(com.transsion.calculator.utils.SoundPoolUtils.getInstance());
        assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.delete));
    }

    @Test
    public void theLockScreenCalculatorOpensTheHistory() throws Exception {
        // The KeyguardHistory extra alone is enough to open the history panel on start.
        launch(new Intent().putExtra("KeyguardHistory", true));
        assertTrue(calculator.findViewById(R.id.history).isShown());
    }
}
