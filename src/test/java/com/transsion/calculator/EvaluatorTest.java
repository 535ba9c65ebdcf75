/*
 * Checks the expression rules of Evaluator directly, without an activity. type enters a string key
 * by key, with KeyUtils mapping characters, symbols and function names to key ids. eval starts an
 * explicit evaluation at index 0 and waits for the callback, which stores either the result text
 * or the error resource id in fields it shares with eval. The history outlives an Evaluator
 * instance, so the history test clears it first and reads it back through new instances.
 */
package com.transsion.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules of the calculator's expressions: editing, precedence, functions, errors, results and history. */
public class EvaluatorTest extends RunningApp {
    private Context context;
    private Evaluator evaluator;
    private String result;
    private int error;

    /**
     * The result is read through getResultText rather than taken from the whole parameter, so it
     * is the formatted, grouped text the display would show. The clear and progress calls are
     * ignored.
     */
    private final Evaluator.EvaluatorCallback callback = new Evaluator.EvaluatorCallback() {
        @Override
        public void onEvaluationResult(long index, int initLength, int requestedPrecision, int msd, String whole) {
            result = evaluator.getResultText(index);
        }

        @Override
        public void onEvaluationError(long index, int errorResId) {
            error = errorResId;
        }

        @Override
        public void onEvaluationCleared(long index) {
        }

        @Override
        public void onEvaluationProgress(long index) {
        }
    };

    @Before
    public void create() {
        context = RuntimeEnvironment.getApplication();
        // Each test gets a new Evaluator, but the history is still shared, as the history test
        // shows.
        evaluator = Evaluator.create(context);
    }

    /** Types text the way a paste does: characters, then function names. */
    private void type(String text) {
        // Clearing first makes each call build its formula from empty.
        evaluator.clear();
        for (int i = 0; i < text.length(); ) {
            int key = KeyUtils.keyIdForChar(text.charAt(i));
            // A character with no key of its own is tried as a symbol. Failing that, it starts a
            // function name, which is added as one key while i jumps to the end of the name.
            if (key == -1) {
                key = KeyUtils.findSymbolAt(text, i);
            }
            if (key != -1) {
                evaluator.addKey(key);
                i++;
            } else {
                evaluator.addKey(KeyUtils.findFunctionAt(text, i));
                i = KeyUtils.functionEnd(text, i);
            }
        }
    }

    private String formula() {
        return evaluator.getState(0L).getFormulaDisplay(context).first.toString();
    }

    private String eval(String text) throws InterruptedException {
        type(text);
        // Both fields are reset so that waitFor ends only on this evaluation's outcome, not on one
        // left from an earlier call.
        result = null;
        error = 0;
        evaluator.evaluateExplicit(0L, callback, null);
        waitFor(() -> result != null || error != 0);
        return result != null ? result : context.getString(error);
    }

    @Test
    public void precedenceAndOperators() throws Exception {
        assertEquals("14", eval("2+3×4"));
        assertEquals("20", eval("(2+3)×4"));
        assertEquals("3", eval("10−4−3"));
        assertEquals("1", eval("8÷4÷2"));
        // The power operator binds right to left, so 2^3^2 = 2^9 = 512, and it binds before a
        // leading minus, so −2^2 = −4. 2(3) multiplies, an open parenthesis is closed on its own,
        // and 1÷3×3 comes out as exactly 1.
        assertEquals("512", eval("2^3^2"));
        assertEquals("−4", eval("−2^2"));
        assertEquals("0.125", eval("2^−3"));
        assertEquals("6", eval("2(3)"));
        assertEquals("5", eval("(2+3"));
        assertEquals("0.5", eval("50%"));
        assertEquals("120", eval("5!"));
        assertEquals("9", eval("3²"));
        assertEquals("4", eval("√16"));
        assertEquals("6", eval("2√9"));
        assertEquals("6.28318530717959", eval("2π"));
        assertEquals("0.3", eval("0.1+0.2"));
        assertEquals("0.333333333333333", eval("1÷3"));
        assertEquals("1", eval("1÷3×3"));
    }

    @Test
    public void functionsFollowTheAngleMode() throws Exception {
        // The mode starts in degrees, so sin(30) = 0.5 and sin⁻¹(1) = 90. After the switch to
        // radians, the same sin⁻¹(1) gives π÷2.
        assertFalse(evaluator.isRadianMode(0L));
        assertEquals("0.5", eval("sin(30)"));
        assertEquals("0.5", eval("cos(60)"));
        assertEquals("1", eval("tan(45)"));
        assertEquals("0", eval("sin(180)"));
        assertEquals("−1", eval("cos(−180)"));
        assertEquals("90", eval("sin⁻¹(1)"));
        assertEquals("45", eval("tan⁻¹(1)"));
        evaluator.setRadianMode(true);
        assertEquals("1", eval("sin(π÷2)"));
        assertEquals("−1", eval("cos(π)"));
        assertEquals("0", eval("sin(π)"));
        assertEquals("1.5707963267949", eval("sin⁻¹(1)"));
        assertEquals("1", eval("ln(e)"));
        assertEquals("3", eval("log(1000)"));
        assertEquals("2.71828182845905", eval("exp(1)"));
        assertEquals("1,000", eval("10^(3)"));
        assertTrue(evaluator.getState(0L).hasOperators());
        type("sin(1)");
        // Only formulas with a trigonometric function depend on the angle mode. ln does not.
        assertTrue(evaluator.getState(0L).dependsOnAngleMode());
        type("ln(1)");
        assertFalse(evaluator.getState(0L).dependsOnAngleMode());
    }

    @Test
    public void errorsNameTheirCause() throws Exception {
        // A zero divisor includes 0^−1. An unfinished or unbalanced formula gives the plain error,
        // and a value outside a function's domain, such as tan(90) in degrees or 0.5!, gives the
        // NaN error.
        assertEquals(context.getString(R.string.error_zero), eval("1÷0"));
        assertEquals(context.getString(R.string.error_zero), eval("0^−1"));
        assertEquals(context.getString(R.string.error), eval("5+"));
        assertEquals(context.getString(R.string.error), eval("2)"));
        assertEquals(context.getString(R.string.error_nan), eval("√(−1)"));
        assertEquals(context.getString(R.string.error_nan), eval("tan(90)"));
        assertEquals(context.getString(R.string.error_nan), eval("0.5!"));
        assertEquals(context.getString(R.string.error_nan), eval("ln(0)"));
        assertEquals(context.getString(R.string.error_nan), eval("sin⁻¹(2)"));
    }

    @Test
    public void resultsAreRoundedGroupedAndLocalized() throws Exception {
        assertEquals("1,234,567", eval("1234567"));
        // Results keep at most 15 significant digits. 2^60 = 1152921504606846976 shows as
        // 1.15292150460685E18, and negative values use the − sign.
        assertEquals("1.15292150460685E18", eval("2^60"));
        assertEquals("1E−12", eval("10^(−12)"));
        assertEquals("−5", eval("0−5"));
        // Under the German locale, the typed comma is the decimal point, and the result is grouped
        // with dots. The default is set back in finally so that later tests keep US formats.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("1.234,25", eval("1234,25"));
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void editingKeepsTheExpressionWellFormed() {
        // A second decimal point is ignored and a leading point gets a 0. A second operator
        // replaces the first, except that a minus after × stays as a sign, and an operator at the
        // start is dropped.
        type("1.2.3");
        assertEquals("1.23", formula());
        type(".5");
        assertEquals("0.5", formula());
        type("5+×2");
        assertEquals("5×2", formula());
        type("5+−2");
        assertEquals("5−2", formula());
        type("5×−2");
        assertEquals("5×−2", formula());
        type("×5");
        assertEquals("5", formula());
        evaluator.clear();
        evaluator.addKey(R.id.digit_2);
        evaluator.addKey(R.id.fun_10pow);
        // The power-of-ten key after a digit adds the ×, as 2×10^(.
        assertEquals("2×10^(", formula());
        IntBox moved = new IntBox(0);
        // Inserting sin( at position 0 shifts later text by 4, reported in moved. Deleting it at 4
        // reports −4.
        evaluator.addKeyAt(0, moved, R.id.fun_sin);
        assertEquals("sin(2×10^(", formula());
        assertEquals(4, moved.value);
        evaluator.deleteAt(4, moved);
        assertEquals("2×10^(", formula());
        assertEquals(-4, moved.value);
    }

    @Test
    public void resultsGoToTheHistoryAndTheExpressionContinuesFromThem() throws Exception {
        evaluator.clearHistory();
        eval("2+3");
        // Saving with true adds an entry of formula and result. Moving the history position to the
        // end then lets an operator continue from 5.
        evaluator.saveResult(0L, true);
        assertEquals(1, evaluator.getHistoryCount());
        assertEquals("2+3", evaluator.getHistoryItem(0).getFormula().toString());
        assertEquals("5", evaluator.getHistoryItem(0).getResult());
        evaluator.setHistoryPosition(evaluator.getHistoryCount());
        evaluator.addKey(R.id.op_add);
        evaluator.addKey(R.id.digit_1);
        assertEquals("5+1", formula());
        eval("2^60");
        // Saved with false, the result adds no entry, so a new evaluator still counts one. Its
        // large value is inserted into the formula in ×10^ form.
        evaluator.saveResult(0L, false);
        evaluator.setHistoryPosition(evaluator.getHistoryCount());
        assertEquals("1.15292150460685×10^(18)", formula());
        evaluator.release();
        assertEquals(1, Evaluator.create(context).getHistoryCount());
        Evaluator.create(context).clearHistory();
        assertEquals(0, Evaluator.create(context).getHistoryCount());
    }

    @Test
    public void stateSurvivesWritingAndReading() throws Exception {
        // The formula and radian mode are written, then cleared and flipped, so the checks after
        // reading show both were restored from the stream.
        type("sin(30)+2");
        evaluator.setRadianMode(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            evaluator.writeState(out);
        }
        evaluator.clear();
        evaluator.setRadianMode(false);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            evaluator.readState(in);
        }
        assertEquals("sin(30)+2", formula());
        assertTrue(evaluator.isRadianMode(0L));
    }
}
