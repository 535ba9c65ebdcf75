/*
 * Drives the Calculator activity under Robolectric. Each test launches it through an
 * ActivityController, presses keys by view id and reads the formula and result text views back. It
 * uses the click, text, settle and waitFor helpers inherited from RunningApp. Timed work is
 * reached by advancing the main looper with idleFor. Recreation and configuration changes hand out
 * a new activity, so the calculator field is re-read from the controller after each one.
 */
package com.transsion.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/** The calculator screen's jobs, through the real activity. */
public class CalculatorTest extends RunningApp {
    /**
     * Both fields are kept because recreate and configurationChange replace the activity. After
     * either, calculator must be refreshed from controller.get(), or later lookups would reach the
     * old instance.
     */
    private ActivityController<Calculator> controller;
    private Calculator calculator;

    private void launch() throws InterruptedException {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be clicked at once.
        controller = Robolectric.buildActivity(Calculator.class).setup();
        calculator = controller.get();
        settle();
    }

    private String formula() {
        return text(calculator, R.id.formula);
    }

    private String result() {
        return text(calculator, R.id.result);
    }

    /** Turns the device as the system does for the orientation the activity asks for. */
    private void followRequestedOrientation() throws InterruptedException {
        // Only an explicit landscape request switches to the land qualifier. Any other requested
        // value, unspecified included, is applied as portrait.
        boolean landscape = calculator.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        // A qualifier string beginning with "+" is added to the current qualifiers, so only the
        // orientation changes.
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
        // configurationChange delivers the new configuration to the same controller. The activity
        // is recreated unless it handles the change itself, so the next line re-reads it.
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        calculator = controller.get();
        settle();
    }

    @Test
    public void typingPreviewsAndEqualsShowsTheResult() throws Exception {
        launch();
        // The preview shows 7×6 = 42 in the result line before equals is pressed, so the result is
        // waited for while the formula is asserted at once.
        click(calculator, R.id.digit_7, R.id.op_mul, R.id.digit_6);
        waitFor(() -> result().equals("42"));
        assertEquals("7×6", formula());
        click(calculator, R.id.eq);
        // After the 600 ms of looper time that equals starts, the formula container has moved up
        // from its rest place, which the negative translationY shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("42", result());
        assertTrue(calculator.findViewById(R.id.formula_container).getTranslationY() < 0);
        // An operator typed after a result continues from it, giving 42+8.
        click(calculator, R.id.op_add, R.id.digit_8);
        assertEquals("42+8", formula());
        click(calculator, R.id.eq);
        waitFor(() -> result().equals("50"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After clear, the keys 1, 00, ., 5 and % build 100.5%, whose preview is 100.5 ÷ 100 =
        // 1.005.
        click(calculator, R.id.clr, R.id.digit_1, R.id.digit_00, R.id.dec_point, R.id.digit_5, R.id.op_pct);
        assertEquals("100.5%", formula());
        waitFor(() -> result().equals("1.005"));
    }

    @Test
    public void deleteAndClearEditTheFormula() throws Exception {
        launch();
        // Delete removes only the last character, the 3 of 12+3. A long press then clears the
        // whole formula.
        click(calculator, R.id.digit_1, R.id.digit_2, R.id.op_add, R.id.digit_3, R.id.del);
        assertEquals("12+", formula());
        calculator.findViewById(R.id.del).performLongClick();
        settle();
        assertEquals("", formula());
        click(calculator, R.id.digit_4, R.id.clr);
        assertEquals("", formula());
        // The same parenthesis key opens on its first press and closes on its second, giving
        // (2+3)×2 = 10.
        click(calculator, R.id.fullparen, R.id.digit_2, R.id.op_add, R.id.digit_3, R.id.fullparen, R.id.op_mul, R.id.digit_2);
        assertEquals("(2+3)×2", formula());
        waitFor(() -> result().equals("10"));
    }

    @Test
    public void errorsShowOnlyAfterEquals() throws Exception {
        launch();
        // An unfinished expression such as 5+ leaves the preview empty rather than showing an
        // error. The error text appears only once equals is pressed.
        click(calculator, R.id.digit_5, R.id.op_add);
        assertEquals("", result());
        click(calculator, R.id.eq);
        waitFor(() -> result().equals(calculator.getString(R.string.error)));
        click(calculator, R.id.clr, R.id.digit_1, R.id.op_div, R.id.digit_0);
        assertEquals("", result());
        // SystemClock time moves with the looper, so this puts 350 ms between the two equals
        // presses. That is more than the 300 ms window ClickDebouncer uses, should equals go
        // through that check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        click(calculator, R.id.eq);
        waitFor(() -> result().equals(calculator.getString(R.string.error_zero)));
    }

    @Test
    public void scientificKeysInLandscape() throws Exception {
        launch();
        // This key makes the activity request an orientation, which the helper then applies. The
        // checks that follow expect the layout with the advanced pad.
        click(calculator, R.id.op_ori_vert);
        followRequestedOrientation();
        assertEquals(View.VISIBLE, calculator.findViewById(R.id.pad_advanced).getVisibility());
        assertEquals("DEG", text(calculator, R.id.mode));
        assertEquals("RAD", text(calculator, R.id.toggle_mode));
        click(calculator, R.id.fun_sin, R.id.digit_9, R.id.digit_0);
        // The mode starts in degrees, so sin(90) gives 1. After the toggle, the same formula reads
        // 90 radians, whose sine is 0.893996663600558.
        waitFor(() -> result().equals("1"));
        click(calculator, R.id.toggle_mode);
        assertEquals("RAD", text(calculator, R.id.mode));
        waitFor(() -> result().equals("0.893996663600558"));
        // The inverse toggle swaps the sin key for arcsin rather than showing both.
        click(calculator, R.id.toggle_inv);
        assertEquals(View.VISIBLE, calculator.findViewById(R.id.fun_arcsin).getVisibility());
        assertEquals(View.GONE, calculator.findViewById(R.id.fun_sin).getVisibility());
        click(calculator, R.id.clr, R.id.const_pi, R.id.op_sqr, R.id.op_add, R.id.op_sqrt, R.id.digit_4,
                R.id.op_add, R.id.digit_3, R.id.op_fact, R.id.op_add, R.id.fun_10pow, R.id.digit_2);
        // The power key leaves its parenthesis open. The preview still evaluates π² + 2 + 6 + 100
        // = 117.869604401089.
        assertEquals("π²+√4+3!+10^(2", formula());
        waitFor(() -> result().equals("117.869604401089"));
        click(calculator, R.id.op_ori_hori);
        // The formula is still there after the switch back, through a second configuration change.
        followRequestedOrientation();
        assertEquals("π²+√4+3!+10^(2", formula());
    }

    @Test
    public void pasteInsertsAtTheCaretOrReplacesASelection() throws Exception {
        launch();
        ClipboardManager clipboard = (ClipboardManager) calculator.getSystemService(Context.CLIPBOARD_SERVICE);
        click(calculator, R.id.digit_2, R.id.op_mul);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "12+3"));
        CalculatorFormula formulaView = calculator.findViewById(R.id.formula);
        // The paste goes in at the caret after 2×, so the formula is 2×12+3. Precedence gives 24 +
        // 3 = 27.
        formulaView.onTextContextMenuItem(android.R.id.paste);
        waitFor(() -> formula().equals("2×12+3"));
        waitFor(() -> result().equals("27"));
        // With everything selected, the paste replaces the formula. Only the expression part of
        // "total: 7×6" is kept.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "total: 7×6"));
        formulaView.selectAll();
        formulaView.onTextContextMenuItem(android.R.id.paste);
        waitFor(() -> formula().equals("7×6"));
        // 3005 nines are cut to 2999 characters, and a toast reports the limit.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "9".repeat(3005)));
        formulaView.selectAll();
        formulaView.onTextContextMenuItem(android.R.id.paste);
        settle();
        assertEquals(2999, formula().length());
        assertEquals(calculator.getString(R.string.maximum_number_reached), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hardwareKeysType() throws Exception {
        launch();
        // The virtual keyboard map turns each character into its key down and up events, as a
        // hardware keyboard would send them.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("7+2".toCharArray())) {
            calculator.dispatchKeyEvent(event);
        }
        // DEL removes the 2 typed last, so typing 3 gives 7+3. ENTER then acts as equals and gives
        // 10.
        calculator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        calculator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("3".toCharArray())) {
            calculator.dispatchKeyEvent(event);
        }
        assertEquals("7+3", formula());
        calculator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        calculator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> result().equals("10"));
    }

    @Test
    public void stateSurvivesRecreation() throws Exception {
        launch();
        click(calculator, R.id.digit_1, R.id.op_add, R.id.digit_2);
        // The formula and its preview come back after recreation. After equals, the shown result
        // comes back too, even without a settle before the check.
        controller.recreate();
        calculator = controller.get();
        settle();
        assertEquals("1+2", formula());
        waitFor(() -> result().equals("3"));
        click(calculator, R.id.eq);
        waitFor(() -> result().equals("3"));
        controller.recreate();
        calculator = controller.get();
        waitFor(() -> result().equals("3"));
    }

    @Test
    public void keysVibrateWhenHapticFeedbackIsOn() throws Exception {
        // The haptic setting is written before launch so the activity finds it on when keys are
        // pressed. The check expects a 65 ms vibration.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
        launch();
        click(calculator, R.id.digit_5);
        Vibrator vibrator = (Vibrator) calculator.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(65, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void smallWindowKeyHoldsTheScientificKeyForHalfASecond() throws Exception {
        launch();
        // Pressing the small-window key disables the scientific-mode key. It is enabled again once
        // 500 ms of looper time have passed.
        click(calculator, R.id.img_invoke_thunderwindow);
        assertFalse(calculator.findViewById(R.id.op_ori_vert).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(calculator.findViewById(R.id.op_ori_vert).isEnabled());
    }

    @Test
    public void firstStartShowsTheCurrencyGuideForTwoSeconds() throws Exception {
        launch();
        // The currency guide shows on the first start and is gone after two seconds. A fresh
        // launch in the same test does not show it again, so the first start stays recorded across
        // the destroy.
        assertEquals(View.VISIBLE, calculator.findViewById(R.id.currency_guide).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, calculator.findViewById(R.id.currency_guide).getVisibility());
        controller.pause().stop().destroy();
        launch();
        assertEquals(View.GONE, calculator.findViewById(R.id.currency_guide).getVisibility());
    }

    @Test
    public void firstStartOnOs1501ShowsTheUnitConverterTip() throws Exception {
        // The OS version property is set before launch. The unit converter tip then appears as a
        // popup window after 300 ms, with the unit title as its text.
        ShadowSystemProperties.override("ro.tranos.version", "15.0.1");
        launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(tip);
        assertTrue(tip.isShowing());
        assertEquals(calculator.getString(R.string.unit_title),
                ((TextView) tip.getContentView().findViewById(R.id.os_popup_tip_text)).getText().toString());
    }
}
