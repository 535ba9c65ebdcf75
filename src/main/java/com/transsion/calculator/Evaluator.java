/*
 * Keeps one key list, expression 0, with a cursor counted in keys, and edits it through the rules
 * of ExprState.insert. It evaluates a snapshot of that list with the recursive Parser on a single
 * daemon worker thread. start cancels the previous run and schedules a timeout check and, for "=",
 * a progress report. The worker posts its outcome to the main handler, where deliver keeps it only
 * if that run is still current, then rounds, formats and localizes it. saveResult and
 * setHistoryPosition move results into the JSON history in preferences and back into keys.
 * writeState and readState must stay in matching order, and release shuts the worker down once no
 * live activity uses the instance.
 */
package com.transsion.calculator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ch.obermuhlner.math.big.BigDecimalMath;

/**
 * The calculator's expression, edited key by key, and its evaluation in exact decimal arithmetic; index 0
 * is the only expression. One instance serves every calculator activity of the process, so that the
 * expression outlives a layout change and a recreation, until it is released. Evaluation runs on a worker
 * thread and reports on the main thread; the history of results is kept in preferences.
 */
public class Evaluator {
    /** Tag of the dialog whose positive button calls performDialogAction: retry with longer timeouts. */
    public static final String ACTION_DIALOG_TAG = "evaluator_timeout";

    /**
     * Set through setListener. showDialog is the only method called in this file: when an explicit
     * evaluation times out, with ACTION_DIALOG_TAG as its tag.
     */
    public interface EvaluatorListener {
        void onCleared();

        void showDialog(int title, int message, int positiveButton, String tag);
    }

    /** Called on the main thread. */
    public interface EvaluatorCallback {
        /**
         * initLength is the length of the localized result text. requestedPrecision is the number
         * of decimal places of the rounded value, never below 0. msd is the decimal exponent of
         * its leading digit. truncatedWholeNumber is its integer part in plain digits.
         */
        void onEvaluationResult(long index, int initLength, int requestedPrecision, int msd, String truncatedWholeNumber);

        void onEvaluationError(long index, int errorResId);

        void onEvaluationCleared(long index);

        void onEvaluationProgress(long index);
    }

    private static final String TAG = "Evaluator";
    /**
     * Every arithmetic step keeps 50 significant digits with half-even rounding; only the shown
     * result is cut to DISPLAY_DIGITS.
     */
    private static final MathContext MC = new MathContext(50, RoundingMode.HALF_EVEN);
    /**
     * Also the exponent at which format switches to scientific notation: 1E15 prints as "1E15",
     * while 999999999999999 prints in full.
     */
    private static final int DISPLAY_DIGITS = 15;
    /** Smaller values from inexact functions are rounding noise, e.g. sin(π). */
    private static final BigDecimal TINY = new BigDecimal("1E-40");
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /**
     * Timeouts for the live preview, for "=", and for "=" once the timeout dialog's retry has been
     * chosen.
     */
    private static final long INSTANT_TIMEOUT_MS = 1000;
    private static final long TIMEOUT_MS = 5000;
    private static final long LONG_TIMEOUT_MS = 60000;
    /**
     * An explicit evaluation reports progress only if it is still the running one after this
     * delay, so a quick result never shows the progress text.
     */
    private static final long PROGRESS_DELAY_MS = 200;
    /**
     * The history is stored under KEY_HISTORY as one JSON array of objects with "formula" and
     * "result" strings.
     */
    private static final String PREFS = "calculator_history";
    private static final String KEY_HISTORY = "history";

    /**
     * Null until the first create, and null again after a release that finds no users left.
     */
    private static Evaluator instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so evaluations run one after another. Being a daemon thread, it does not
     * keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The single expression; getState returns it for any index.
     */
    private final ExprState state = new ExprState();
    private final ArrayList<HistoryItem> history = new ArrayList<>();
    /** The activities that asked for this evaluator; a release stops it only when none of them is left. */
    private final Set<Context> users = Collections.newSetFromMap(new WeakHashMap<>());
    private final SharedPreferences prefs;
    private EvaluatorListener listener;
    private boolean radianMode;
    private boolean longTimeouts;
    /**
     * The evaluation whose outcome may still be shown. Replacing it or setting it to null makes
     * deliver drop anything that evaluation posts later.
     */
    private Evaluation running;
    /**
     * The explicit evaluation that last timed out, kept so that performDialogAction can rerun it
     * with the same callback.
     */
    private Evaluation timedOut;
    /**
     * resultText is the localized, rounded result as shown; resultValue is the full 50-digit value
     * behind it.
     */
    private String resultText = "";
    private BigDecimal resultValue;
    /** The result the expression continues from after "=", until a key decides. */
    private BigDecimal savedResult;
    /** Each key's text, read once per locale: a formula of thousands of keys is measured on every key. */
    private final HashMap<Integer, String> keyTexts = new HashMap<>();
    private Locale keyTextsLocale;

    private Evaluator(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        loadHistory();
    }

    /** The process's evaluator, made anew after a release. */
    public static Evaluator create(Context context) {
        // Built from the application context, so the shared instance holds no activity strongly;
        // each caller is still recorded, weakly, in users.
        if (instance == null) {
            instance = new Evaluator(context.getApplicationContext());
        }
        instance.users.add(context);
        return instance;
    }

    public void setListener(EvaluatorListener listener) {
        this.listener = listener;
    }

    public ExprState getState(long index) {
        return state;
    }

    public boolean isRadianMode(long index) {
        return radianMode;
    }

    public void setRadianMode(boolean radians) {
        radianMode = radians;
    }

    // ---- editing --------------------------------------------------------------------------------

    public void addKey(int keyId) {
        // Appending always goes to the end of the keys, wherever the caret was.
        state.cursor = state.tokens.size();
        state.insert(keyId);
    }

    /** Adds the key at a formula position; moved gets how far the caret moves. */
    public void addKeyAt(int position, IntBox moved, int keyId) {
        // The text position becomes a key index; a position inside a key's text lands after that
        // key.
        state.cursor = state.tokenIndexAt(position);
        int before = state.textLength();
        state.insert(keyId);
        // The difference in text length, for example 1 for a one-character key. It is 0 when
        // insert ignores the key or swaps an operator for one of equal length.
        moved.value = state.textLength() - before;
    }

    public void deleteKey() {
        // Always removes the last key; an empty expression is left as it is.
        state.cursor = state.tokens.size();
        state.deleteBeforeCursor();
    }

    /** Deletes the key before a formula position; moved gets how far the caret moves. */
    public void deleteAt(int position, IntBox moved) {
        state.cursor = state.tokenIndexAt(position);
        int before = state.textLength();
        state.deleteBeforeCursor();
        // Negative or zero, for example -1 after deleting a one-character key, and 0 at the start
        // where there is nothing before the cursor.
        moved.value = state.textLength() - before;
    }

    public int getCursorPosition() {
        return state.textPosition(state.cursor);
    }

    /** The end of the number (digits and one decimal separator) that starts at start. */
    public static int findTokenEnd(String text, int start) {
        // Scans from start. For example, "12.5+3" from 0 stops at the "+" and returns 4. A
        // digitValue of 10 marks a key that is not a digit, and the first separator is counted as
        // part of the number.
        int end = start;
        boolean point = false;
        while (end < text.length()) {
            int key = KeyUtils.keyIdForChar(text.charAt(end));
            if (key == R.id.dec_point && !point) {
                point = true;
            } else if (KeyUtils.digitValue(key) == 10) {
                break;
            }
            end++;
        }
        return end;
    }

    /** Types the characters of text from start to end at the cursor. */
    public void replaceRange(String text, int start, int end) {
        // Each character goes through insert at the current cursor, not at the end, so insert's
        // rules apply. Characters without a key are skipped, and a second separator in one number
        // is ignored.
        for (int i = start; i < end; i++) {
            int key = KeyUtils.keyIdForChar(text.charAt(i));
            if (key != -1) {
                state.insert(key);
            }
        }
    }

    /** The formula shows text that cannot be evaluated: a running evaluation is dropped. */
    public void refreshFormula() {
        cancelEval(0L, true);
    }

    public void clear() {
        // Cancelling first empties running, so an outcome still in flight cannot refill resultText
        // after this reset.
        cancelEval(0L, true);
        state.tokens.clear();
        state.cursor = 0;
        savedResult = null;
        resultText = "";
        resultValue = null;
    }

    // ---- evaluation -----------------------------------------------------------------------------

    public void evaluateExplicit(long index, EvaluatorCallback callback, CalculatorResult resultView) {
        // The timeout is fixed when the evaluation is created, so only runs started after
        // performDialogAction get the long one.
        start(new Evaluation(callback, true, longTimeouts ? LONG_TIMEOUT_MS : TIMEOUT_MS));
    }

    /** The live preview while typing. Its errors and timeouts are not shown as such. */
    public void evaluateInstant(long index, EvaluatorCallback callback, CalculatorResult resultView) {
        // Not explicit: start posts no progress report for it, and a timeout drops it without a
        // dialog.
        start(new Evaluation(callback, false, INSTANT_TIMEOUT_MS));
    }

    /**
     * Stops the running evaluation. An explicit one reports onEvaluationCleared unless quiet.
     */
    public void cancelEval(long index, boolean quiet) {
        // Only the current evaluation can be cancelled; one already delivered or dropped leaves
        // nothing to do.
        Evaluation evaluation = running;
        if (evaluation == null) {
            return;
        }
        // Cleared before cancelling, so that an outcome the worker has already posted is dropped
        // by deliver.
        running = null;
        // cancel(true) interrupts the worker thread, which factorial checks for.
        evaluation.future.cancel(true);
        if (evaluation.explicit && !quiet) {
            evaluation.callback.onEvaluationCleared(index);
        }
    }

    /** True while an explicit evaluation ("=") runs. */
    public boolean isEvaluating(long index) {
        return running != null && running.explicit;
    }

    /** The timeout dialog's action: evaluate again with longer timeouts. */
    public void performDialogAction() {
        // longTimeouts stays on for the rest of this instance's life.
        longTimeouts = true;
        if (timedOut != null) {
            EvaluatorCallback callback = timedOut.callback;
            timedOut = null;
            // Runs the timed-out evaluation again with its callback, on the keys as they are now.
            evaluateExplicit(0L, callback, null);
        }
    }

    /** The last result, as shown. */
    public String getResultText(long index) {
        return resultText;
    }

    private void start(Evaluation evaluation) {
        // A new evaluation always replaces the running one, quietly.
        cancelEval(0L, true);
        running = evaluation;
        evaluation.future = worker.submit(evaluation);
        // The first timeout check; checkTimeout reschedules itself if the handler fires early.
        handler.postDelayed(evaluation::checkTimeout, evaluation.timeoutMs);
        if (evaluation.explicit) {
            // Posted only for explicit runs, and shown only if that evaluation is still the
            // running one after PROGRESS_DELAY_MS.
            handler.postDelayed(() -> {
                if (running == evaluation) {
                    evaluation.callback.onEvaluationProgress(0L);
                }
            }, PROGRESS_DELAY_MS);
        }
    }

    private void deliver(Evaluation evaluation, Object outcome) {
        // Outcomes of evaluations that were cancelled or replaced are dropped here on the main
        // thread.
        if (running != evaluation) {
            return;
        }
        running = null;
        if (outcome instanceof BigDecimal) {
            resultValue = (BigDecimal) outcome;
            // For example, 2 ÷ 3 is computed as fifty 6s and shown as 0.666666666666667.
            BigDecimal shown = round(resultValue);
            String plain = format(shown);
            resultText = localize(plain);
            // The decimal exponent of the leading digit. For 123.45 (precision 5, scale 2) it is 5
            // − 2 − 1 = 2; for 0.001 (precision 1, scale 3) it is −3.
            int exponent = shown.signum() == 0 ? 0 : shown.precision() - shown.scale() - 1;
            // For 123.45 the callback gets a precision of 2 and a whole number of "123". For
            // 1.5E20, whose scale is −19, it gets a precision of 0 and "150000000000000000000".
            evaluation.callback.onEvaluationResult(0L, resultText.length(), Math.max(0, shown.scale()), exponent,
                    shown.setScale(0, RoundingMode.DOWN).toPlainString());
        } else {
            // Any outcome that is not a number is the string resource id of an error message.
            evaluation.callback.onEvaluationError(0L, (Integer) outcome);
        }
    }

    private final class Evaluation implements Runnable {
        /**
         * Copied on the main thread when the evaluation is built, so the worker never reads the
         * list that later keys keep editing. The angle mode is fixed the same way.
         */
        final List<Integer> tokens = new ArrayList<>(state.tokens);
        final boolean radians = radianMode;
        final EvaluatorCallback callback;
        final boolean explicit;
        final long timeoutMs;
        final long startNanos = System.nanoTime();
        Future<?> future;

        Evaluation(EvaluatorCallback callback, boolean explicit, long timeoutMs) {
            this.callback = callback;
            this.explicit = explicit;
            this.timeoutMs = timeoutMs;
        }

        @Override
        public void run() {
            Object outcome;
            try {
                // Parser errors come back as EvalError with a message id.
                outcome = new Parser(tokens, radians).evaluate();
            } catch (EvalError e) {
                outcome = e.messageId;
            } catch (ArithmeticException e) {
                // Raised, for example, by factorial beyond the long range through longValueExact,
                // or by an exponent that leaves BigDecimal's range.
                outcome = R.string.error_overflow;
            } catch (CancellationException e) {
                // Thrown by factorial when the thread is interrupted: a cancelled evaluation posts
                // nothing.
                return;
            }
            Object result = outcome;
            handler.post(() -> deliver(this, result));
        }

        /** Measured in real time, so that a host's fake clock cannot stop an evaluation early. */
        void checkTimeout() {
            // Stops if this evaluation is no longer current, or if the worker has finished, in
            // which case its outcome is already posted.
            if (running != this || future.isDone()) {
                return;
            }
            // Time left in milliseconds. For example, with a 5000 ms timeout and 4200 ms gone, the
            // check runs again in 800 ms.
            long left = timeoutMs - (System.nanoTime() - startNanos) / 1000000;
            if (left > 0) {
                handler.postDelayed(this::checkTimeout, left);
                return;
            }
            // The evaluation is dropped quietly: an instant preview just stops, and only an
            // explicit one asks the listener for the retry dialog.
            cancelEval(0L, true);
            if (explicit) {
                timedOut = this;
                if (listener != null) {
                    listener.showDialog(R.string.timeout_title, R.string.timeout_message, R.string.timeout_retry,
                            ACTION_DIALOG_TAG);
                }
            }
        }
    }

    // ---- results and history --------------------------------------------------------------------

    /** Adds the expression and its last result to the history, and keeps the result to continue from. */
    public void saveResult(long index, boolean addToHistory) {
        // Throws unless some result has been delivered since the last clear.
        if (resultValue == null) {
            throw new IllegalStateException("no result to save");
        }
        // The value that setHistoryPosition with the count itself continues from.
        savedResult = resultValue;
        if (addToHistory) {
            // Stores the formula text as the keys read now, in the current locale, together with
            // the localized result text.
            history.add(new HistoryItem(state.text(), resultText));
            // apply writes in the background; flushState and release write synchronously.
            storeHistory(false);
        }
    }

    /** Keeps the last result to continue from, without a history entry (a restored result). */
    public void saveResultQuiet() {
        if (resultValue != null) {
            savedResult = resultValue;
        }
    }

    public long getHistoryCount() {
        return history.size();
    }

    public HistoryItem getHistoryItem(int position) {
        return history.get(position);
    }

    /**
     * Moves to a history entry: the expression continues from that entry's result. The count itself is
     * the newest entry, the result just shown.
     */
    public void setHistoryPosition(long position) {
        // With position equal to the history size, the result just shown (savedResult) is used. A
        // smaller position reads that entry's result text back into a number.
        BigDecimal value = savedResult;
        if (position < history.size()) {
            value = parseResult(history.get((int) position).getResult());
        }
        // A result that cannot be read leaves the expression unchanged.
        if (value != null) {
            cancelEval(0L, true);
            state.tokens.clear();
            // The expression becomes the keys of the rounded value. For example, an entry of
            // 1.5E20 becomes 1.5 × 10^(20), with the cursor after it.
            state.tokens.addAll(resultKeys(format(round(value))));
            state.cursor = state.tokens.size();
            savedResult = null;
        }
    }

    public void clearHistory() {
        history.clear();
        storeHistory(false);
    }

    private BigDecimal parseResult(String text) {
        try {
            // The shown text goes back to plain digits, then to keys, and is evaluated like any
            // expression. Any failure gives null.
            return new Parser(resultKeys(delocalize(text)), radianMode).evaluate();
        } catch (EvalError | RuntimeException e) {
            return null;
        }
    }

    private void loadHistory() {
        try {
            // With nothing stored, "[]" yields an empty history.
            JSONArray array = new JSONArray(prefs.getString(KEY_HISTORY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // A missing field or a malformed entry throws, and only the entries read before it
                // are kept.
                history.add(new HistoryItem(entry.getString("formula"), entry.getString("result")));
            }
        } catch (JSONException e) {
            Log.e(TAG, "history unreadable: " + e.getMessage());
        }
    }

    private void storeHistory(boolean now) {
        JSONArray array = new JSONArray();
        try {
            for (HistoryItem item : history) {
                array.put(new JSONObject().put("formula", item.getFormula().toString()).put("result", item.getResult()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // commit writes synchronously for flushState and release; apply writes in the background.
        SharedPreferences.Editor editor = prefs.edit().putString(KEY_HISTORY, array.toString());
        if (now) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    // ---- state ----------------------------------------------------------------------------------

    /** Stops the work in flight before the activity's state is saved. */
    public void prepareSave(boolean cancel) {
        if (cancel) {
            cancelEval(0L, true);
        }
    }

    public void writeState(ObjectOutput out) throws IOException {
        // readState reads in exactly this order: count, key names, cursor, radian mode, saved
        // result.
        out.writeInt(state.tokens.size());
        for (int key : state.tokens) {
            // Keys are written by resource entry name, not by numeric id; readState resolves the
            // names back.
            out.writeUTF(context.getResources().getResourceEntryName(key));
        }
        out.writeInt(state.cursor);
        out.writeBoolean(radianMode);
        // An empty string stands for no saved result; otherwise the value's toString, which
        // BigDecimal's string constructor reads back.
        out.writeUTF(savedResult == null ? "" : savedResult.toString());
    }

    public void readState(ObjectInput in) throws IOException {
        state.tokens.clear();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // getIdentifier gives 0 for a name with no id in this package, and the whole read then
            // fails with IOException.
            int key = context.getResources().getIdentifier(in.readUTF(), "id", context.getPackageName());
            if (key == 0) {
                throw new IOException("unknown key");
            }
            state.tokens.add(key);
        }
        // The cursor never points past the restored keys.
        state.cursor = Math.min(in.readInt(), count);
        radianMode = in.readBoolean();
        String saved = in.readUTF();
        savedResult = saved.isEmpty() ? null : new BigDecimal(saved);
    }

    /** Writes the history to storage now. */
    public void flushState() {
        storeHistory(true);
    }

    public void release() {
        // Activities already destroyed no longer count as users; the WeakHashMap also drops
        // contexts that have been garbage collected.
        users.removeIf(user -> user instanceof Activity && ((Activity) user).isDestroyed());
        // Other activities still share this instance: it stays alive and only writes the history
        // now.
        if (!users.isEmpty()) {
            flushState();
            return;
        }
        // Releasing the shared instance lets the next create build a new one, which reads the
        // history just committed.
        if (instance == this) {
            instance = null;
        }
        cancelEval(0L, true);
        // Removes pending timeout checks, progress reports and undelivered outcomes.
        handler.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        flushState();
    }

    // ---- numbers as text ------------------------------------------------------------------------

    private static BigDecimal round(BigDecimal value) {
        if (value.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // Keeps at most 15 significant digits with half-up rounding, then drops trailing zeros:
        // 2.50 becomes 2.5, and 1200 becomes 1.2E+3 with scale −2.
        return value.round(new MathContext(DISPLAY_DIGITS, RoundingMode.HALF_UP)).stripTrailingZeros();
    }

    /** Plain digits with '-' and '.', or scientific notation "1.5E20" for very large or small values. */
    static String format(BigDecimal rounded) {
        if (rounded.signum() == 0) {
            return "0";
        }
        // The exponent of the leading digit decides the form. 1.5E20 has exponent 2 − (−19) − 1 =
        // 20 and prints as "1.5E20". 0.00123 has exponent −3 and prints as "0.00123". 1E-10 has
        // exponent −10 and prints as "1E-10".
        int exponent = rounded.precision() - rounded.scale() - 1;
        if (exponent >= DISPLAY_DIGITS || exponent < -9) {
            return rounded.movePointLeft(exponent).toPlainString() + "E" + exponent;
        }
        return rounded.toPlainString();
    }

    /** The locale's separators, digit groups, and the minus sign of the keypad. */
    private static String localize(String plain) {
        // Only a plain number goes through localizeNumberString; a scientific mantissa only has
        // its point replaced. Every '-' then becomes U+2212, so "-1E-10" shows as "−1E−10".
        int e = plain.indexOf('E');
        String mantissa = e < 0 ? plain : plain.substring(0, e);
        String shown = e < 0 ? CalculatorUtils.localizeNumberString(mantissa, false)
                : mantissa.replace(".", CalculatorUtils.getDecimalSeparatorString());
        if (e >= 0) {
            shown += plain.substring(e);
        }
        return shown.replace('-', '\u2212');
    }

    private static String delocalize(String shown) {
        // The reverse of localize: the separator key's character becomes '.', and the minus key's
        // character becomes '-'. Digits and 'E' are kept, and any other character is dropped.
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < shown.length(); i++) {
            char c = shown.charAt(i);
            int key = KeyUtils.keyIdForChar(c);
            if (key == R.id.dec_point) {
                plain.append('.');
            } else if (key == R.id.op_sub) {
                plain.append('-');
            } else if (KeyUtils.digitValue(key) != 10 || c == 'E') {
                plain.append(c);
            }
        }
        return plain.toString();
    }

    /** The keys that type a plain result back; its exponent becomes ×10^(…). */
    private static List<Integer> resultKeys(String plain) {
        // For example, "1.5E20" becomes 1 . 5 × 10^ 2 0 ), and "1E-10" becomes 1 × 10^ − 1 0 ).
        List<Integer> keys = new ArrayList<>();
        boolean exponent = false;
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            if (c == 'E') {
                keys.add(R.id.op_mul);
                keys.add(R.id.fun_10pow);
                exponent = true;
            } else if (c == '-') {
                keys.add(R.id.op_sub);
            } else if (c == '.') {
                keys.add(R.id.dec_point);
            } else {
                keys.add(KeyUtils.digitKey(c - '0'));
            }
        }
        if (exponent) {
            // Closes the bracket that the power-of-ten function key opens in the parser.
            keys.add(R.id.rparen);
        }
        return keys;
    }

    // ---- the expression -------------------------------------------------------------------------

    private String keyText(int key) {
        // The separator's text is read each time and never cached.
        if (key == R.id.dec_point) {
            return CalculatorUtils.getDecimalSeparatorString();
        }
        // A change of the default locale empties the cache, so key texts follow the language.
        if (!Locale.getDefault().equals(keyTextsLocale)) {
            keyTexts.clear();
            keyTextsLocale = Locale.getDefault();
        }
        String text = keyTexts.get(key);
        if (text == null) {
            text = KeyUtils.getKeyText(context, key);
            keyTexts.put(key, text);
        }
        return text;
    }

    private static boolean isFunction(int key) {
        // Each of these keys opens a bracket in the parser, which reads an argument up to ")" or
        // the end of the keys.
        return key == R.id.fun_sin || key == R.id.fun_cos || key == R.id.fun_tan || key == R.id.fun_arcsin
                || key == R.id.fun_arccos || key == R.id.fun_arctan || key == R.id.fun_ln || key == R.id.fun_log
                || key == R.id.fun_exp || key == R.id.fun_10pow;
    }

    private static boolean isBinary(int key) {
        return key == R.id.op_add || key == R.id.op_sub || key == R.id.op_mul || key == R.id.op_div
                || key == R.id.op_pow;
    }

    /** A key after which a value is complete: a number, a constant, ")" or a postfix operator. */
    private static boolean endsOperand(int key) {
        // Used to decide where a sign is a subtraction, and where a × must be inserted between two
        // values.
        return KeyUtils.isDigitKey(key) || key == R.id.const_pi || key == R.id.const_e || key == R.id.rparen
                || key == R.id.op_pct || key == R.id.op_fact || key == R.id.op_sqr;
    }

    /** The keys of expression 0 and the cursor, a key index. */
    public class ExprState {
        /**
         * tokens holds key ids; cursor is a key index from 0 to tokens.size(), not a text
         * position.
         */
        final ArrayList<Integer> tokens = new ArrayList<>();
        int cursor;

        private int previous() {
            // 0 stands for no key at the start; it matches none of the key checks.
            return cursor > 0 ? tokens.get(cursor - 1) : 0;
        }

        private void add(int key) {
            // Inserts at the cursor and moves the cursor past the new key.
            tokens.add(cursor++, key);
        }

        void insert(int key) {
            int previous = previous();
            // A second separator in the same number is ignored. A separator that starts a number
            // gets a 0 first, so typing it after "×" gives "×0.".
            if (key == R.id.dec_point) {
                int from = cursor;
                // Walks back to the start of the number around the cursor; isDigitKey counts the
                // separator as part of a number.
                while (from > 0 && KeyUtils.isDigitKey(tokens.get(from - 1))) {
                    from--;
                }
                for (int i = from; i < tokens.size() && KeyUtils.isDigitKey(tokens.get(i)); i++) {
                    if (tokens.get(i) == R.id.dec_point) {
                        return;
                    }
                }
                if (!KeyUtils.isDigitKey(previous)) {
                    add(R.id.digit_0);
                }
            } else if (isBinary(key) && key != R.id.op_sub) {
                if (previous == 0 || previous == R.id.lparen || isFunction(previous)) {
                    return;
                }
                if (isBinary(previous)) {
                    // A minus that is itself a sign is kept and the new operator is ignored: "5×−"
                    // then "+" stays "5×−".
                    if (previous == R.id.op_sub && !endsOperand(cursor > 1 ? tokens.get(cursor - 2) : 0)) {
                        return;
                    }
                    tokens.remove(--cursor);
                }
            } else if (key == R.id.op_sub && (previous == R.id.op_add || previous == R.id.op_sub)) {
                tokens.remove(--cursor);
            } else if (key == R.id.fun_10pow && endsOperand(previous)) {
                add(R.id.op_mul);
            }
            add(key);
        }

        void deleteBeforeCursor() {
            // At the start of the keys there is nothing before the cursor to delete.
            if (cursor > 0) {
                tokens.remove(--cursor);
            }
        }

        int textLength() {
            return textPosition(tokens.size());
        }

        int textPosition(int tokenIndex) {
            // Sums the text lengths of the keys before tokenIndex. Each lookup goes through
            // keyText, so it stays cheap for long formulas.
            int position = 0;
            for (int i = 0; i < tokenIndex; i++) {
                position += keyText(tokens.get(i)).length();
            }
            return position;
        }

        /** The key index at a text position; a position inside a key's text goes past that key. */
        int tokenIndexAt(int position) {
            // Returns the first key whose text starts at or after position. With key texts of
            // lengths 1, 4 and 1, position 3 falls inside the second key, so the result is 2, the
            // index after it.
            int end = 0;
            for (int i = 0; i < tokens.size(); i++) {
                if (end >= position) {
                    return i;
                }
                end += keyText(tokens.get(i)).length();
            }
            return tokens.size();
        }

        String text() {
            StringBuilder text = new StringBuilder();
            for (int key : tokens) {
                text.append(keyText(key));
            }
            return text.toString();
        }

        /** A number typed next starts a new factor when the cursor follows a complete value. */
        public void prepareNumberInput() {
            // Moves the cursor to the end. After ")", a constant or a postfix operator, a × is
            // added, so "(2+3)" becomes "(2+3)×". After digits nothing is added, so the number
            // goes on.
            cursor = tokens.size();
            int previous = previous();
            if (endsOperand(previous) && !KeyUtils.isDigitKey(previous)) {
                add(R.id.op_mul);
            }
        }

        /** The minus typed next starts a negative factor rather than a subtraction. */
        public void beginNegative() {
            // Unlike prepareNumberInput, this also adds × after a number: "5" becomes "5×", so the
            // minus is a sign.
            cursor = tokens.size();
            if (endsOperand(previous())) {
                add(R.id.op_mul);
            }
        }

        public boolean isClear() {
            return tokens.isEmpty();
        }

        /** Anything but a plain number. */
        public boolean hasOperators() {
            // isDigitKey covers the separator, so "1.5" has no operators.
            for (int key : tokens) {
                if (!KeyUtils.isDigitKey(key)) {
                    return true;
                }
            }
            return false;
        }

        public boolean dependsOnAngleMode() {
            // Inverse functions count too, since their results are converted by fromRadians.
            for (int key : tokens) {
                if (key == R.id.fun_sin || key == R.id.fun_cos || key == R.id.fun_tan || key == R.id.fun_arcsin
                        || key == R.id.fun_arccos || key == R.id.fun_arctan) {
                    return true;
                }
            }
            return false;
        }

        /** The formula text and one span per key; a key's text is never split by the caret. */
        public Pair<SpannableStringBuilder, ArrayList<TokenSpan>> getFormulaDisplay(Context context) {
            SpannableStringBuilder text = new SpannableStringBuilder();
            ArrayList<TokenSpan> spans = new ArrayList<>();
            // One span per key, in key order, so the span lengths add up to the text's length.
            for (int key : tokens) {
                String keyText = keyText(key);
                text.append(keyText);
                spans.add(new TokenSpan(false, keyText.length()));
            }
            return new Pair<>(text, spans);
        }
    }

    // ---- evaluation of the keys -----------------------------------------------------------------

    private static final class EvalError extends Exception {
        final int messageId;

        EvalError(int messageId) {
            // No message, cause, suppression or stack trace: only messageId is ever read.
            super(null, null, false, false);
            this.messageId = messageId;
        }
    }

    /**
     * Recursive descent over the keys. Precedence from low to high: + −; × ÷ and juxtaposition; sign
     * and √; ^ (right to left); postfix ! % ²; numbers, constants, brackets and functions. Brackets
     * left open at the end are closed.
     */
    private static final class Parser {
        private final List<Integer> keys;
        private final boolean radians;
        /**
         * position is the index of the next unread key.
         */
        private int position;
        /**
         * Set once π, e, √, a function or a non-integer power has been used. Only then is a result
         * below TINY taken as 0.
         */
        private boolean inexact;

        Parser(List<Integer> keys, boolean radians) {
            this.keys = keys;
            this.radians = radians;
        }

        BigDecimal evaluate() throws EvalError {
            // An empty expression is an error, not 0.
            if (keys.isEmpty()) {
                throw new EvalError(R.string.error);
            }
            BigDecimal value = sum();
            // A key left after a complete sum is an error. For example, in "2)" the ")" is left
            // over at position 1.
            if (position != keys.size()) {
                throw new EvalError(R.string.error);
            }
            // For example, sin(π) in radians gives a value near 1E-50, which is shown as 0.
            return inexact && value.abs().compareTo(TINY) < 0 ? BigDecimal.ZERO : value;
        }

        private int peek() {
            // 0 past the end matches no key, so each loop and branch stops there.
            return position < keys.size() ? keys.get(position) : 0;
        }

        private BigDecimal sum() throws EvalError {
            BigDecimal value = product();
            // Left to right: 8 − 3 − 2 is (8 − 3) − 2 = 3.
            while (peek() == R.id.op_add || peek() == R.id.op_sub) {
                boolean add = keys.get(position++) == R.id.op_add;
                BigDecimal operand = product();
                value = add ? value.add(operand, MC) : value.subtract(operand, MC);
            }
            return value;
        }

        /**
         * A key that can begin a value right after another value, which then multiplies it: "2π"
         * and "2(3+4)" are products. A minus cannot begin one, so "2−3" stays a subtraction.
         */
        private boolean startsOperand(int key) {
            return KeyUtils.isDigitKey(key) || key == R.id.const_pi || key == R.id.const_e || key == R.id.lparen
                    || isFunction(key) || key == R.id.op_sqrt;
        }

        private BigDecimal product() throws EvalError {
            BigDecimal value = signed();
            while (true) {
                int key = peek();
                if (key == R.id.op_mul) {
                    position++;
                    value = value.multiply(signed(), MC);
                } else if (key == R.id.op_div) {
                    position++;
                    BigDecimal divisor = signed();
                    // Division by zero is reported as its own error rather than letting BigDecimal
                    // throw.
                    if (divisor.signum() == 0) {
                        throw new EvalError(R.string.error_zero);
                    }
                    value = value.divide(divisor, MC);
                } else if (startsOperand(key)) {
                    // A juxtaposed factor is read from the root level, without a sign of its own.
                    value = value.multiply(rooted(), MC);
                } else {
                    return value;
                }
            }
        }

        private BigDecimal signed() throws EvalError {
            // Signs nest and apply to everything of higher precedence: "−−3" is 3, and "−2^2" is
            // −(2^2) = −4.
            if (peek() == R.id.op_sub) {
                position++;
                return signed().negate();
            }
            if (peek() == R.id.op_add) {
                position++;
                return signed();
            }
            return rooted();
        }

        private BigDecimal rooted() throws EvalError {
            if (peek() == R.id.op_sqrt) {
                position++;
                // The root covers a signed power: "√9×2" is 3 × 2 = 6, and "√2^2" is √4 = 2. A
                // negative operand, as in "√−4", is an error.
                BigDecimal value = signed();
                if (value.signum() < 0) {
                    throw new EvalError(R.string.error_nan);
                }
                inexact = true;
                return BigDecimalMath.sqrt(value, MC);
            }
            return power();
        }

        private BigDecimal power() throws EvalError {
            BigDecimal base = postfix();
            // The exponent is read by signed, which can reach power again, so exponents group to
            // the right and may be negative: 2^3^2 is 2^9 = 512, and 2^−1 is 0.5.
            if (peek() == R.id.op_pow) {
                position++;
                return pow(base, signed());
            }
            return base;
        }

        private BigDecimal postfix() throws EvalError {
            BigDecimal value = primary();
            while (true) {
                int key = peek();
                // Postfix keys chain left to right on the value so far: "3²!" is 9! = 362880, and
                // "50%" is 0.5.
                if (key == R.id.op_fact) {
                    value = factorial(value);
                } else if (key == R.id.op_pct) {
                    value = value.divide(HUNDRED, MC);
                } else if (key == R.id.op_sqr) {
                    value = value.multiply(value, MC);
                } else {
                    return value;
                }
                // The key is consumed only after its operation has run.
                position++;
            }
        }

        private BigDecimal primary() throws EvalError {
            int key = peek();
            if (KeyUtils.isDigitKey(key)) {
                return number();
            }
            // The key is consumed before it is checked, so any other key here, such as ")" right
            // after an operator, ends in the error below.
            position++;
            if (key == R.id.const_pi) {
                inexact = true;
                return BigDecimalMath.pi(MC);
            }
            if (key == R.id.const_e) {
                inexact = true;
                return BigDecimalMath.e(MC);
            }
            if (key == R.id.lparen || isFunction(key)) {
                // The argument is a full sum. A bracket still open at the end is accepted, so
                // "(2+3" is 5 and "sin(30" reads as sin(30).
                BigDecimal argument = sum();
                if (peek() == R.id.rparen) {
                    position++;
                } else if (position != keys.size()) {
                    throw new EvalError(R.string.error);
                }
                return key == R.id.lparen ? argument : function(key, argument);
            }
            throw new EvalError(R.string.error);
        }

        private BigDecimal number() throws EvalError {
            StringBuilder digits = new StringBuilder();
            while (KeyUtils.isDigitKey(peek())) {
                int key = keys.get(position++);
                // Digit and separator keys are collected into text that BigDecimal parses; "5." is
                // read as 5.
                digits.append(key == R.id.dec_point ? "." : String.valueOf(KeyUtils.digitValue(key)));
            }
            try {
                return new BigDecimal(digits.toString());
            } catch (NumberFormatException e) {
                // A run such as "1.2.3" is not a number.
                throw new EvalError(R.string.error);
            }
        }

        private BigDecimal function(int key, BigDecimal x) throws EvalError {
            // Set for every function, including exact cases such as 10^2; it only affects results
            // below TINY.
            inexact = true;
            if (key == R.id.fun_sin || key == R.id.fun_cos || key == R.id.fun_tan) {
                return trig(key, x);
            }
            if (key == R.id.fun_arcsin || key == R.id.fun_arccos) {
                // arcsin and arccos are defined only from −1 to 1.
                if (x.abs().compareTo(BigDecimal.ONE) > 0) {
                    throw new EvalError(R.string.error_nan);
                }
                return fromRadians(key == R.id.fun_arcsin ? BigDecimalMath.asin(x, MC) : BigDecimalMath.acos(x, MC));
            }
            if (key == R.id.fun_arctan) {
                return fromRadians(BigDecimalMath.atan(x, MC));
            }
            if (key == R.id.fun_ln || key == R.id.fun_log) {
                // Logarithms need a positive argument.
                if (x.signum() <= 0) {
                    throw new EvalError(R.string.error_nan);
                }
                return key == R.id.fun_ln ? BigDecimalMath.log(x, MC) : BigDecimalMath.log10(x, MC);
            }
            if (key == R.id.fun_exp) {
                return BigDecimalMath.exp(x, MC);
            }
            // The only key left is the power-of-ten function. An integer exponent is exact:
            // 10^(−3) is 0.001.
            return pow(BigDecimal.TEN, x);
        }

        /** In degrees, multiples of 90° are exact: sin 180° is 0 and tan 90° has no value. */
        private BigDecimal trig(int key, BigDecimal x) throws EvalError {
            if (!radians) {
                // The angle is reduced to [0, 360): −90 becomes 270, and 450 becomes 90.
                BigDecimal turn = x.remainder(BigDecimal.valueOf(360));
                if (turn.signum() < 0) {
                    turn = turn.add(BigDecimal.valueOf(360));
                }
                // An exact multiple of 90° picks a quarter from 0 to 3. For example, 270 gives
                // quarter 3, so sin is −1 and tan is an error. tan at 0° or 180° gives 0.
                BigDecimal[] quarters = turn.divideAndRemainder(BigDecimal.valueOf(90));
                if (quarters[1].signum() == 0) {
                    int quarter = quarters[0].intValue();
                    int[] sin = {0, 1, 0, -1};
                    int[] cos = {1, 0, -1, 0};
                    if (key == R.id.fun_tan && cos[quarter] == 0) {
                        throw new EvalError(R.string.error_nan);
                    }
                    int value = key == R.id.fun_sin ? sin[quarter] : key == R.id.fun_cos ? cos[quarter] : 0;
                    return BigDecimal.valueOf(value);
                }
                // Other angles are converted from the reduced value, so 390° is computed as 30°.
                x = turn.multiply(BigDecimalMath.pi(MC), MC).divide(BigDecimal.valueOf(180), MC);
            }
            if (key == R.id.fun_sin) {
                return BigDecimalMath.sin(x, MC);
            }
            BigDecimal cos = BigDecimalMath.cos(x, MC);
            if (key == R.id.fun_cos) {
                return cos;
            }
            // In radians, a cosine below TINY counts as zero, so tan near π/2 is an error.
            if (cos.abs().compareTo(TINY) < 0) {
                throw new EvalError(R.string.error_nan);
            }
            return BigDecimalMath.sin(x, MC).divide(cos, MC);
        }

        private BigDecimal fromRadians(BigDecimal angle) {
            // In degrees, the radian result is scaled by 180/π: arcsin 1 comes out as 90 after
            // display rounding.
            return radians ? angle : angle.multiply(BigDecimal.valueOf(180), MC).divide(BigDecimalMath.pi(MC), MC);
        }

        private BigDecimal pow(BigDecimal base, BigDecimal exponent) throws EvalError {
            // An integer exponent has no digits after the point once trailing zeros are stripped,
            // so 2.0 counts as 2. Zero is checked directly.
            boolean integer = exponent.signum() == 0 || exponent.stripTrailingZeros().scale() <= 0;
            if (base.signum() == 0) {
                // 0 to a negative power is reported as division by zero. 0^0 is 1, and 0 to any
                // positive power is 0.
                if (exponent.signum() < 0) {
                    throw new EvalError(R.string.error_zero);
                }
                return exponent.signum() == 0 ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            // This range is what BigDecimal.pow(int, MathContext) accepts. Inside it, the power is
            // computed by repeated multiplication, and a negative exponent divides: 2^−2 is 0.25.
            if (integer && exponent.abs().compareTo(BigDecimal.valueOf(999999999)) <= 0) {
                return base.pow(exponent.intValueExact(), MC);
            }
            // A negative base with a non-integer exponent, such as (−8)^0.5, has no real value
            // here.
            if (base.signum() < 0) {
                throw new EvalError(R.string.error_nan);
            }
            inexact = true;
            return BigDecimalMath.pow(base, exponent, MC);
        }

        private BigDecimal factorial(BigDecimal n) throws EvalError {
            // Only non-negative integers have a factorial here; 3.5! and (−1)! are errors.
            if (n.signum() < 0 || n.stripTrailingZeros().scale() > 0) {
                throw new EvalError(R.string.error_nan);
            }
            BigDecimal result = BigDecimal.ONE;
            // A count beyond the range of long throws ArithmeticException, which the evaluation
            // reports as overflow.
            long count = n.longValueExact();
            for (long i = 2; i <= count; i++) {
                // Every 1024 steps, checks whether cancelEval interrupted the thread.
                // Thread.interrupted also clears the flag, and the CancellationException ends the
                // run without posting an outcome.
                if ((i & 1023) == 0 && Thread.interrupted()) {
                    throw new CancellationException();
                }
                result = result.multiply(BigDecimal.valueOf(i), MC);
            }
            return result;
        }
    }
}
