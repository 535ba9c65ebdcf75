/*
 * Runs the main calculator screen. It picks a keypad layout from a screen mode worked out from the
 * configuration's dp size, turns button clicks, hardware keys and pasted text into key ids for an
 * Evaluator, and shows the formula and result views. Text that cannot yet be mapped to keys stays
 * in unprocessedChars and is shown after the evaluator's formula; evaluation waits until that text
 * is gone. A CalculatorState value drives setState, which sets focus, colours and visibility, and
 * showResult, which animates the result. Static fields carry the last expression and state across
 * instances so onStart can retype them. The history panel is inflated from a ViewStub the first
 * time updateHistoryState runs.
 */
package com.transsion.calculator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.Property;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.transsion.calculator.converter.UnitConverterActivity;
import com.transsion.calculator.currency.CurrencyActivity;
import com.transsion.calculator.utils.AnimationConstants;
import com.transsion.calculator.utils.ClickDebouncer;
import com.transsion.calculator.utils.PrivacyUtils;
import com.transsion.calculator.utils.SoundPoolUtils;
import com.transsion.calculator.utils.StartingSurfaceUtil;
import com.transsion.calculator.utils.ThemeUtils;
import com.transsion.hubsdk.api.os.TranVibratorManager;
import com.transsion.hubsdk.common.exception.TranThubIncompatibleException;
import com.transsion.privacy.MarkPointUtil;
import com.transsion.widgetslib.dialog.PromptDialog;
import com.transsion.widgetslib.widget.PopupTipHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

import overscroll.OverScrollHelper;

import device.DeviceUtils;

import toast.ToastUtils;

public class Calculator extends BaseActivity
        implements CalculatorFormula.TextSizeChangeListener, View.OnLongClickListener, Evaluator.EvaluatorCallback, View.OnClickListener, View.OnTouchListener {

    /**
     * Gates the verbose caret-scrolling log in the pre-draw listener and the selector-shift log in
     * adjustAfterSelector.
     */
    public static boolean debugLogging = true;

    /**
     * While true, onSaveInstanceState returns before saving anything, and onRestart and onStart
     * skip retyping the saved expression.
     */
    protected static boolean inKeyguardMode;
    /**
     * Holds the text of the result view (in RESULT) or the formula view, captured in
     * onSaveInstanceState. restoreSavedExpression retypes it as pasted text, and
     * releaseEvaluatorIfEmpty releases the evaluator only while it is empty.
     */
    private static String lastExpression = "";
    /**
     * Holds the state at the last save. setState turns a stored RESULT into INPUT when the display
     * moves back to input, so onStart and the landscape switch in onConfigurationChanged retype
     * the expression only once.
     */
    private static CalculatorState lastState;
    /**
     * When true, setupSciCalTrack skips one tracking call and then clears the flag.
     */
    private static boolean sciTrackSet;
    /**
     * Static, so it is shared by every instance. Click, back and keyguard handlers flip it, and
     * updateHistoryState reads it to show or hide the panel.
     */
    protected static boolean historyVisible;

    /**
     * Re-enables the vertical orientation button after the 500 ms hold, except inside the window
     * isThunderbackWindow reports.
     */
    private final Runnable enableOriVertRunnable = new Runnable() {
        @Override
        public void run() {
            if (CalculatorUtils.isThunderbackWindow(getApplicationContext())) {
                return;
            }
            oriVertButton.setEnabled(true);
            oriVertButton.setTouchable(true);
        }
    };
    /**
     * Wraps the text colour as an animatable property so that ObjectAnimator.ofArgb in showResult
     * can fade the result into the formula's colour.
     */
    private final Property<TextView, Integer> textColorProperty
            = new Property<TextView, Integer>(Integer.class, "textColor") {

        @Override
        public Integer get(TextView textView) {
            return textView.getCurrentTextColor();
        }

        @Override
        public void set(TextView textView, Integer object) {
            textView.setTextColor(object);
        }
    };
    /**
     * One-shot listener that the text watcher adds after each edit. It scrolls the formula
     * container so the caret stays in view when the formula is wider than its container.
     */
    private final ViewTreeObserver.OnPreDrawListener preDrawListener =
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // When the text fits inside the container there is nothing to scroll, so only
                    // the self-removal below runs.
                    if (formulaView.getWidth() > formulaScroll.getWidth()) {
                        Editable formulaText = formulaView.getText();
                        int selectionStart = formulaView.getSelectionStart();
                        if (!cursorEnabled) {
                            // With the cursor disabled, input always goes at the end, so the view
                            // just scrolls to the right edge.
                            formulaScroll.scrollTo(formulaView.getRight(), 0);
                        } else {
                            // The caret's x position is the measured width of the text before the
                            // selection plus the left padding. For example, 20 px padding and 300
                            // px of text give 320.
                            int selectorPosition = (int) (formulaView.getPaint().measureText(formulaText, 0, selectionStart)
                                    + formulaView.getPaddingLeft());
                            int scrollX = formulaScroll.getScrollX();
                            int with = formulaScroll.getWidth();
                            if (debugLogging) {
                                Log.d("Calculator", "onPreDraw: selectorPosition=" + selectorPosition + ", scrollX=" + scrollX + ", with=" + with
                                        + ", mFormulaText.getWidth= " + formulaView.getWidth());
                            }
                            // Pins the formula view's layout width to the container width on each
                            // pass.
                            ViewGroup.LayoutParams layoutParams = formulaView.getLayoutParams();
                            layoutParams.width = with;
                            formulaView.setLayoutParams(layoutParams);
                            // When the caret is past the right edge, scroll so that it sits one
                            // cursor gap plus the scaled end padding inside that edge. For
                            // example, with=1000, scrollX=0 and caret 1200 give a scroll of
                            // cursorSpaceWidth + 200 + padding × densityScale.
                            if (selectorPosition > (with + scrollX)) {
                                formulaScroll.scrollTo(
                                        (int) (cursorSpaceWidth + selectorPosition - with + formulaView.getPaddingEnd() * DimensionUtils.densityScale),
                                        0);
                            } else if (selectorPosition < scrollX) {
                                // When the caret is left of the visible part, scroll so the
                                // character just before it is visible too. At index 0 the start
                                // padding is used instead of a character width.
                                int tokenLength;
                                if (selectionStart == 0) {
                                    tokenLength = formulaView.getPaddingStart();
                                } else {
                                    tokenLength = (int) (formulaView.getPaint().measureText(formulaText, selectionStart - 1, selectionStart));
                                }
                                formulaScroll.scrollTo(selectorPosition - tokenLength, 0);
                            }
                        }

                    }
                    // The listener removes itself so it runs once per text change. Returning false
                    // cancels this frame's draw so the next frame is drawn with the new scroll.
                    ViewTreeObserver obs = formulaScroll.getViewTreeObserver();
                    if (obs.isAlive()) {
                        obs.removeOnPreDrawListener(this);
                    }
                    return false;
                }
            };
    /**
     * Receives evaluator callbacks. onCleared empties the formula view, and showDialog shows the
     * evaluator's messages in a PromptDialog.
     */
    private final Evaluator.EvaluatorListener evaluatorListener = new Evaluator.EvaluatorListener() {
        @Override
        public void onCleared() {
            formulaView.clearFormula();
        }

        @Override
        @SuppressLint("ResourceType")
        public void showDialog(int title, int message, int positiveButton, String tag) {
            // Only a dialog tagged ACTION_DIALOG_TAG that has a positive button id above 0 gets a
            // title and an action button that calls back into the evaluator. Every other case
            // shows just the message and a dismiss button.
            boolean isActionDialog = Evaluator.ACTION_DIALOG_TAG.equals(tag);
            // Any exception while building or showing the dialog is printed and the dialog is
            // skipped. infoDialog keeps its previous value.
            try {
                if (isActionDialog) {
                    if (positiveButton > 0) {
                        infoDialog = new PromptDialog.Builder(Calculator.this).setTitle(title).setMessage(message)
                                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        evaluator.performDialogAction();
                                    }
                                }).setNegativeButton(R.string.dismiss, null).show();
                    } else {
                        infoDialog = new PromptDialog.Builder(Calculator.this).setMessage(message)
                                .setNegativeButton(R.string.dismiss, null).show();
                    }
                } else {
                    infoDialog = new PromptDialog.Builder(Calculator.this).setMessage(message)
                            .setNegativeButton(R.string.dismiss, null).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Empty implementation passed to the formula view as its memory-operations listener.
     */
    private final CalculatorCallback displayMemoryListener = new CalculatorCallback() {};
    /**
     * Handles paste requests from the formula view's context menu. It returns false only when the
     * clip has no first item.
     */
    private final CalculatorFormula.OnContextMenuClickListener contextMenuListener =
            new CalculatorFormula.OnContextMenuClickListener() {
                @Override
                public boolean onPaste(ClipData clip, String mode) {
                    ClipData.Item item;
                    if (clip.getItemCount() == 0) {
                        item = null;
                    } else {
                        item = clip.getItemAt(0);
                    }
                    if (item == null) {
                        return false;
                    }
                    // A paste from the action mode is inserted at the caret through the background
                    // paste path. Any other mode replaces the whole input with the clip's digits
                    // and operators.
                    if ("PASTE_ACTION_MODE".equals(mode)) {
                        pasteFromActionMode(item);
                        return true;
                    }
                    clearInput();
                    String moreChars = CalculatorUtils.stripNonNumeric(item.coerceToText(Calculator.this).toString());
                    Log.d("Calculator", "onPaste morechars length " + moreChars.length() + " morechars " + moreChars);
                    // The stripped text is capped at 3000 characters, the same limit addKey
                    // enforces. A 4500-character clip keeps its first 3000.
                    String limitedChars = moreChars.length() > 3000 ? moreChars.substring(0, 3000) : moreChars;
                    appendChars(limitedChars, true);
                    return true;
                }
            };
    /**
     * After each edit, arranges one run of the caret-scrolling pre-draw listener.
     */
    private final TextWatcher formulaTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            // Skipped under the monkey test tool.
            if (isMonkeyTest()) {
                return;
            }
            ViewTreeObserver obs = formulaScroll.getViewTreeObserver();
            if (obs.isAlive()) {
                // Removing before adding keeps at most one copy of the listener registered,
                // however many edits come before the next frame.
                obs.removeOnPreDrawListener(preDrawListener);
                obs.addOnPreDrawListener(preDrawListener);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
    };
    /**
     * Because the listener returns true for every drag event, the formula view's own onDragEvent
     * handling, such as dropping text into it, is not run.
     */
    private final View.OnDragListener dragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View view, DragEvent event) {
            return true;
        }
    };
    /**
     * Current display state. setState is the only method that changes it, apart from restore paths
     * that assign it directly.
     */
    private CalculatorState currentState;
    private ArrayList<HistoryItem> historyItems = new ArrayList<>();
    private Evaluator evaluator;
    private View mainSet;
    private View padNumericSet;
    private CalculatorFormula formulaView;
    private CalculatorResult resultView;
    private TextView modeText;
    private RecyclerView historyRecycler;
    private CalculatorScrollView formulaScroll;
    private View padNumeric;
    private View padAdvanced;
    private ImageView thunderButton;
    private ImageView currencyButton;
    private FoldImageButton overflowDelButton;
    private View currencyGuideView;
    private TextView currencyGuideText;
    private ImageView historyButton;
    private ImageView unitConvertButton;
    private PopupWindow unitPopup;
    private FoldImageButton oriVertButton;
    private FoldImageButton oriHoriButton;
    private TextView digit00Button;
    private TextView fullParenButton;
    private TextView lparenButton;
    private TextView rparenButton;
    private ImageView historyClearButton;
    private boolean keyguardHistory = false;
    private boolean keyguardScientific = false;
    /**
     * Set by onRestart, or by a language change found while restoring. It makes the next onStart
     * skip retyping the saved expression once.
     */
    private boolean enterOnStart;
    /**
     * Position in the evaluator's expression where the next key is inserted or deleted. It is
     * refreshed from the formula view's selection or from the evaluator's cursor before each use.
     */
    private int selectorIndex;
    private boolean firstCreate = true;
    private TextView toggleInvButton;
    private TextView toggleModeButton;
    private View[] invertibleViews;
    private View[] inverseOnlyViews;

    private FoldImageButton delButton;
    private FoldImageButton clrButton;
    private View eqButton;
    private View historyButtonView;
    private View historyView;
    private ViewStub historyStub;

    /**
     * Ids of the keypad views that setTouchListeners registers with this activity's onTouch.
     */
    private List<Integer> numberButtonIds;
    /**
     * Out-parameter filled by evaluator.addKeyAt and deleteAt with how far the selector must
     * shift. adjustAfterSelector applies the value to the formula view and resets it to 0.
     */
    private IntBox opMoved = new IntBox(0);

    // Screen mode chosen by computeScreenMode: 0 portrait phone, 1 landscape phone,
    // 2 and 3 large-screen portrait and landscape, 4 and 5 small-window layouts.
    protected int screenMode;
    private PromptDialog promptDialog = null;
    private PromptDialog infoDialog = null;
    /**
     * True when the layout's result view starts INVISIBLE. setState then shows the formula or the
     * result depending on the state, and showResult moves the formula further up.
     */
    private boolean resultHidden;
    private Handler uiHandler;
    /**
     * The running result animation, if any. onUserInteraction ends it early and
     * onSaveInstanceState cancels it.
     */
    private Animator currentAnimator;
    /**
     * In landscape, when the numeric grid is visible and its first child is wider than a third of
     * the screen, it re-toggles the landscape pads to force a new layout pass. onDestroy removes
     * it from uiHandler.
     */
    private Runnable scrollFixRunnable = new Runnable() {
        @Override
        public void run() {
            if (padNumeric != null && padNumeric instanceof GridLayout) {
                try {
                    if (padNumeric.getVisibility() == View.VISIBLE
                            && ((GridLayout) padNumeric).getChildCount() > 0
                            && ((GridLayout) padNumeric).getChildAt(0).getWidth() > DimensionUtils.getScreenWidth() / 3) {
                        showLandscapeViews();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private Handler postHandler = new Handler(Looper.getMainLooper());
    private Handler delayHandler;
    private HandlerThread handlerThread;
    private Configuration configuration;
    private int orientation;
    /**
     * Set when the landscape layout's portrait button is pressed. The next configuration change
     * consumes it to reset the toolbar views before recreating.
     */
    private boolean orientationOverride;
    private String language;
    /**
     * Previous and current densityDpi. onConfigurationChanged recreates the activity when they
     * differ.
     */
    private int lastDensity = 0;
    private int curDensity = 0;
    private boolean languageChanged;
    private int nightMode = 0;

    /**
     * Time of the last accepted onClick, used for its 500 ms debounce.
     */
    private long lastClickTime;

    private float density;

    /**
     * Digit and decimal-point keys whose text size is changed for the small-window layouts.
     */
    private List<Integer> squareNumberIds = Arrays.asList(R.id.digit_7, R.id.digit_8, R.id.digit_9,
            R.id.digit_4, R.id.digit_5, R.id.digit_6,
            R.id.digit_1, R.id.digit_2, R.id.digit_3,
            R.id.digit_0, R.id.dec_point);

    private View lastClickedView;

    private HistoryAdapter historyAdapter;

    /**
     * Extra gap left right of the caret when scrolling. It is the dimension value plus 1 px, set
     * in onCreate.
     */
    private int cursorSpaceWidth;

    /**
     * Tail of typed or pasted text that could not be converted to keys. redisplayFormula shows it
     * after the evaluator's formula. While it is non-empty, refreshDisplay skips instant
     * evaluation and onEquals reports an error. It is null or empty when nothing is pending.
     */
    private String unprocessedChars = null;
    /**
     * Chooses between inserting keys at the caret (addKeyAt, deleteAt) and appending or deleting
     * at the end of the expression (addKey, deleteKey).
     */
    private boolean cursorEnabled = true;

    private BaseActivity.NetworkChangeReceiver connectivityReceiver;

    protected Handler mainHandler;
    protected Runnable historyRunnable;

    /**
     * Lists every keypad id that gets a touch listener, covering both the scientific and the basic
     * keys.
     */
    public Calculator() {
        numberButtonIds = Arrays.asList(
                R.id.toggle_inv, R.id.toggle_mode, R.id.op_fact, R.id.fun_sin, R.id.fun_arcsin, R.id.fun_cos, R.id.fun_arccos,
                R.id.fun_tan, R.id.fun_arctan, R.id.fun_ln, R.id.fun_exp, R.id.fun_log, R.id.fun_10pow, R.id.op_pow, R.id.const_pi,
                R.id.const_e, R.id.op_sqrt, R.id.lparen, R.id.rparen, R.id.op_sqr, R.id.clr, R.id.op_div, R.id.op_mul,
                R.id.digit_7, R.id.digit_8, R.id.digit_9, R.id.digit_4, R.id.digit_5, R.id.digit_6,
                R.id.digit_1, R.id.digit_2, R.id.digit_3, R.id.op_pct, R.id.digit_0, R.id.dec_point, R.id.del, R.id.op_sub, R.id.op_add,
                R.id.op_ori_hori, R.id.op_ori_vert, R.id.fullparen, R.id.digit_00);
    }


    /**
     * Returns quietly while toggleInvButton is unset. Otherwise it syncs the button's selected
     * state and description, then swaps the visible function keys.
     */
    private void setInverseMode(boolean inverseMode) {
        if (toggleInvButton == null) {
            return;
        }
        toggleInvButton.setSelected(inverseMode);
        toggleInvButton.setContentDescription(getString(inverseMode ? R.string.desc_inv_on : R.string.desc_inv_off));
        setInvertibleButtons(inverseMode);
    }

    /**
     * The mode label shows the current angle unit, while the toggle shows the unit it switches to.
     * For example, rad=false gives the label "deg" and the button "rad". The label is updated only
     * in screen modes 1 to 3.
     */
    private void updateModeLabels(boolean rad) {
        if (!rad) {
            if (screenMode == 1 || screenMode == 2 || screenMode == 3) {
                if (modeText != null) {
                    modeText.setText(R.string.mode_deg);
                    modeText.setContentDescription(getString(R.string.desc_mode_deg));
                }
            }
            if (toggleModeButton == null)
                return;
            toggleModeButton.setText(R.string.mode_rad);
            toggleModeButton.setContentDescription(getString(R.string.desc_switch_rad));
        } else {
            if (screenMode == 1 || screenMode == 2 || screenMode == 3) {
                if (modeText != null) {
                    modeText.setText(R.string.mode_rad);
                    modeText.setContentDescription(getString(R.string.desc_mode_rad));
                }
            }
            if (toggleModeButton == null)
                return;
            toggleModeButton.setText(R.string.mode_deg);
            toggleModeButton.setContentDescription(getString(R.string.desc_switch_deg));
        }
    }


    /**
     * Default path for keypad clicks. It cancels a running evaluation, snaps the selector, then
     * either types the key's text into the pending raw text or adds it as a key, and redraws.
     */
    private void handleKeyId(int viewId) {
        finishEvaluate(false);
        updateSelectorPosition(false, true);
        // A positive index means the caret is inside the pending raw text, so the key's text is
        // spliced in there as characters. For example, with raw "abc" and caret index 2, the
        // result is "ab" + key text + "c".
        int caretIndex = getFormulaCaretIndex();
        if (caretIndex > 0) {
            String formulaStringStart = unprocessedChars.substring(0, caretIndex);
            String keyStr = KeyUtils.getKeyText(this, viewId);
            unprocessedChars = formulaStringStart + keyStr + unprocessedChars.substring(caretIndex, unprocessedChars.length());
        } else {
            addKeyWithNegate(viewId);
        }
        refreshDisplay();

        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            Log.v("Calculator", "onClick: " + KeyUtils.getKeyText(getApplicationContext(), viewId));
    }

    /**
     * Strips the clip to calculator characters, then hands the text to the background paste path,
     * which inserts it at the caret.
     */
    private void pasteFromActionMode(ClipData.Item item) {
        Log.d("Calculator", "onPasteForActionMode");
        String morechars = item.coerceToText(this).toString();
        morechars = CalculatorUtils.stripNonNumeric(morechars);
        postPaste(morechars);
    }

    /**
     * Moves the evaluated result into the formula's place, with or without animation, and records
     * it in history. Calling it with needAnim true sets ANIMATE until the animation ends.
     */
    private void showResult(boolean needAnim, boolean isRestored) {
        float baseScale = formulaView.getMinimumTextSize();
        // Target scale is formulaView.measureText of the result text divided by the result's text
        // size. An empty result uses the formula's minimum text size instead.
        float resultScale =
                resultView.isEmpty() ? baseScale :
                        formulaView.measureText(resultView.getText().toString());
        resultScale /= resultView.getTextSize();

        // Pivot at the bottom-right inner corner so the scaled text stays anchored where the
        // formula text sits.
        resultView.setPivotX(resultView.getWidth() - resultView.getPaddingRight());
        resultView.setPivotY(resultView.getHeight() - resultView.getPaddingBottom());

        // Shifts the result so its bottom lines up with the formula container's bottom, corrected
        // for the difference between the two views' bottom padding.
        float resultTranslationY = (formulaScroll.getBottom() - resultView.getBottom());
        resultTranslationY -= (formulaView.getPaddingBottom() - resultView.getPaddingBottom());

        float formulaTranslationY = -formulaScroll.getBottom();

        // With a hidden result layout, the result starts from its own bottom and the formula moves
        // up past the toolbar as well.
        if (resultHidden) {
            resultView.setY(resultView.getBottom());
            formulaTranslationY = -(findViewById(R.id.toolbar).getBottom() + formulaScroll.getBottom());
        }
        formulaTranslationY *= density;
        final int formulaTextColor = formulaView.getCurrentTextColor();

        // A restored result is saved with saveResultQuiet. A new result goes through saveResult,
        // and any exception or error it throws is only logged, so showing the result still goes
        // ahead.
        if (isRestored) {
            evaluator.saveResultQuiet();
        } else {
            try {
                evaluator.saveResult(0L, true);
            } catch (Exception | Error e) {
                Log.e("Calculator", "Error adding result to history = " + e.getMessage());
            }
        }
        // The animated path sets ANIMATE, during which dispatchTouchEvent swallows touches. The
        // listener sets RESULT when the set ends, including when it ends early through cancel or
        // end.
        if (needAnim) {
            resultView.announceForAccessibility(getResources().getString(R.string.desc_eq));
            resultView.announceForAccessibility(resultView.getText());
            setState(CalculatorState.ANIMATE);
            AnimatorSet resultSet = new AnimatorSet();

            ObjectAnimator scaleResult = ObjectAnimator.ofPropertyValuesHolder(
                    resultView,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, resultScale),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, resultScale),
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, resultTranslationY));

            ObjectAnimator textColor =
                    ObjectAnimator.ofArgb(resultView, textColorProperty, formulaTextColor);

            ObjectAnimator translateFormula =
                    ObjectAnimator.ofFloat(formulaScroll, View.TRANSLATION_Y, formulaTranslationY);

            resultSet.playTogether(scaleResult, textColor, translateFormula);
            int animTime = getResources().getInteger(android.R.integer.config_longAnimTime);
            resultSet.setDuration(animTime);
            resultSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setState(CalculatorState.RESULT);
                    currentAnimator = null;
                }
            });
            currentAnimator = resultSet;
            resultSet.start();
        } else { // no animation
            try {
                resultView.setScaleX(resultScale);
                resultView.setScaleY(resultScale);
                resultView.setTranslationY(resultTranslationY);
                resultView.setTextColor(formulaTextColor);
                formulaScroll.setTranslationY(formulaTranslationY);
                setState(CalculatorState.RESULT);
            } catch (IllegalArgumentException e) {
                Log.d("Calculator", " onResult resultScale < 0 =" + resultScale);
            }
        }
    }

    /**
     * Runs pasteTextAsync on the background executor. pasteTextAsync posts its result back through
     * postHandler on the main looper.
     */
    private void postPaste(String str) {
        Calculator activity = this;
        BackgroundExecutor.getInstance().execute(() -> activity.pasteTextAsync(str));
    }


    /**
     * Converts a run of characters into evaluator keys, stopping at the first character that maps
     * to no key. Anything from that point on becomes the new unprocessedChars.
     */
    private void appendChars(String moreChars, boolean isPasting) {
        String formulaText = unprocessedChars;
        // Pending raw text is put in front of the new characters so it is converted again together
        // with them.
        if (formulaText != null) {
            formulaText += moreChars;
        } else {
            formulaText = moreChars;
        }
        int textLen = formulaText.length();
        int currentLength = formulaView.length();
        // In RESULT, the first character decides through appendKey whether to continue from the
        // result or start over.
        if (currentState == CalculatorState.RESULT && textLen != 0) {
            final int keyId = KeyUtils.keyIdForChar(formulaText.charAt(0));
            appendKey(keyId);
        }
        // The character that KeyUtils.localize returns for "," is skipped, like any space
        // character, so it never reaches the key lookup.
        String decSep = KeyUtils.localize(",");
        char decSepChar = decSep.charAt(0);

        int i = 0;
        // Whether the previous key belonged to a number being typed.
        boolean inNumber = false;
        String remaining = null;
        while (i < textLen) {
            // Stops with a toast once the current formula length plus the characters consumed
            // would reach 3000. For example, a length of 2990 stops at i=9.
            if (currentLength + i + 1 >= 3000) {
                ToastUtils.showToast(R.string.maximum_number_reached);
                break;
            }
            char ch = formulaText.charAt(i);
            if (Character.isSpaceChar(ch) || ch == decSepChar) {
                i++;
                continue;
            }

            // Each key goes in at the evaluator's current cursor.
            selectorIndex = evaluator.getCursorPosition();
            final int keyId = KeyUtils.keyIdForChar(ch);

            // Only the typed path, not the paste path, tracks whether a number is being entered.
            if (!isPasting) {
                if (inNumber) {
                    // Inside a number, a token extending past i is written in one go with
                    // replaceRange, and scanning resumes at its end.
                    int tokenEnd = Evaluator.findTokenEnd(formulaText, i);
                    if (i != tokenEnd) {
                        evaluator.replaceRange(formulaText, i, tokenEnd);
                        inNumber = false;
                        i = tokenEnd;
                        continue;
                    }
                }
                // digitValue returns 10 for a key that is not a digit.
                boolean isDigit = KeyUtils.digitValue(keyId) != 10;
                // A digit or point as the first character prepares the expression for fresh number
                // input.
                if (i == 0 && (isDigit || keyId == R.id.dec_point)) {
                    evaluator.getState(0L).prepareNumberInput();
                }
                // A decimal point keeps a number going only if a number was already being typed.
                inNumber = isDigit || (inNumber && keyId == R.id.dec_point);
            }
            // keyIdForChar returns -1 when no single key matches the character.
            if (keyId != -1) {
                lastClickedView = findViewById(keyId);
                if (isPasting) {
                    addKeyWithNegate(keyId);
                } else {
                    addKey(keyId);
                }

                if (Character.isSurrogate(ch)) {
                    i += 2; // Skip both halves of the surrogate pair.
                    continue;
                }
            } else {
                // When no single-character key matches, multi-character symbols are tried, then
                // function names. If neither matches, the rest is kept as raw text and the loop
                // stops.
                final int funKeyId1 = KeyUtils.findSymbolAt(formulaText, i);
                if (funKeyId1 == -1) {
                    final int funKeyId = KeyUtils.findFunctionAt(formulaText, i);
                    if (funKeyId != -1) {
                        lastClickedView = findViewById(funKeyId);
                        if (isPasting) {
                            addKeyWithNegate(funKeyId);
                        } else {
                            addKey(funKeyId);
                        }

                        // A square root key is always followed by an opening parenthesis key, after it.
                        if (funKeyId == R.id.op_sqrt) {
                            selectorIndex = evaluator.getCursorPosition();
                            addKey(R.id.lparen);
                        }
                        // Resumes just past the function name, and past a '(' typed after "√".
                        i = KeyUtils.functionEnd(formulaText, i);
                        if (funKeyId == R.id.op_sqrt && i < textLen && formulaText.charAt(i) == '(') {
                            i++;
                        }
                        continue;
                    }
                    // Everything from here on is kept as raw text.
                    remaining = formulaText.substring(i);
                    break;
                }
                if (isPasting) {
                    addKeyWithNegate(funKeyId1);
                } else {
                    addKey(funKeyId1);
                }
            }
            // One character was consumed by a single key or a symbol.
            i++;
        }

        // null when all text was converted, which clears the pending raw text.
        unprocessedChars = remaining;
        refreshDisplay();
    }

    /**
     * Asks the formula view to snap the selection to a token boundary and returns the matching
     * evaluator index. It does nothing when the cursor is disabled.
     */
    private void updateSelectorPosition(boolean isCursorRight, boolean isExpand) {
        if (cursorEnabled) {
            int selectionStart = formulaView.getSelectionStart();
            selectorIndex = formulaView.moveSelector(selectionStart, true, isCursorRight, isExpand);
        }
    }


    /**
     * Only when the cursor is disabled and the state is INPUT does a minus key start a negative
     * number instead of a subtraction.
     */
    private void addKeyWithNegate(int viewId) {
        if (!cursorEnabled && currentState == CalculatorState.INPUT && viewId == R.id.op_sub) {
            evaluator.getState(0L).beginNegative();
        }
        addKey(viewId);
    }

    /**
     * Redraws the formula, returns to INPUT and clears the result. With raw text pending, the
     * evaluator only refreshes the formula; otherwise an instant evaluation runs.
     */
    private void refreshDisplay() {
        redisplayFormula();
        setState(CalculatorState.INPUT);
        resultView.clearResult();
        if (hasUnprocessed()) {
            evaluator.refreshFormula();
        } else {
            evaluateInstant();
        }
    }

    /**
     * Adds one key to the expression unless the formula has reached 3000 characters, in which case
     * it shows a toast. From ERROR it returns to INPUT; from RESULT, appendKey first decides
     * whether to clear.
     */
    private void addKey(int keyId) {
        if (formulaView.length() + 1 >= 3000) {
            ToastUtils.showToast(R.string.maximum_number_reached);
            return;
        }
        if (currentState == CalculatorState.ERROR) {
            setState(CalculatorState.INPUT);
        } else if (currentState == CalculatorState.RESULT) {
            appendKey(keyId);
        }
        Log.d("Calculator", "addKeyToExpr id=" + keyId);
        if (cursorEnabled) {
            evaluator.addKeyAt(selectorIndex, opMoved, keyId);
            adjustAfterSelector();
        } else {
            evaluator.addKey(keyId);
        }
    }

    /**
     * Applies the selector shift reported by the last addKeyAt or deleteAt, then resets it so it
     * is not applied twice.
     */
    private void adjustAfterSelector() {
        if (opMoved.value != 0) {
            if (debugLogging)
                Log.d("Calculator", "adjustAfterSelector: mOpMoved.value=" + opMoved.value);
            formulaView.adjustSelector(opMoved.value);
            opMoved.value = 0;
        }
    }


    /**
     * Chooses the landscape or portrait icon set from the orientation captured in onCreate.
     */
    private void refreshIcons() {
        boolean isLand = orientation == Configuration.ORIENTATION_LANDSCAPE;
        updateButtonIcons(isLand);
    }

    /**
     * Cross-fades between the keypad and the history panel. In modes 1 to 3 the advanced pad is
     * used, otherwise the number pad.
     */
    private void updatePadVisibility() {
        int padId = (screenMode == 1 || screenMode == 2 || screenMode == 3) ? R.id.pad_numeric_advanced : R.id.pad_numeric_number;
        View pad = findViewById(padId);
        if (historyVisible) {
            pad.setVisibility(View.VISIBLE);
            // Cancelling first keeps an earlier fade and its end action from acting on the pad
            // while the new fade runs.
            pad.animate().cancel();
            pad.animate().alpha(0f).setStartDelay(0).setDuration(AnimationConstants.longDuration).
                    setInterpolator(AnimationConstants.emphasizedDecelerate).withEndAction(() -> hideView(pad)).start();

            // The history views start fully transparent and fade in after expandDuration, once the
            // pad has started to fade out.
            historyButtonView.setAlpha(0f);
            historyView.setAlpha(0f);
            if (screenMode == 0) {
                overflowDelButton.setAlpha(0f);
                overflowDelButton.animate().setStartDelay(AnimationConstants.expandDuration).alpha(1f).setInterpolator(AnimationConstants.decelerate).setDuration(AnimationConstants.collapseDuration).start();
            }

            historyButtonView.animate().setStartDelay(AnimationConstants.expandDuration).alpha(1f).setInterpolator(AnimationConstants.decelerate).setDuration(AnimationConstants.collapseDuration).start();

            historyView.animate().cancel();
            historyView.animate().setStartDelay(AnimationConstants.expandDuration).alpha(1f).setInterpolator(AnimationConstants.decelerate).setDuration(AnimationConstants.collapseDuration).start();
        } else {
            // Hiding history fades the panel out, and its end action sets the overflow delete
            // button and the panel to GONE. The pad fades back in after a 300 ms delay.
            historyView.setVisibility(View.VISIBLE);
            historyView.animate().alpha(0f).setInterpolator(AnimationConstants.emphasizedDecelerate).withEndAction(() -> hideCurrencyViews()).setDuration(AnimationConstants.longDuration).start();

            if (screenMode == 0) {
                overflowDelButton.setVisibility(View.VISIBLE);
                overflowDelButton.animate().alpha(0f).setInterpolator(AnimationConstants.emphasizedDecelerate).setDuration(AnimationConstants.longDuration).start();
            }
            pad.setAlpha(0f);
            pad.animate().alpha(1f).setStartDelay(300).setInterpolator(AnimationConstants.decelerate).setDuration(AnimationConstants.fadeDuration).start();
        }
    }

    /**
     * Sets the icons on the delete, clear, operator and orientation keys. Each call passes three
     * drawables, and CalculatorUtils chooses among them for the platform.
     */
    private void updateButtonIcons(boolean isLandscape) {
        if (isLandscape) {
            CalculatorUtils.applyIconResource(getBaseContext(), findViewById(R.id.del), R.drawable.ic_delete_icon_hios2,
                    R.drawable.ic_delete_icon_hios2, R.drawable.ic_delete_icon_xos2);

            CalculatorUtils.applyIconResource(getBaseContext(), findViewById(R.id.clr), R.drawable.ic_clear_hios2,
                    R.drawable.ic_clear_hios2, R.drawable.ic_clear_xos2);
            CalculatorUtils.applyPlatformIconColor(getBaseContext(), findViewById(R.id.op_add),
                    R.drawable.ic_plus_hios2, R.drawable.ic_plus_hios2, R.drawable.ic_plus_xos2);
            CalculatorUtils.applyPlatformIconColor(getBaseContext(), findViewById(R.id.op_sub),
                    R.drawable.ic_sub_hios2, R.drawable.ic_sub_hios2, R.drawable.ic_sub_xos2);
            CalculatorUtils.applyPlatformIconColor(getBaseContext(), findViewById(R.id.op_mul),
                    R.drawable.ic_multiply_hios2, R.drawable.ic_multiply_hios2, R.drawable.ic_multiply_xos2);
            CalculatorUtils.applyPlatformIconColor(getBaseContext(), findViewById(R.id.op_div),
                    R.drawable.ic_divide_hios2, R.drawable.ic_divide_hios2, R.drawable.ic_divide_xos2);
            CalculatorUtils.applyPlatformIconColor(getBaseContext(), findViewById(R.id.op_pct),
                    R.drawable.ic_percent_icon_hios, R.drawable.ic_percent_icon_hios,
                    R.drawable.ic_percent_icon_xos);

            CalculatorUtils.applyPlatformIconColor(getBaseContext(), findViewById(R.id.op_ori_hori),
                    R.drawable.ic_ori_hori, R.drawable.ic_ori_hori, R.drawable.ic_ori_hori_xos);

            // In mode 3 the currency guide is retinted as well. The portrait branch always retints
            // it and also applies the small-window sizing.
            if (screenMode == 3) {
                updateCurrencyGuide();
            }
        } else {
            CalculatorUtils.applyIconResource(getBaseContext(), findViewById(R.id.del), R.drawable.ic_delete_icon_hios,
                    R.drawable.ic_delete_icon_hios, R.drawable.ic_delete_icon_xos);

            CalculatorUtils.applyIconResource(getBaseContext(), findViewById(R.id.del_overflow), R.drawable.ic_delete_icon_hios,
                    R.drawable.ic_delete_icon_hios, R.drawable.ic_delete_icon_xos);
            CalculatorUtils.applyIconResource(getBaseContext(), findViewById(R.id.clr), R.drawable.ic_clear_hios,
                    R.drawable.ic_clear_hios, R.drawable.ic_clear_xos);
            CalculatorUtils.applyPlatformIconColor(getBaseContext(), findViewById(R.id.op_add),
                    R.drawable.ic_plus_hios, R.drawable.ic_plus_hios, R.drawable.ic_plus_xos);
            CalculatorUtils.applyPlatformIconColor(getBaseContext(), findViewById(R.id.op_sub),
                    R.drawable.ic_sub_hios, R.drawable.ic_sub_hios, R.drawable.ic_sub_xos);
            CalculatorUtils.applyPlatformIconColor(getBaseContext(), findViewById(R.id.op_mul),
                    R.drawable.ic_multiply_hios, R.drawable.ic_multiply_hios, R.drawable.ic_multiply_xos);
            CalculatorUtils.applyPlatformIconColor(getBaseContext(), findViewById(R.id.op_div),
                    R.drawable.ic_divide_hios, R.drawable.ic_divide_hios, R.drawable.ic_divide_xos);
            CalculatorUtils.applyPlatformIconColor(getBaseContext(), findViewById(R.id.op_pct),
                    R.drawable.ic_percent_icon_hios, R.drawable.ic_percent_icon_hios,
                    R.drawable.ic_percent_icon_xos);

            CalculatorUtils.applyPlatformIconColor(getBaseContext(), findViewById(R.id.op_ori_vert),
                    R.drawable.ic_ori_vert, R.drawable.ic_ori_vert, R.drawable.ic_ori_vert_xos);

            updateCurrencyGuide();
            updateThunderLayout();
        }
        // Outside the large-screen modes, the keypad board is INVISIBLE when isHios is set and
        // VISIBLE otherwise.
        if (screenMode != 2 && screenMode != 3) {
            if (CalculatorUtils.isHios) {
                findViewById(R.id.main_calculator_board).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.main_calculator_board).setVisibility(View.VISIBLE);
            }
        }
        CalculatorUtils.applyIconResource(getBaseContext(), findViewById(R.id.op_sqrt), R.drawable.ic_genhao_new,
                R.drawable.ic_genhao_new, R.drawable.ic_genhao_new);
        CalculatorUtils.applyIconResource(getBaseContext(), findViewById(R.id.img_currency), R.drawable.ic_currency_icon_80,
                R.drawable.ic_currency_icon_80, R.drawable.ic_currency_icon_80);
        // The inverse and angle-mode toggles get resource id 0 on every platform.
        CalculatorUtils.applyIconResource(getBaseContext(), findViewById(R.id.toggle_inv), 0, 0, 0);
        CalculatorUtils.applyIconResource(getBaseContext(), findViewById(R.id.toggle_mode), 0, 0, 0);
    }

    private void announceCleared() {
        resultView.announceForAccessibility(getResources().getString(R.string.cleared));
    }

    /**
     * In modes 0 to 2 the history button hides in multi-window mode, mode 3 always shows it, and
     * modes 4 and 5 always hide it.
     */
    private void updateMultiWindowVisibility() {
        switch (screenMode) {
            case 0:
            case 1:
            case 2:
                historyButton.setVisibility(!isInMultiWindowMode() ? View.VISIBLE : View.GONE);
                break;
            case 3:
                historyButton.setVisibility(View.VISIBLE);
                break;
            case 4:
            case 5:
                historyButton.setVisibility(View.GONE);
                break;
        }
    }

    // Stop evaluation if it is in progress. Return true if evaluation was stopped.
    private boolean finishEvaluate(boolean finishFraction) {
        if (currentState == CalculatorState.EVALUATE) {
            // finishFraction is passed straight to the evaluator's cancel.
            evaluator.cancelEval(0L, finishFraction);
            return true;
        }
        return false;
    }

    /**
     * In landscape, setting each pad GONE and then VISIBLE forces a new layout pass. Exceptions
     * are printed and ignored.
     */
    private void showLandscapeViews() {
        try {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (padNumeric != null) {
                    padNumeric.setVisibility(View.GONE);
                    padNumeric.setVisibility(View.VISIBLE);
                }
                if (padNumericSet != null) {
                    padNumericSet.setVisibility(View.GONE);
                    padNumericSet.setVisibility(View.VISIBLE);
                }
                if (padAdvanced != null) {
                    padAdvanced.setVisibility(View.GONE);
                    padAdvanced.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cancels and forgets the clear-history dialog, so showClearHistoryDialog builds a new one
     * next time.
     */
    private void dismissPrompt() {
        try {
            if (promptDialog != null) {
                promptDialog.cancel();
                promptDialog = null;
            }
        } catch (Exception e) {
            Log.e("Calculator", "cancelPromptDialog: " + e.getMessage());
        }
    }

    /**
     * Makes a blocking network request, so it runs only through fetchLocation on the background
     * executor. It returns the "data" field when resultCode is "200". Any failure to read or parse
     * the response, including a missing response, returns null.
     */
    private String fetchIpLocation() {
        okhttp3.Response rspRat = RequestUtils.requestIpLocation();
        Log.d("Calculator", "requestIpLocation: " + rspRat);
        try {
            JSONObject rsp = new JSONObject(rspRat.body().string());
            Log.d("Calculator", "requestIpLocation: " + rsp.toString());
            if (rsp.getString("resultCode").equals("200")) {
                return rsp.getString("data");
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Before a button or key is handled in INPUT, cancels any instant evaluation with
     * finishFraction true.
     */
    private void commitPendingInput() {
        if (currentState == CalculatorState.INPUT) {
            evaluator.cancelEval(0L, true);
        }
    }

    /**
     * Sets the vertical bias of the formula/result block from a float resource. The bottom margin
     * is one square key width, plus the three-button padding when the device has no navigation
     * bar.
     */
    private void setResultBias(int dimen) {
        View formulaResultSet = findViewById(R.id.formula_result_set);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) formulaResultSet.getLayoutParams();
        layoutParams.verticalBias = getResources().getFloat(dimen);
        int margin = getResources().getDimensionPixelSize(R.dimen.calculator_numberpad_bottompadding_three_button);
        int navigationMargin = DeviceUtils.hasNavigationBar(this) ? 0 : margin;
        layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.calculator_numberpad_square_width) + navigationMargin;
        formulaResultSet.setLayoutParams(layoutParams);
    }

    /**
     * When isHios is false, paints the navigation bar and window background in the xos background
     * colour.
     */
    private void applyNavigationColor() {
        if (!CalculatorUtils.isHios) {
            getWindow().setNavigationBarColor(getColor(R.color.calculator_background_xos));
            getWindow().setBackgroundDrawableResource(R.color.calculator_background_xos);
        }
    }

    /**
     * Syncs the angle label and formula text with the evaluator after creation or a layout swap.
     * Outside INPUT, the state is mapped with mapSavedState so a result or error is shown again by
     * the next evaluation callback.
     */
    private void restoreDisplay() {
        Log.e("Calculator", "restoreDisplay");
        boolean rad = evaluator.isRadianMode(0L);
        updateModeLabels(rad);
        if (currentState != CalculatorState.RESULT && currentState != CalculatorState.INIT_FOR_RESULT) {
            redisplayFormula();
        }

        if (currentState == CalculatorState.INPUT) {
            resultView.setMode(1, this);
        } else {
            setState(mapSavedState(currentState));
            resultView.setMode(2, this);
        }
    }

    /**
     * Maps a saved state to the state that should show it again. RESULT and ANIMATE become
     * INIT_FOR_RESULT, so onEvaluationResult shows the result without animation. ERROR becomes
     * INIT, so onEvaluationError re-enters ERROR.
     */
    private CalculatorState mapSavedState(CalculatorState savedState) {
        switch (savedState) {
            case ANIMATE:
            case RESULT:
            case INIT_FOR_RESULT:
                return CalculatorState.INIT_FOR_RESULT;
            case ERROR:
            case INIT:
                return CalculatorState.INIT;
            case EVALUATE:
            case INPUT:
                return savedState;
            default:
                // Reached only if a new enum constant is added without a case here.
                throw new AssertionError("Impossible saved state");
        }
    }

    /**
     * Undoes showResult's scale and translation, empties the result, and gives focus back to the
     * formula.
     */
    private void resetResultView() {
        resultView.setText("");
        resultView.setScaleX(1.0f);
        resultView.setScaleY(1.0f);
        resultView.setTranslationX(0.0f);
        resultView.setTranslationY(0.0f);
        formulaScroll.setTranslationY(0.0f);
        formulaView.requestFocus();
    }

    /**
     * Rebuilds the state written by onSaveInstanceState. The keys used here must match the ones
     * written there.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        // The state is stored as an ordinal, so reordering CalculatorState would change what a
        // saved bundle means. The default is INPUT.
        CalculatorState savedState = CalculatorState.values()[savedInstanceState.getInt(
                "Calculator_display_state", CalculatorState.INPUT.ordinal())];
        Log.v("Calculator", "restoreInstanceState savedState=" + savedState);
        // ANIMATE cannot be resumed, so it falls back to INPUT.
        if (savedState != CalculatorState.ANIMATE && savedState != null) {
            setState(savedState);
        } else {
            setState(CalculatorState.INPUT);
        }
        screenMode = savedInstanceState.getInt("Calculator_screem_mode");
        CharSequence unprocDisplay = savedInstanceState.getCharSequence(
                "Calculator_unprocessed_chars");
        if (unprocDisplay != null) {
            unprocessedChars = unprocDisplay.toString();
        }
        byte[] state = savedInstanceState.getByteArray("Calculator_eval_state");
        if (state != null) {
            // Any Throwable while reading the evaluator state discards it and starts from an empty
            // INPUT expression.
            try (ObjectInput in = new ObjectInputStream(new ByteArrayInputStream(state))) {
                evaluator.readState(in);
            } catch (Throwable e) {
                currentState = CalculatorState.INPUT;
                evaluator.clear();
            }
        }

        // A language change, whether recorded in the bundle or on the application object, makes
        // the next onStart skip retyping the saved expression. The application flag is cleared
        // once read.
        boolean languageChanged = savedInstanceState.getBoolean("language_changed", false);
        if (languageChanged) {
            enterOnStart = true;
        } else {
            if (CalculatorApp.isLanguageChanged()) {
                CalculatorApp.setLanguageChanged(false);
                enterOnStart = true;
            }
        }

        savedInstanceState.getBoolean("Calculator_show_toolbar", true);

        setInverseMode(savedInstanceState.getBoolean("Calculator_inverse_mode"));
    }

    /**
     * Raw text sits at the end of the display, so the caret's index inside it is its length minus
     * the number of characters right of the caret. For example, display "12+ab", raw "ab", caret 5
     * gives 2; caret 3 gives 0, meaning the caret is not inside the raw text.
     */
    private int getFormulaCaretIndex() {
        if (!hasUnprocessed())
            return 0;
        return unprocessedChars.length() - (formulaView.getText().length() - formulaView.getSelectionStart());
    }

    /**
     * True before the evaluator exists, after it has been released, or when it has no expression
     * state for index 0.
     */
    private boolean isEvaluatorNull() {
        return evaluator == null || evaluator.getState(0L) == null;
    }

    /**
     * Builds the formula text with the pasted text put at the selection. It grows the pasted part
     * one character at a time and stops once the rebuilt text plus one would reach 3000. Runs of
     * digits are copied through unchanged, so the output is left text + pasted prefix + right
     * text. For example, "1+" and paste "23" give "1+2", then "1+23".
     */
    private String insertPastedText(String originalFormulaText, String pasteText, int selection) {
        String formulaAddLeftPasteText = originalFormulaText.substring(0, selection);
        String formulaAddRightPasteText = originalFormulaText.substring(selection, originalFormulaText.length());
        SpannableStringBuilder allStrFormulaTemp = new SpannableStringBuilder();
        SpannableStringBuilder tempChar = new SpannableStringBuilder();
        SpannableStringBuilder resultText = new SpannableStringBuilder();
        SpannableStringBuilder tempNumers = new SpannableStringBuilder();

        for (int i = 0; i < pasteText.length(); i++) {
            tempChar.append(pasteText.charAt(i));
            allStrFormulaTemp.clear();
            allStrFormulaTemp.append(formulaAddLeftPasteText);
            allStrFormulaTemp.append(tempChar);
            allStrFormulaTemp.append(formulaAddRightPasteText);
            resultText.clear();
            tempNumers.clear();
            for (int j = 0; j < allStrFormulaTemp.length(); j++) {
                char ch = allStrFormulaTemp.charAt(j);
                if (Character.isDigit(ch)) {
                    tempNumers.append(ch);
                    if (j < allStrFormulaTemp.length() - 1) {
                        continue;
                    } else {
                        resultText.append(tempNumers.toString());
                    }

                } else {
                    resultText.append(tempNumers.toString());
                    resultText.append(ch);
                }
                tempNumers.clear();
            }
            if (resultText.length() + 1 >= 3000) {
                break;
            }
        }
        return resultText.toString();
    }

    /**
     * Non-null and non-empty.
     */
    private boolean hasUnprocessed() {
        return unprocessedChars != null && !unprocessedChars.isEmpty();
    }

    /**
     * Registers onTouch on every keypad key. onTouch returns false, so normal click handling still
     * runs.
     */
    private void setTouchListeners() {
        for (int i = 0; i < numberButtonIds.size(); i++) {
            findViewById(numberButtonIds.get(i)).setOnTouchListener(this);
        }
        findViewById(R.id.eq).setOnTouchListener(this);
        findViewById(R.id.del_overflow).setOnTouchListener(this);
    }

    /**
     * Inflates the history stub and sets up the list. It runs once, because updateHistoryState
     * calls it only while historyRecycler is null.
     */
    private void initHistory() {
        Log.d("Calculator", "initHistory");
        historyAdapter = new HistoryAdapter(historyItems, getApplicationContext());
        historyAdapter.setEvaluator(evaluator);
        View root = historyStub.inflate();
        historyRecycler = root.findViewById(R.id.history);
        if (!CalculatorUtils.isHios) {
            root.setBackgroundResource(R.color.calculator_background_xos);
            ((ImageView) root.findViewById(R.id.moonlayer_top)).setImageResource(R.drawable.calculator_history_top_moonlayer_xos);
            ((ImageView) root.findViewById(R.id.moonlayer_bottom)).setImageResource(R.drawable.calculator_history_bottom_moonlayer_xos);
        }
        root.findViewById(R.id.history_back).setOnClickListener(this);

        historyView = root;

        int margin = getResources().getDimensionPixelOffset(R.dimen.history_margin_start);
        int paddingKeyPad = getResources().getDimensionPixelOffset(R.dimen.calculator_numberpad_padding);
        // The end margin is a quarter of the content width minus both pad paddings, plus the start
        // margin. For example, content 1080 px and padding 24 px give 258 px plus the margin.
        int marginEnd = (DimensionUtils.getContentWidth() - paddingKeyPad * 2) / 4 + margin;

        ConstraintLayout.LayoutParams layoutParam = (ConstraintLayout.LayoutParams) historyView.getLayoutParams();
        layoutParam.setMarginEnd(marginEnd);
        historyView.setLayoutParams(layoutParam);

        historyButtonView = root.findViewById(R.id.history_button);
        historyClearButton = root.findViewById(R.id.history_clear);
        historyClearButton.setOnClickListener(this);
        historyRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isInputBusy();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        historyRecycler.setHasFixedSize(true);
        historyRecycler.setLayoutManager(new LinearLayoutManager(this));
        historyRecycler.setAdapter(historyAdapter);
        OverScrollHelper.setUp(historyRecycler, 0);

        // Loads the sounds used by the clear-history confirmation.
        SoundPoolUtils.getInstance().loadSound(getApplicationContext());
    }

    /**
     * Shows the locale's decimal separator on the point key. It is called again on configuration
     * changes that keep the layout.
     */
    private void updateDecimalPoint() {
        TextView decimalPoint = findViewById(R.id.dec_point);

        decimalPoint.setText(CalculatorUtils.getDecimalSeparatorString());
    }

    /**
     * Builds the clear-history dialog once and shows it again while it is kept. Confirming clears
     * history and the current input, closes the panel, vibrates (an incompatible vibrator is only
     * logged) and plays the delete sound.
     */
    private void showClearHistoryDialog() {
        try {
            if (promptDialog == null) {
                promptDialog = new PromptDialog.Builder(this)
                        .setMessage(R.string.history_clear)
                        .setPositiveButton(R.string.menu_clear_history, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearHistory();
                                historyVisible = false;
                                try {
                                    new TranVibratorManager().vibrate("Task_clean.he");
                                } catch (TranThubIncompatibleException e) {
                                    Log.d("Calculator", "vibrate error" + e.getMessage());
                                }

                                updateHistoryState();
                                SoundPoolUtils.getInstance().playDeleteSound();
                            }
                        })
                        .setNegativeButton(R.string.cancel_button, null).show();
            } else {
                promptDialog.show();
            }
        } catch (Exception e) {
            Log.e("Calculator", "initPromptDialog: " + e.getMessage());
        }
    }

    /**
     * When the guide container is a LinearLayout, the text view inside it is tinted instead of the
     * container.
     */
    private void updateCurrencyGuide() {
        Context context = getBaseContext();
        View view = currencyGuideView instanceof LinearLayout ? currencyGuideText : currencyGuideView;
        CalculatorUtils.applyPlatformIconColor(context, view, R.drawable.currency_guide_port_hios,
                R.drawable.currency_guide_port_hios, R.drawable.currency_guide_port_xos);
    }

    /**
     * Classifies the window by its height/width ratio in dp, and the order of the tests matters.
     * Examples: 800×360 gives 2.22 → 0; 360×800 gives 0.45 → 1; width 700 with ratio 1.29 → 2;
     * width 900 with ratio 0.78 → 3. Ratios within 0.02 of 1.67 or 1.52 give 4 or 5, or 0 for a
     * visitor or guest user. A ratio of exactly 1.0 falls through to 0.
     */
    private void computeScreenMode(Configuration configuration) {
        double height = configuration.screenHeightDp;
        double width = configuration.screenWidthDp;
        double scale = height / width;
        Log.e("Calculator", "Calculator initScreenMode height " + height + "  width " + width + "   scale " + scale);
        if (scale > 1.8) {
            screenMode = 0;
        } else if (scale <= 0.6) {
            screenMode = 1;
        } else if (width > 500.0 && scale > 1.0) {
            screenMode = 2;
        } else if (width > 500.0 && scale < 1.0) {
            screenMode = 3;
        } else if (Math.abs(scale - 1.67) <= 0.02) {
            screenMode = CalculatorUtils.isNotVisitorOrGuest() ? 4 : 0;
        } else if (Math.abs(scale - 1.52) <= 0.02) {
            screenMode = CalculatorUtils.isNotVisitorOrGuest() ? 5 : 0;
        } else {
            screenMode = 0;
        }

        // Inside the window isThunderbackWindow reports, every mode other than 0 becomes 5.
        if (CalculatorUtils.isThunderbackWindow(this) && screenMode != 0) {
            screenMode = 5;
        }

        // On foldable-capable devices in multi-window mode the phone portrait mode 0 is used.
        if (CalculatorUtils.supportsFoldableScreen && isInMultiWindowMode()) {
            if (screenMode != 0) {
                screenMode = 0;
            }
        }
    }

    /**
     * Calls CalculatorUtils.isWaterfallDisplay; the returned flag is not kept here.
     */
    private void refreshDeviceFlags() {
        CalculatorUtils.isWaterfallDisplay();
    }

    /**
     * Sizes the keypad block, the pad and the result view for the window type. A normal full
     * window keeps the computed mode. A multi-window or wide window isThunderbackWindow reports
     * becomes mode 4, and a narrow window of that kind becomes mode 5. Any exception, such as an
     * unexpected layout-params type, is printed, and the sizes set before it are kept.
     */
    private void updateThunderLayout() {
        try {
            Boolean thunder = CalculatorUtils.isThunderbackWindow(getApplicationContext());
            Log.d("Calculator", "invokeThunderbackWindow, result = " + thunder);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mainSet.getLayoutParams();

            LinearLayout.LayoutParams padLp = (LinearLayout.LayoutParams) padNumeric.getLayoutParams();
            ConstraintLayout.LayoutParams boardLp = (ConstraintLayout.LayoutParams) findViewById(R.id.main_calculator_board).getLayoutParams();
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            density = metrics.density;
            // Full window, not in multi-window mode: the small-window button is offered to users
            // who are not visitors or guests.
            if (!thunder && !isInMultiWindowMode()) {
                if (CalculatorUtils.isNotVisitorOrGuest()) {
                    thunderButton.setVisibility(View.VISIBLE);
                }

                if (screenMode == 0) {
                    // The phone pad height is 1.25 × the screen width plus the block's bottom
                    // margin. For example, 1080 px wide gives 1350 px plus the margin.
                    int bottom = (int) (width * 1.25);

                    bottom += lp.bottomMargin;
                    int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
                    int resultHeight = getResources().getDimensionPixelSize(R.dimen.calcualtor_formulor_result_set_height);
                    int squareWidth = getResources().getDimensionPixelSize(R.dimen.calculator_numberpad_square_width);
                    // Half of the height left over after the pad, toolbar and result block. For
                    // example, (2400 − 1400 − 150 − 300) >> 1 = 275. A value between half a key
                    // and a full key switches to the adapted bias.
                    float remain = (height - bottom - toolbarHeight - resultHeight) >> 1;
                    if (remain < squareWidth && remain > (squareWidth >> 1)) {
                        View view = findViewById(R.id.formula_result_set);
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.verticalBias = getResources().getFloat(R.dimen.calcualtor_formulor_result_set_adapt_bias);
                        int margin = getResources().getDimensionPixelSize(R.dimen.calculator_numberpad_bottompadding_three_button);
                        int navigationMargin = DeviceUtils.hasNavigationBar(this) ? 0 : margin;
                        layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.calculator_numberpad_square_width) + navigationMargin;
                        view.setLayoutParams(layoutParams);
                    } else if (CalculatorUtils.isItelA515W()) {
                        int padHeight = height / 2;
                        padHeight += lp.bottomMargin;
                        Log.d("Calculator", "resultBottomDistance: height = " + padHeight);
                        lp.height = padHeight;
                        mainSet.setLayoutParams(lp);
                        padLp.height = padHeight;
                        padNumeric.setLayoutParams(padLp);
                        setResultBias(R.dimen.calcualtor_formulor_result_set_adapt_bias_half);
                    }
                } else {
                    lp.height = (int) (isInMultiWindowMode() ? DimensionUtils.screenDpToPx(configuration.screenWidthDp) * 1.25f
                            - getResources().getDimension(R.dimen.calculator_numberpad_padding) * 2 : getResources().getDimension(R.dimen.thunder_back_window_back_number1));
                    mainSet.setLayoutParams(lp);

                    padLp.height = (int) (isInMultiWindowMode() ? DimensionUtils.screenDpToPx(configuration.screenWidthDp) * 1.25f
                            - getResources().getDimension(R.dimen.calculator_numberpad_padding) * 2 : getResources().getDimension(R.dimen.thunder_back_window_back_number1));
                    padNumeric.setLayoutParams(padLp);
                }

                updateMultiWindowVisibility();
                // The landscape switch cannot be used in multi-window mode, so the button is shown
                // disabled and stops taking clicks.
                if (isInMultiWindowMode()) {
                    oriVertButton.setImageResource(CalculatorUtils.isXos ? R.drawable.ic_ori_vert_disabled_xos : R.drawable.ic_ori_vert_disabled);
                    oriVertButton.setOnClickListener(null);
                    oriVertButton.setEnabled(false);
                    oriVertButton.setTouchable(false);
                }
            } else {
                // A wide window, or a multi-window that isThunderbackWindow does not report, gets
                // mode 4. The square pad size is min(window width × scale in px − 2 paddings, 70%
                // of the display height). The scale is 1.2 on OS 14 or later and 1.25 otherwise.
                if (CalculatorUtils.isWideAspectRatio(width, height) || !thunder) {
                    thunderButton.setVisibility(View.GONE);
                    lp.bottomMargin = (int) getResources().getDimension(R.dimen.calculator_numberpad_bottompadding_thunder);
                    float scale = CalculatorUtils.isOsVersion14OrAbove() ? 1.2f : 1.25f;
                    Log.d("Calculator", "thunderScale = " + scale);
                    int size = (int) (DimensionUtils.screenDpToPx(configuration.screenWidthDp * scale) - getResources().getDimension(isInMultiWindowMode() ? R.dimen.calculator_numberpad_padding_multimode : R.dimen.calculator_numberpad_padding) * 2);
                    int sizeHeight = (int) (height * 0.7f);
                    size = Math.min(sizeHeight, size);

                    lp.height = size;
                    mainSet.setLayoutParams(lp);

                    padLp.height = size;
                    padNumeric.setLayoutParams(padLp);
                    screenMode = 4;
                    setNumberButtonSizeThunder();
                    updateMultiWindowVisibility();
                    oriVertButton.setImageResource(CalculatorUtils.isXos ? R.drawable.ic_ori_vert_disabled_xos : R.drawable.ic_ori_vert_disabled);
                    oriVertButton.setOnClickListener(null);
                    oriVertButton.setEnabled(false);
                    oriVertButton.setTouchable(false);
                    boardLp.topMargin = 0;
                    findViewById(R.id.main_calculator_board).setLayoutParams(boardLp);
                } else {
                    thunderButton.setVisibility(View.GONE);

                    lp.height = (int) getResources().getDimension(R.dimen.thunder_back_window_number_land);
                    mainSet.setLayoutParams(lp);
                    padLp.height = (int) getResources().getDimension(R.dimen.thunder_back_window_back_number_land);
                    padNumeric.setLayoutParams(padLp);
                    setNumberButtonSizeThunder();
                    screenMode = 5;
                    updateMultiWindowVisibility();
                    oriVertButton.setImageResource(CalculatorUtils.isXos ? R.drawable.ic_ori_vert_disabled_xos : R.drawable.ic_ori_vert_disabled);
                    oriVertButton.setOnClickListener(null);
                    oriVertButton.setEnabled(false);
                    oriVertButton.setTouchable(false);
                    boardLp.topMargin = 0;
                    findViewById(R.id.main_calculator_board).setLayoutParams(boardLp);
                }
            }
            // Inside that window the result has only end padding and is centred vertically;
            // otherwise portrait layouts get full padding from resources.
            if (resultView != null) {
                if (thunder) {
                    LinearLayout.LayoutParams formula_result_layout = (LinearLayout.LayoutParams) resultView.getLayoutParams();
                    resultView.setPadding(0, 0, (int) getResources().getDimension(R.dimen.result_padding_end), 0);
                    formula_result_layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    resultView.setLayoutParams(formula_result_layout);
                    resultView.setGravity(Gravity.CENTER_VERTICAL);
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    LinearLayout.LayoutParams formula_result_layout = (LinearLayout.LayoutParams) resultView.getLayoutParams();
                    resultView.setPadding((int) getResources().getDimension(R.dimen.result_padding_start),
                            (int) getResources().getDimension(R.dimen.result_padding_top),
                            (int) getResources().getDimension(R.dimen.result_padding_end),
                            (int) getResources().getDimension(R.dimen.result_padding_bottom));
                    formula_result_layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    resultView.setLayoutParams(formula_result_layout);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void refreshDeviceState() {
        CalculatorUtils.isWaterfallDisplay();
    }

    /**
     * True only when the orientation override stored by onSaveInstanceState, which is the screen
     * mode saved on a night-mode change, is 1 (landscape phone). -1 means no override.
     */
    private boolean shouldRestoreLandscape() {
        if (-1 != CalculatorApp.getOrientationOverride()) {
            if (CalculatorApp.getOrientationOverride() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * The dimension is read in px and divided by densityScale, so it is applied as a dip size.
     */
    private void setNumberButtonSizeThunder() {
        for (int i = 0; i < squareNumberIds.size(); i++) {
            ((FoldButton) findViewById(squareNumberIds.get(i)))
                    .setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.calculator_numberpad_textsize_thunder) / DimensionUtils.densityScale);
        }
    }

    /**
     * Decides whether the caret sits inside an open parenthesis that has a closer ahead of it.
     * Reversing the left text makes indexOf find the nearest occurrence. For example, left "(1+(2"
     * has no ")" → true. Left "(1)+" reversed is "+)1(", where "(" is at 3 and ")" at 1 → false.
     */
    private boolean shouldInsertParen(boolean isCloseParenAhead, String formulaWithoutRightSubString, String leftParenRespurced, String rightParenRespurced) {
        if (!isCloseParenAhead || !formulaWithoutRightSubString.contains(leftParenRespurced)) {
            return false;
        } else if (!formulaWithoutRightSubString.contains(rightParenRespurced)) {
            return true;
        } else {
            StringBuffer formulaBuffer = new StringBuffer(formulaWithoutRightSubString);
            formulaBuffer.reverse();
            String formula = formulaBuffer.toString();
            if (formula.indexOf(leftParenRespurced) < formula.indexOf(rightParenRespurced)) {
                return true;
            }
            return false;
        }
    }

    /**
     * In RESULT the formula cannot take focus, so no caret shows over the result. Otherwise touch
     * focus follows cursorEnabled.
     */
    private void updateFormulaFocus() {
        Log.d("Calculator", "setFormulaTextFocusable, mCurrentState = " + currentState);
        if (currentState == CalculatorState.RESULT) {
            formulaView.setFocusable(false);
        } else {
            formulaView.setFocusable(true);
            formulaView.setFocusableInTouchMode(cursorEnabled);
            formulaView.requestFocus();
        }
    }

    /**
     * True while the platform's monkey test tool drives the UI. Callers then skip caret scrolling
     * and instant evaluation.
     */
    public static boolean isMonkeyTest() {
        return ActivityManager.isUserAMonkey();
    }

    /**
     * Inverse mode hides sin, cos, tan, ln and log and shows their inverse keys; normal mode does
     * the opposite.
     */
    private void setInvertibleButtons(boolean inverse) {
        Log.d("Calculator", "setInvertibleButtons, showInverse = " + inverse);
        for (View invertibleView : invertibleViews) {
            invertibleView.setVisibility(inverse ? View.GONE : View.VISIBLE);
        }
        for (View inverseOnlyView : inverseOnlyViews) {
            inverseOnlyView.setVisibility(inverse ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only on the model that isItelA515W detects are the number keys and "00" resized, using the
     * same px to dip conversion.
     */
    private void setThunderNumberSizeWide() {
        if (!CalculatorUtils.isItelA515W()) {
            return;
        }
        for (int i = 0; i < squareNumberIds.size(); i++) {
            ((FoldButton) findViewById(squareNumberIds.get(i))).setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.calculator_numberpad_textsize_thunder_515) / DimensionUtils.densityScale);
        }
        digit00Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.calculator_numberpad_textsize_thunder_515) / DimensionUtils.densityScale);
    }

    /**
     * Shows the top toolbar and sets the other toolbar, the keypad block and the keypad board to
     * GONE, skipping any view the current layout lacks.
     */
    private void resetToolbarVisibility() {
        View toolbarTop = findViewById(R.id.toolbar_top);
        if (toolbarTop != null) {
            toolbarTop.setVisibility(View.VISIBLE);
        }
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
        View mainCalculatorSet = findViewById(R.id.main_calculator_set);
        if (mainCalculatorSet != null) {
            mainCalculatorSet.setVisibility(View.GONE);
        }
        View mainCalculatorBoard = findViewById(R.id.main_calculator_board);
        if (mainCalculatorBoard != null) {
            mainCalculatorBoard.setVisibility(View.GONE);
        }
    }

    /**
     * Only in portrait with a full-screen layout does it remove the top margin and the vertical
     * padding of the formula and result views.
     */
    private void resetStatusPadding() {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (DimensionUtils.isFullscreenLayout()) {
                if (formulaScroll != null) {
                    LinearLayout.LayoutParams formula_container_layout = (LinearLayout.LayoutParams) formulaScroll.getLayoutParams();
                    formula_container_layout.topMargin = 0;
                    formulaScroll.setLayoutParams(formula_container_layout);
                }
                if (formulaView != null) {
                    formulaView.setPadding(formulaView.getPaddingLeft(), 0, formulaView.getPaddingRight(), 0);
                }
                if (resultView != null) {
                    resultView.setPadding(resultView.getPaddingLeft(), 0, resultView.getPaddingRight(), 0);

                }
            }
        }
    }

    /**
     * True when a ")" lies right of the caret with no "(" before it. For example, right "2)+(3)"
     * has "(" at 3 and ")" at 1 → true; right "(3)" → false.
     */
    private boolean isCloseParenAhead(String rightSubString, String rightParenRespurced, String leftParenRespurced) {
        if (!rightSubString.contains(rightParenRespurced)) {
            return false;
        } else if (!rightSubString.contains(leftParenRespurced)) {
            return true;
        } else {
            if (rightSubString.indexOf(leftParenRespurced) > rightSubString.indexOf(rightParenRespurced)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Removing any pending re-enable before posting keeps a single 500 ms timer, so quick repeated
     * calls extend the disabled period.
     */
    private void disableOriVertTemporarily() {
        Log.d("Calculator", "setOriVertButtonDisable");
        oriVertButton.setEnabled(false);
        oriVertButton.setTouchable(false);
        mainHandler.removeCallbacks(enableOriVertRunnable);
        mainHandler.postDelayed(enableOriVertRunnable, 500);
    }

    /**
     * Clears the keyguard-history extra on the stored intent before opening history.
     */
    private void handleKeyguardIntent(Intent intent) {
        if (keyguardHistory) {
            intent.putExtra("KeyguardHistory", false);
            setIntent(intent);
            historyVisible = true;
            updateHistoryState();
        }
    }

    /**
     * Shows the keys that belong to the current screen mode. Landscape mode 1 replaces the
     * separate parenthesis keys with one combined key and a portrait switch.
     */
    private void setupViewVisibility() {
        oriVertButton.setVisibility((screenMode == 0 || screenMode == 4 || screenMode == 5) ? View.VISIBLE : View.GONE);
        Log.d("Calculator", "onCreate, mScreenMode = " + screenMode);
        digit00Button.setVisibility((screenMode == 1 || screenMode == 2 || screenMode == 3) ? View.VISIBLE : View.GONE);
        if (screenMode == 0) {
            findViewById(R.id.pad_numeric_advanced).setVisibility(View.GONE);
        } else if (screenMode == 2 || screenMode == 3) {
            findViewById(R.id.pad_numeric_advanced).setVisibility(View.VISIBLE);
        }
        if (screenMode == 1) {
            lparenButton.setVisibility(View.GONE);
            rparenButton.setVisibility(View.GONE);
            oriHoriButton.setVisibility(View.VISIBLE);
            fullParenButton.setVisibility(View.VISIBLE);
        }
        if (screenMode == 4 || screenMode == 5) {
            updateThunderLayout();
        }
        // Binds the equals key again when it is unbound or the bound view is not visible.
        if (eqButton == null || eqButton.getVisibility() != View.VISIBLE) {
            eqButton = findViewById(R.id.eq);
            eqButton.setOnTouchListener(this);
        }
    }

    /**
     * INVISIBLE rather than GONE, so the faded pad keeps its layout space.
     */
    private static void hideView(View target) {
        target.setVisibility(View.INVISIBLE);
    }

    /**
     * Records which calculator type was opened, unless sciTrackSet asks to skip it once. The mode
     * label exists only in modes 1 to 3.
     */
    private void setupSciCalTrack() {
        Log.d("Calculator", "setSciCalTrack");
        if (screenMode == 1 || screenMode == 2 || screenMode == 3) {
            if (!sciTrackSet) {
                TrackerUtils.getInstance().trackSciCalc(true);
            }
            modeText = findViewById(R.id.mode);
        } else {
            if (!sciTrackSet) {
                TrackerUtils.getInstance().trackNormalCalc(true);
            }
        }

        if (sciTrackSet) {
            sciTrackSet = false;
        }
    }

    /**
     * End action of the history fade-out.
     */
    private void hideCurrencyViews() {
        overflowDelButton.setVisibility(View.GONE);
        historyView.setVisibility(View.GONE);
    }


    /**
     * Changes the display state and applies its side effects. Setting the current state again does
     * nothing.
     */
    private void setState(CalculatorState state) {
        if (currentState == state) return;

        // Entering INPUT clears the result's mode and undoes showResult's transforms.
        if (state == CalculatorState.INPUT) {
            resultView.setMode(0, null);
            resetResultView();

            if (lastState == CalculatorState.RESULT) {
                lastState = state;
            }
        }

        currentState = state;

        // With a hidden result layout, RESULT, EVALUATE and ANIMATE show both views, ERROR shows
        // only the result, and the other states show only the formula.
        if (resultHidden) {
            if (currentState == CalculatorState.RESULT
                    || currentState == CalculatorState.EVALUATE
                    || currentState == CalculatorState.ANIMATE) {
                formulaView.setVisibility(View.VISIBLE);
                resultView.setVisibility(View.VISIBLE);
            } else if (currentState != CalculatorState.ERROR) {
                formulaView.setVisibility(View.VISIBLE);
                resultView.setVisibility(View.INVISIBLE);
            } else {
                formulaView.setVisibility(View.INVISIBLE);
                resultView.setVisibility(View.VISIBLE);
            }
        }

        // ERROR and every state except RESULT set the result colour, while RESULT keeps the
        // formula colour that showResult applied.
        if (currentState == CalculatorState.ERROR) {
            int errorColor =
                    ContextCompat.getColor(this, R.color.display_result_text_color);
            resultView.setTextColor(errorColor);
        } else if (currentState != CalculatorState.RESULT) {
            resultView.setTextColor(ContextCompat.getColor(this, R.color.display_result_text_color));
        }

        // Rebuilds the options menu, then updates formula focus for the new state.
        invalidateOptionsMenu();

        updateFormulaFocus();

    }

    /**
     * Clicks the landscape switch. onResume posts it after 300 ms when the activity was started
     * with the keyguard-scientific extra.
     */
    private void triggerOriVertClick() {
        findViewById(R.id.op_ori_vert).callOnClick();
    }


    /**
     * Runs from onPreCreate. It applies a landscape or portrait theme before the layout is set,
     * and waterfall displays use the ac8 portrait styles in both orientations.
     */
    private void applyThemeForOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (CalculatorUtils.isWaterfallDisplay()) {
                DeviceUtils.applyThemeStylesWithFlag(
                        this,
                        R.style.Theme_Calculator_ac8_hios_NoActionBar_port,
                        R.style.Theme_Calculator_ac8_xos_NoActionBar_port,
                        R.style.Theme_Calculator_ac8_itelos_NoActionBar_port,
                        false);
            } else {
                DeviceUtils.applyThemeStyles(
                        this,
                        R.style.Theme_Calculator_hios_NoActionBar_land,
                        R.style.Theme_Calculator_xos_NoActionBar_land,
                        R.style.Theme_Calculator_itelos_NoActionBar_land);
            }
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            getWindow().setAttributes(layoutParams);

        } else {
            if (CalculatorUtils.isWaterfallDisplay()) {
                DeviceUtils.applyThemeStylesWithFlag(
                        this,
                        R.style.Theme_Calculator_ac8_hios_NoActionBar_port,
                        R.style.Theme_Calculator_ac8_xos_NoActionBar_port,
                        R.style.Theme_Calculator_ac8_itelos_NoActionBar_port,
                        false);
            } else {
                DeviceUtils.applyThemeStyles(
                        this,
                        R.style.Theme_Calculator_hios_NoActionBar_port,
                        R.style.Theme_Calculator_xos_NoActionBar_port,
                        R.style.Theme_Calculator_itelos_NoActionBar_port);
            }
        }
    }

    /**
     * Main-thread half of a paste. It does nothing once the activity is destroyed. Otherwise it
     * replaces the whole input with the rebuilt text and places the caret so the same number of
     * characters remain to its right. For example, "12+3" with selection 3 rebuilt as "12+453"
     * puts the caret at 6 − 1 = 5.
     */
    private void onPasteTextApplied(String allStrFormula, String originalFormulaText, int selection) {
        if (isDestroyed()) return;
        clearInput();
        Log.d("Calculator", "onPaste formulaAddPasteText length = " + allStrFormula.length() + " formulaAddPasteText = " + allStrFormula);
        appendChars(allStrFormula, true);
        int finalSelection = originalFormulaText.substring(selection).length();
        finalSelection = formulaView.getText().length() - finalSelection;
        Log.d("Calculator", "onPaste, finalIndex = " + finalSelection);
        formulaView.setSelection(finalSelection);
    }

    /**
     * Offered to users who are not visitors or guests, except in landscape mode 1.
     */
    private void updateThunderWindowVisibility() {
        Log.d("Calculator", "setThunderWindowStatus");
        thunderButton.setVisibility(CalculatorUtils.isNotVisitorOrGuest()
                && screenMode != 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on the background executor. It reads the formula text and selection, builds the merged
     * text, and posts the result back to the main looper. A negative selection start means there
     * is no caret, so nothing is pasted.
     */
    private void pasteTextAsync(String rawText) {
        Log.d("Calculator", "onPasteForActionMode, moreChars = " + rawText);
        String originalFormulaText;
        Editable formulaTextEditable = formulaView.getText();
        Objects.requireNonNull(formulaTextEditable);
        originalFormulaText = formulaTextEditable.toString();
        int selection = formulaView.getSelectionStart();
        Log.d("Calculator", "onPasteForActionMode, selection = " + selection);
        if (selection < 0) return;
        String result = insertPastedText(originalFormulaText, rawText, selection);
        Calculator activity = this;
        String allStrFormula = result;
        postHandler.post(() ->
                activity.onPasteTextApplied(allStrFormula, originalFormulaText, selection)
        );
    }

    /**
     * Picks the layout and the requested orientation. The landscape layout is used when a
     * landscape override is stored, or when the landDark flag is set in mode 1, and it forces mode
     * 1. Modes 2 and 3 use the fold layout. The phone layout is locked to portrait unless the
     * device is foldable-capable and not inside that small window on the second display.
     */
    private void setViewAndOrientation() {
        Log.d("Calculator", "setViewAndOrientation: mScreenMode = " + screenMode);
        if (!shouldRestoreLandscape() && (!CalculatorApp.isLandDark() || screenMode != 1)) {
            if (screenMode != 2 && screenMode != 3) {
                setContentView(R.layout.activity_calculator_main);
                if (!CalculatorUtils.supportsFoldableScreen || CalculatorUtils.isThunderbackWindow(this) && CalculatorUtils.isSecondDisplay()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return;
                }
            } else {
                setContentView(R.layout.activity_calculator_main_fold);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        } else {
            Log.d("Calculator", "setViewAndOrientation: isLandDarkModeInvolved");
            screenMode = 1;
            setContentView(R.layout.activity_calculator_main_land);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            applyNavigationColor();
        }
    }

    /**
     * Stores the country code and the time it was saved in default preferences, in two separate
     * edits.
     */
    private static void saveLocation(String networkLocation) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CalculatorApp.getAppContext());
        preferences.edit().putString("exchangerate_local_code", networkLocation).apply();
        preferences.edit().putLong("exchangerate_location_update_time", System.currentTimeMillis()).apply();
    }

    /**
     * Shows the unit-converter tip under its button, offset by half the button's width. Dismissing
     * the tip removes the splash snapshot. Any exception from posting is logged.
     */
    private void showUnitTitleAfterLayout() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (unitConvertButton != null) {
            int xOff = unitConvertButton.getWidth() / 2;
            try {
                unitConvertButton.post(new Runnable() {
                    @Override
                    public void run() {
                        unitPopup = PopupTipHelper.showPopupTip(unitConvertButton,
                                getString(R.string.unit_title),
                                Gravity.END | Gravity.BOTTOM,
                                xOff,
                                0);
                        unitPopup.setOnDismissListener(() -> removeSnapshot());
                    }

                    private void removeSnapshot() {
                        StartingSurfaceUtil.INSTANCE.removeSplashSnapshot(Calculator.this);
                    }
                });
            } catch (Exception e) {
                Log.e("Calculator", "showAfter1501 error ", e);
            }
        }
    }

    /**
     * Newer path: hides the guide view and shows the unit-converter tip after 200 ms.
     */
    private void showCurrencyGuide(boolean needShow) {
        if (!needShow) {
            return;
        }
        currencyGuideView.setVisibility(View.GONE);
        Calculator activity = this;
        postHandler.postDelayed(() -> activity.showUnitTitleAfterLayout(), 200);
    }

    private void hideCurrencyGuide() {
        currencyGuideView.setVisibility(View.GONE);
    }

    /**
     * Older path: shows the guide view for 2 seconds.
     */
    private void showCurrencyGuideTimed(boolean needShow) {
        if (needShow) {
            currencyGuideView.setVisibility(View.VISIBLE);
            Calculator activity = this;
            new Handler().postDelayed(() -> activity.hideCurrencyGuide(), 2000);
        } else {
            currencyGuideView.setVisibility(View.GONE);
        }
    }

    /**
     * Registered as the history adapter's delete listener. For a position inside the list, it
     * pastes that entry's formula at the caret.
     */
    private void onFormulaClick(int position) {
        Log.d("Calculator", "onFormulaClick position = " + position);
        if (historyItems != null && !historyItems.isEmpty() && position >= 0 && position < historyItems.size()) {
            CharSequence formulaStr = historyItems.get(position).getFormula();
            if (formulaStr != null && formulaStr.length() > 0)
                postPaste(formulaStr.toString());
        }
    }

    /**
     * Reads the one-time guide flag and clears it, so the guide shows only on the first launch.
     * The platform version decides which guide style is used.
     */
    private void checkCurrencyGuide() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean needShowCurrencyGuide = preferences.getBoolean("exchangerate_show_Currency_Guide", true);
        if (needShowCurrencyGuide) {
            preferences.edit().putBoolean("exchangerate_show_Currency_Guide", false).apply();
        }
        if (CalculatorUtils.isVersion1501OrAbove()) {
            showCurrencyGuide(needShowCurrencyGuide);
        } else {
            showCurrencyGuideTimed(needShowCurrencyGuide);
        }
    }

    /**
     * Registered as the adapter's copy listener. It pastes the adapter's selected text with its
     * equals sign removed; the position is only logged.
     */
    private void onResultClick(int position) {
        Log.d("Calculator", "onResultClick position = " + position);
        CharSequence result = historyAdapter.getSelectedText();
        if (result != null && result.length() > 0) {
            postPaste(CalculatorUtils.removeEquals(historyAdapter.getSelectedText().toString()));
        }
    }

    /**
     * True while an evaluation is running or the formula has a text selection.
     */
    private boolean isInputBusy() {
        return (resultView.isEvaluating() || formulaView.hasSelection());
    }

    /**
     * Runs on the background executor. A network country that is non-empty and differs from the
     * server's answer wins. When the server returns nothing, nothing is saved, even if a network
     * country is known.
     */
    private void fetchLocation() {
        String location = fetchIpLocation();
        String networkLocation = CalculatorUtils.getNetworkCountry();
        Log.d("Calculator", "updateLocation: location = " + location + " networkLocation = " + networkLocation);
        if (location != null) {
            if (networkLocation != null && !networkLocation.isEmpty() && !networkLocation.equals(location)) {
                location = networkLocation;
            }
            String resultLocation = location;
            postHandler.post(() -> Calculator.saveLocation(resultLocation));
        }
    }

    /**
     * Decides how input continues from a shown result. A digit or operator key keeps the
     * expression and moves the history position to the end; any other key announces a clear and
     * empties the expression. The caret then goes to the end and the state returns to INPUT.
     */
    private void appendKey(int viewId) {
        int cursorPosition;
        if (KeyUtils.isDigitKey(viewId) || KeyUtils.isOperatorKey(viewId)) {
            evaluator.setHistoryPosition(evaluator.getHistoryCount());
            cursorPosition = evaluator.getCursorPosition();
        } else {
            announceCleared();
            evaluator.clear();
            cursorPosition = 0;
        }
        selectorIndex = cursorPosition;
        if (cursorEnabled)
            formulaView.setSelection(formulaView.getText().length());
        setState(CalculatorState.INPUT);
    }

    /**
     * When everything is already empty, it only runs an empty appendChars to redraw. Otherwise it
     * cancels any evaluation, announces the clear and resets.
     */
    private void clearInput() {
        if (isEvaluatorNull()) return;

        if (evaluator.getState(0L).isClear() && !hasUnprocessed()) {
            appendChars("", true);
            return;
        }
        finishEvaluate(true);
        announceCleared();
        resetCalculator();
    }

    private void fetchLocationAsync() {
        Calculator activity = this;
        BackgroundExecutor.getInstance().execute(() -> activity.fetchLocation());
    }

    /**
     * When the delete cancels a running evaluation, that cancel is the whole action. In RESULT,
     * the delete key clears everything, while the button clears and retypes the result so its last
     * character can be removed next.
     */
    private void deleteLast(boolean fromKey) {
        if (finishEvaluate(false)) {
            return;
        }
        int currentPosition;
        if (currentState == CalculatorState.RESULT) {
            if (fromKey) {
                clearInput();
                return;
            }
            String lastResult = resultView.getText().toString();
            clearInput();
            appendChars(lastResult, false);
        }
        setState(CalculatorState.INPUT);
        int formulaCaretIndex = getFormulaCaretIndex();
        // With the caret inside raw text, the character before the caret is removed. If the raw
        // text now starts with a key character, the formula caret moves back one and the raw text
        // is converted again.
        if (formulaCaretIndex > 0) {
            unprocessedChars = unprocessedChars.substring(0, formulaCaretIndex - 1) + unprocessedChars.substring(formulaCaretIndex, unprocessedChars.length());
            if (hasUnprocessed() && KeyUtils.keyIdForChar(unprocessedChars.charAt(0)) != -1) {
                currentPosition = formulaView.getSelectionStart();
                currentPosition = currentPosition > 0 ? currentPosition - 1 : currentPosition;
                selectorIndex = formulaView.deleteAtCursor(currentPosition, fromKey);
                appendChars("", true);
            }
        } else {
            // With the cursor enabled, the selector is snapped and the evaluator deletes at that
            // index, reporting through opMoved how far the selector must shift.
            if (cursorEnabled) {
                updateSelectorPosition(fromKey, false);
                opMoved.value = 0;
                evaluator.deleteAt(selectorIndex, opMoved);
                adjustAfterSelector();
            } else {
                evaluator.deleteKey();
            }
        }


        if (evaluator.getState(0L).isClear() && !hasUnprocessed()) {
            announceCleared();
        }
        refreshDisplay();
    }

    /**
     * Fast repeat presses are ignored, and only INPUT is handled. Pending raw text is reported as
     * an error, and an expression with no operators does nothing. History closes before an
     * explicit evaluation starts, and any exception it throws is logged.
     */
    private void onEquals() {
        if (ClickDebouncer.isRapidClick()) {
            return;
        }
        Log.d("Calculator", "onEquals, mCurrentState = " + currentState);
        if (currentState == CalculatorState.INPUT) {
            if (hasUnprocessed()) {
                setState(CalculatorState.EVALUATE);
                onEvaluationError(0L, R.string.error);
            } else if (evaluator.getState(0L).hasOperators()) {
                Log.d("Calculator", "onEquals, hasInterestingOps");
                setState(CalculatorState.EVALUATE);
                try {
                    if (historyVisible) {
                        historyVisible = false;
                        updateHistoryState();
                    }
                    evaluator.evaluateExplicit(0L, this, resultView);
                } catch (Exception | Error e) {
                    Log.e("Calculator", "onEquals error:" + e.getMessage());
                }
            }
        }
    }

    /**
     * One parenthesis key that picks what to insert. In RESULT it types "(".
     */
    private void onFullParen() {
        String formulaText = formulaView.getText().toString();
        int selectionStart = formulaView.getSelectionStart();
        if (currentState == CalculatorState.RESULT) {
            findViewById(R.id.lparen).callOnClick();
            return;
        }
        String leftParenRespurced = getString(R.string.lparen);
        String rightParenRespurced = getString(R.string.rparen);
        String rightSubString = formulaText.substring(selectionStart, formulaText.length());
        String formulaWithoutRightSubString = formulaText.substring(0, selectionStart);
        boolean isCloseParenAhead = isCloseParenAhead(rightSubString, rightParenRespurced, leftParenRespurced);
        boolean isCloseToLeftParen =
                shouldInsertParen(isCloseParenAhead, formulaWithoutRightSubString, leftParenRespurced, rightParenRespurced);
        // When the caret is inside an open "(" that has a ")" ahead, it types "()" and puts the
        // caret back between them.
        if (isCloseToLeftParen && isCloseParenAhead) {
            findViewById(R.id.lparen).callOnClick();
            int currentSelection = formulaView.getSelectionStart();
            findViewById(R.id.rparen).callOnClick();
            formulaView.setSelection(currentSelection);
        } else {
            // Otherwise it counts "(" minus ")" left of the caret: 0 types "(", any other value
            // types ")". For example, "(1+2" gives 1 → ")", and "(1)" gives 0 → "(".
            int error = formulaWithoutRightSubString.replace(rightParenRespurced, "").length()
                    - formulaWithoutRightSubString.replace(leftParenRespurced, "").length();
            View parenBtn = (error == 0) ? findViewById(R.id.lparen) : findViewById(R.id.rparen);
            parenBtn.callOnClick();
        }
    }

    /**
     * Shows the evaluator's formula followed by any raw text, which gets one extra token span
     * covering its length. Any exception is logged and the display is left unchanged.
     */
    void redisplayFormula() {
        try {
            Pair pair = evaluator.getState(0L).getFormulaDisplay(this);
            ArrayList tokenSpans = (ArrayList) pair.second;
            SpannableStringBuilder formula = (SpannableStringBuilder) pair.first;
            if (unprocessedChars != null) {
                formula.append(unprocessedChars);
                tokenSpans.add(new TokenSpan(true, unprocessedChars.length()));
            }
            formulaView.setTokenSpans(tokenSpans);
            formulaView.changeTextTo(formula);
            formulaView.setContentDescription(TextUtils.isEmpty(formula) ? getString(R.string.desc_formula) : null);
        } catch (Exception e) {
            Log.e("Calculator", "redisplayFormula: e = " + e.getMessage());
        }
    }

    /**
     * Clears the input and retypes the static lastExpression as pasted text. It does nothing when
     * no evaluator exists.
     */
    public void restoreSavedExpression() {
        Log.d("Calculator", "clearAndAddChars");
        if (evaluator == null) {
            Log.d("Calculator", "clearAndAddChars, evaluator is null");
            return;
        }
        clearInput();
        appendChars(lastExpression, true);
    }

    public void releaseEvaluator() {
        evaluator.release();
    }

    /**
     * Runs a background evaluation only in INPUT and only when the expression has operators.
     */
    public void evaluateInstant() {
        if (currentState == CalculatorState.INPUT && evaluator.getState(0L).hasOperators()) {
            if (isMonkeyTest()) {
                Log.d("Calculator", "evaluateInstantIfNecessary, running");
                return;
            }
            evaluator.evaluateInstant(0L, this, resultView);
        }
    }

    /**
     * Large-screen modes unlock rotation only when auto-rotate is on. Mode 0 requests portrait and
     * mode 1 landscape, while modes 4 and 5 keep the current request.
     */
    public void setScreenOrientationUser() {
        Log.d("Calculator", "screenOrientationUser, mScreenMode = " + screenMode);
        if (screenMode == 2 || screenMode == 3) {
            try {
                if (Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (screenMode == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (screenMode == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Back, escape and arrow keys get the default handling, and menu is consumed without any
     * action. Every other key first commits pending input.
     */
    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        Log.d("Calculator", "customOnKeyUp keyCode: " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_MENU:
                return true;
            default:
                break;
        }
        isInputBusy();
        commitPendingInput();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_ENTER:
                lastClickedView = eqButton;
                onEquals();
                return true;
            case KeyEvent.KEYCODE_CLEAR:
                lastClickedView = clrButton;
                clearInput();
                return true;
            case KeyEvent.KEYCODE_DEL:
                lastClickedView = delButton;
                deleteLast(true);
                return true;
            default: {
                finishEvaluate(false);
                // Maps the key and its meta state to a character. Combining accents and ignorable
                // or whitespace characters are consumed without input.
                int miscSymbol = event.getKeyCharacterMap().get(keyCode, event.getMetaState());
                if ((KeyCharacterMap.COMBINING_ACCENT & miscSymbol) != 0) {
                    // Ignore non-spacing accent characters
                    return true;
                }
                if (Character.isIdentifierIgnorable(miscSymbol) || Character.isWhitespace(miscSymbol)) {
                    return true;
                }
                char miscSymbolChar = (char) miscSymbol;
                if (miscSymbolChar == '=') {
                    lastClickedView = eqButton;
                    onEquals();
                } else {
                    updateSelectorPosition(true, true);
                    // The character is typed only when the formula is editing, or when raw text is
                    // pending and starts with a key character. Otherwise it is consumed and
                    // dropped.
                    if (!formulaView.isEditing() && (unprocessedChars == null || unprocessedChars.isEmpty() || KeyUtils.keyIdForChar(unprocessedChars.charAt(0)) == -1)) {
                        return true;
                    }
                    appendChars(String.valueOf(miscSymbolChar), true);
                    refreshDisplay();
                }
                return true;
            }
        }
    }

    /**
     * Runs before the layout is set: refreshes the waterfall edge data and applies the orientation
     * theme.
     */
    @Override
    public void onPreCreate() {
        CalculatorUtils.refreshWaterfallEdge(getBaseContext());
        applyThemeForOrientation();
    }

    /**
     * Each network change starts another background location lookup.
     */
    @Override
    public void onNetworkStateChanged(int state) {
        super.onNetworkStateChanged(state);
        fetchLocationAsync();
    }

    /**
     * Returns to INPUT and clears the result view's evaluation for that index.
     */
    @Override
    public void onEvaluationCleared(long timeStamp) {
        setState(CalculatorState.INPUT);
        resultView.clearEvaluation(timeStamp);
    }

    public boolean isResultHidden() {
        return resultHidden;
    }

    /**
     * Touches are swallowed during the result animation. An exception from normal dispatch is
     * logged and the event is reported as unhandled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (currentState == CalculatorState.ANIMATE) {
            Log.v("Calculator", "dispatchTouchEvent is animate, return");
            return true;
        }
        boolean handled = false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            isInputBusy();
        }
        try {
            handled = super.dispatchTouchEvent(event);
        } catch (Exception e) {
            Log.d("Calculator", "dispatchTouchEvent err: " + e);
        }
        return handled;
    }

    /**
     * Only index 0 is evaluated. During an explicit evaluation, the error is announced and shown.
     * Errors from instant evaluation in other input states only clear the result and leave the
     * state alone. INIT and INIT_FOR_RESULT, the restored states, show the error.
     */
    @Override
    public void onEvaluationError(long timeStamp, int error) {
        if (timeStamp != 0L) {
            throw new AssertionError("Unexpected error source");
        }

        if (currentState == CalculatorState.EVALUATE) {
            resultView.announceForAccessibility(getResources().getString(error));
        } else if (currentState != CalculatorState.INIT && currentState != CalculatorState.INIT_FOR_RESULT) {
            if (currentState != CalculatorState.ERROR) {
                resultView.clearResult();
            }
            return;
        }
        setState(CalculatorState.ERROR);
        resultView.showError(timeStamp, error);
    }

    /**
     * Animates a text-size change only in INPUT. The view starts at the size ratio with a
     * translation that keeps its bottom-end corner fixed, then returns to scale 1. For example,
     * from 40 to 30 the ratio is 0.75; with width 800 and end padding 20 the x offset is 0.25 ×
     * 380 = 95.
     */
    @Override
    public void onTextSizeAnimate(TextView textView, float targetSize) {

        if (currentState != CalculatorState.INPUT) return;

        float ratio = targetSize / textView.getTextSize();
        float textScaleDiff = 1.0f - ratio;
        float textTranslationX = textScaleDiff *
                (textView.getWidth() / 2.0f - textView.getPaddingEnd());

        float textTranslationY = textScaleDiff *
                (textView.getHeight() / 2.0f - textView.getPaddingBottom());

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(textView, View.SCALE_X, ratio, 1.0f),
                ObjectAnimator.ofFloat(textView, View.SCALE_Y, ratio, 1.0f),
                ObjectAnimator.ofFloat(textView, View.TRANSLATION_X, textTranslationX, 0.0f),
                ObjectAnimator.ofFloat(textView, View.TRANSLATION_Y, textTranslationY, 0.0f)
        );

        animatorSet.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();
    }

    @Override
    public void onEvaluationProgress(long index) {
        resultView.updateProgress(index);
    }

    /**
     * For action modes tagged "ACTION_MODE", scrolls the formula to its end.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        if (mode.getTag() == "ACTION_MODE") {
            formulaScroll.scrollTo(formulaView.getRight(), 0);
        }
    }

    /**
     * Ignored while input is busy. With history open it closes history; otherwise it runs the
     * default back handling, drops pending history work and restores the user orientation.
     */
    @Override
    public void onBackPressed() {
        if (!isInputBusy()) {
            if (historyVisible) {
                historyVisible = false;
                updateHistoryState();
                Log.v("Calculator", "onBackPressed, go back");
            } else {
                super.onBackPressed();
                mainHandler.removeCallbacks(historyRunnable);
                setScreenOrientationUser();
            }
        }
    }

    /**
     * Handles keypad presses. Every press vibrates once handling is done.
     */
    public void onButtonClick(View view) {
        lastClickedView = view;
        isInputBusy();
        commitPendingInput();
        int id = view.getId();
        switch (id) {
            case R.id.clr:
                clearInput();
                break;
            case R.id.del:
            case R.id.del_overflow:
                deleteLast(false);
                break;
            // "00" is two clicks of the "0" key, so each digit goes through the normal path.
            case R.id.digit_00:
                findViewById(R.id.digit_0).callOnClick();
                findViewById(R.id.digit_0).callOnClick();
                break;
            case R.id.eq:
                onEquals();
                break;
            case R.id.fullparen:
                onFullParen();
                break;
            // The orientation keys only request an orientation. onConfigurationChanged then swaps
            // or recreates the layout.
            case R.id.op_ori_hori:
                orientationOverride = true;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case R.id.op_ori_vert:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case R.id.toggle_inv: {
                boolean selected = !toggleInvButton.isSelected();
                toggleInvButton.setSelected(selected);
                setInverseMode(selected);
                break;
            }
            // In RESULT with an angle-dependent expression, the expression is reopened before the
            // mode switch so it is shown again. The result is then redrawn and re-evaluated,
            // unless raw text is pending.
            case R.id.toggle_mode: {
                finishEvaluate(false);
                boolean rad = !evaluator.isRadianMode(0L);
                if (currentState == CalculatorState.RESULT && evaluator.getState(0L).dependsOnAngleMode()) {
                    evaluator.setHistoryPosition(evaluator.getHistoryCount());
                    redisplayFormula();
                }
                evaluator.setRadianMode(rad);
                updateModeLabels(rad);
                resultView.redisplay();
                if (!hasUnprocessed()) {
                    evaluateInstant();
                }
                break;
            }
            default:
                handleKeyId(id);
                break;
        }
        CalculatorUtils.vibrate(getApplicationContext(), CalculatorUtils.getVibrationDuration());
    }

    /**
     * Handles the toolbar and history-panel buttons, ignoring clicks within 500 ms of the last
     * accepted one. An id not listed here throws.
     */
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onClick(View target) {
        if ((System.currentTimeMillis() - lastClickTime) < 500L) {
            Log.d("Calculator", "fast click");
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (target.getId()) {
            case R.id.img_history:
                if (!isFinishing()) {
                    historyVisible = !historyVisible;
                    updateHistoryState();
                }
                break;
            case R.id.img_invoke_thunderwindow:
                CalculatorUtils.startAppInMultiWindow();
                TrackerUtils.getInstance().trackSwitchSmallWindow();
                disableOriVertTemporarily();
                break;
            case R.id.img_currency:
                // Opening the currency screen drops pending history work and resets the
                // orientation request after 500 ms. The bundle asks the new activity for free
                // rotation in large-screen modes and user portrait otherwise.
                mainHandler.removeCallbacks(historyRunnable);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setScreenOrientationUser();
                    }
                }, 500);
                Intent currencyIntent = new Intent(this, CurrencyActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("tran:activity.orientation.overlay",
                        (screenMode == 2 || screenMode == 3) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                startActivity(currencyIntent, bundle);
                TrackerUtils.getInstance().trackExceptionCalc();
                break;
            case R.id.img_unitconvert:
                Intent unitIntent = new Intent(this, UnitConverterActivity.class);
                bundle = new Bundle();
                bundle.putInt("tran:activity.orientation.overlay", (screenMode == 2 || screenMode == 3) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                startActivity(unitIntent, bundle);
                TrackerUtils.getInstance().trackSwitchDimCl();
                break;
            case R.id.history_back:
                historyVisible = false;
                updateHistoryState();
                break;
            case R.id.history_clear:
                showClearHistoryDialog();
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + target.getId());
        }
    }

    /**
     * Closes history, re-applies the custom density and reclassifies the window, then picks the
     * lightest update that fits the change. The cases are: a density change, a swap between the
     * two large modes, the same phone mode, portrait to landscape, and any other change, which
     * recreates the activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (historyVisible) {
            dismissPrompt();
            historyVisible = false;
            updateHistoryState();
        }
        ThemeUtils.INSTANCE.applyCustomDensity(this);
        super.onConfigurationChanged(newConfig);
        int beforeScreenMode = screenMode;
        computeScreenMode(newConfig);
        if (infoDialog != null) {
            infoDialog.onConfigurationChanged(newConfig);
        }
        if (promptDialog != null) {
            promptDialog.onConfigurationChanged(newConfig);
        }
        // curDensity comes from onCreate, so the first change compares against the starting
        // density.
        lastDensity = curDensity;
        curDensity = newConfig.densityDpi;
        Log.d("Calculator", "onConfigurationChanged, mLastdensity = " + lastDensity +
                ", mCurDensity = " + curDensity +
                ", beforeScreenMode = " + beforeScreenMode +
                ", mScreenMode = " + screenMode);
        if (lastDensity != curDensity) {
            CalculatorApp.setRecreating(true);
            recreate();
        } else if (beforeScreenMode == 2 && screenMode == 3 ||
                beforeScreenMode == 3 && screenMode == 2) {
            // Switching between the two large-screen modes keeps the current layout.
        } else if ((beforeScreenMode == 1 && screenMode == 1)
                || (beforeScreenMode == 0 && screenMode == 0
                && !CalculatorUtils.isThunderbackWindow(this))) {
            // In the same phone mode, the layout is kept unless the language changed. The decimal
            // point is refreshed either way.
            if (!Locale.getDefault().getLanguage().equals(language)) {
                languageChanged = true;
                recreate();
            }
            updateDecimalPoint();
            Log.d("Calculator", "onConfigurationChanged, not recreate");
        } else if (beforeScreenMode == 0 && screenMode == 1) {
            Log.d("Calculator", "landscape size width " + newConfig.screenWidthDp + " " + getResources().getConfiguration().screenWidthDp);
            Log.d("Calculator", "landscape size height " + newConfig.screenHeightDp + " " + getResources().getConfiguration().screenHeightDp);
            setContentView(R.layout.activity_calculator_main_land);
            TrackerUtils.getInstance().trackSciCalc(false);
            if (CalculatorUtils.isWaterfallDisplay()) {
                DeviceUtils.applyThemeStylesWithFlag(
                        this,
                        R.style.Theme_Calculator_ac8_hios_NoActionBar_port,
                        R.style.Theme_Calculator_ac8_xos_NoActionBar_port,
                        R.style.Theme_Calculator_ac8_itelos_NoActionBar_port,
                        false);
            } else {
                DeviceUtils.applyThemeStyles(
                        this,
                        R.style.Theme_Calculator_hios_NoActionBar_land,
                        R.style.Theme_Calculator_xos_NoActionBar_land,
                        R.style.Theme_Calculator_itelos_NoActionBar_land);
            }
            ThemeUtils.INSTANCE.applyOsDefaultTheme(this);

            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            getWindow().setAttributes(layoutParams);
            applyNavigationColor();
            // The first swap rebinds every view, creates and attaches a new evaluator, and
            // restores the display. Later swaps skip this block because firstCreate is then false.
            if (firstCreate) {
                modeText = findViewById(R.id.mode);
                formulaView = findViewById(R.id.formula);
                resultView = findViewById(R.id.result);
                formulaScroll = findViewById(R.id.formula_container);
                currencyButton = findViewById(R.id.img_currency);
                oriVertButton = findViewById(R.id.op_ori_vert);
                oriHoriButton = findViewById(R.id.op_ori_hori);
                digit00Button = findViewById(R.id.digit_00);
                fullParenButton = findViewById(R.id.fullparen);
                lparenButton = findViewById(R.id.lparen);
                rparenButton = findViewById(R.id.rparen);
                historyButton = findViewById(R.id.img_history);
                unitConvertButton = findViewById(R.id.img_unitconvert);
                thunderButton = findViewById(R.id.img_invoke_thunderwindow);
                thunderButton.setOnClickListener(this);
                currencyButton.setOnClickListener(this);
                historyButton.setOnClickListener(this);
                unitConvertButton.setOnClickListener(this);
                evaluator = Evaluator.create(this);
                evaluator.setListener(evaluatorListener);
                resultView.attach(evaluator, 0L);
                KeyUtils.setActiveCalculator(this);
                delButton = findViewById(R.id.del);
                clrButton = findViewById(R.id.clr);
                historyRecycler = null;
                lparenButton.setVisibility(View.GONE);
                rparenButton.setVisibility(View.GONE);
                oriHoriButton.setVisibility(View.VISIBLE);
                fullParenButton.setVisibility(View.VISIBLE);
                uiHandler = new Handler();
                if (eqButton == null || eqButton.getVisibility() != View.VISIBLE) {
                    eqButton = findViewById(R.id.eq);
                }
                oriVertButton.setVisibility(View.GONE);
                digit00Button.setVisibility(View.VISIBLE);
                updateDecimalPoint();
                toggleInvButton = findViewById(R.id.toggle_inv);
                toggleModeButton = findViewById(R.id.toggle_mode);
                invertibleViews = new View[] {
                        findViewById(R.id.fun_sin),
                        findViewById(R.id.fun_cos),
                        findViewById(R.id.fun_tan),
                        findViewById(R.id.fun_ln),
                        findViewById(R.id.fun_log),
                };
                inverseOnlyViews = new View[] {
                        findViewById(R.id.fun_arcsin),
                        findViewById(R.id.fun_arccos),
                        findViewById(R.id.fun_arctan),
                        findViewById(R.id.fun_exp),
                        findViewById(R.id.fun_10pow),
                };
                historyStub = findViewById(R.id.history_set);
                if (CalculatorUtils.isHios) {
                    if (screenMode != 2 && screenMode != 3) {
                        findViewById(R.id.main_calculator_board).setVisibility(View.INVISIBLE);
                    }
                }
                formulaView.setOnContextMenuClickListener(contextMenuListener);
                formulaView.setOnDisplayMemoryOperationsListener(displayMemoryListener);
                formulaView.setCursorVisible(cursorEnabled);
                formulaView.setFocusable(cursorEnabled);
                formulaView.setFocusableInTouchMode(cursorEnabled);
                formulaView.setOnTextSizeChangeListener(this);
                formulaView.requestFocus();
                formulaView.addTextChangedListener(formulaTextWatcher);
                formulaView.setOnDragListener(dragListener);
                delButton.setOnLongClickListener(this);
                cursorSpaceWidth = this.getResources().getDimensionPixelOffset(R.dimen.cursor_space_width) + 1;
                restoreDisplay();
                firstCreate = false;
            }
            // After the swap, a saved result expression is retyped if the input is empty of it.
            if (!inKeyguardMode) {
                if (currentState == CalculatorState.INPUT && lastState == CalculatorState.RESULT && !Objects.equals(lastExpression, "")) {
                    restoreSavedExpression();
                }
            }
            // Landscape icons, touch listeners and window sizing are applied on every swap.
            updateButtonIcons(true);
            setTouchListeners();
            updateThunderLayout();
            setThunderNumberSizeWide();
        } else {
            // Before recreating, large-screen modes refresh the decimal point and unlock
            // orientation. A pending portrait-button press resets the toolbar views.
            ScreenUtils.requestInsetsRefresh(getWindow());
            if (screenMode == 3 || screenMode == 2) {
                updateDecimalPoint();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            Log.d("Calculator", "isOriPor = " + orientationOverride);
            if (orientationOverride) {
                orientationOverride = false;
                resetToolbarVisibility();
            }
            recreate();
        }
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        // Calls isInputBusy when a context menu closes.
        isInputBusy();
    }

    /**
     * Builds the activity. The screen mode must be computed before setViewAndOrientation, because
     * the layout depends on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (CalculatorUtils.supportsFoldableScreen) {
            DimensionUtils.applyFoldLayout(this);
        }

        super.onCreate(savedInstanceState);
        Log.d("Calculator", "onCreate");
        PrivacyUtils.showPrivacyPolicy(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        // The night mode, language and density captured here are compared later to decide about
        // overrides and recreation.
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        nightMode = uiModeManager.getNightMode();
        language = Locale.getDefault().getLanguage();
        configuration = getResources().getConfiguration();
        orientation = configuration.orientation;
        curDensity = configuration.densityDpi;
        mainHandler = new Handler();
        computeScreenMode(configuration);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(layoutParams);

        Intent intent = getIntent();
        if (intent != null) {
            keyguardHistory = intent.getBooleanExtra("KeyguardHistory", false);
            keyguardScientific = intent.getBooleanExtra("KeyguardScientific", false);
        }
        // The scientific extra is cleared on the stored intent, and onResume acts on it once.
        if (keyguardScientific) {
            intent.putExtra("KeyguardScientific", false);
            setIntent(intent);
        }

        setViewAndOrientation();
        orientationOverride = false;
        setupSciCalTrack();
        formulaView = findViewById(R.id.formula);
        resultView = findViewById(R.id.result);
        formulaScroll = findViewById(R.id.formula_container);
        thunderButton = findViewById(R.id.img_invoke_thunderwindow);
        currencyButton = findViewById(R.id.img_currency);
        overflowDelButton = findViewById(R.id.del_overflow);
        oriVertButton = findViewById(R.id.op_ori_vert);
        oriHoriButton = findViewById(R.id.op_ori_hori);
        digit00Button = findViewById(R.id.digit_00);
        fullParenButton = findViewById(R.id.fullparen);
        lparenButton = findViewById(R.id.lparen);
        rparenButton = findViewById(R.id.rparen);
        historyButton = findViewById(R.id.img_history);
        unitConvertButton = findViewById(R.id.img_unitconvert);
        if (CalculatorUtils.isVersion1501OrAbove()) {
            thunderButton.setImageResource(R.drawable.ic_invoke_thunderwindow_1501);
        } else {
            thunderButton.setImageResource(R.drawable.ic_invoke_thunderwindow);
        }

        thunderButton.setOnClickListener(this);
        currencyButton.setOnClickListener(this);
        historyButton.setOnClickListener(this);
        unitConvertButton.setOnClickListener(this);
        // Each instance creates its own evaluator and registers itself with KeyUtils as the active
        // calculator.
        evaluator = Evaluator.create(this);
        evaluator.setListener(evaluatorListener);
        resultView.attach(evaluator, 0L);
        KeyUtils.setActiveCalculator(this);
        updateThunderWindowVisibility();
        delButton = findViewById(R.id.del);
        clrButton = findViewById(R.id.clr);
        uiHandler = new Handler();
        mainSet = findViewById(R.id.main_calculator_set);
        padNumeric = findViewById(R.id.pad_numeric);
        padAdvanced = findViewById(R.id.pad_advanced);
        setupViewVisibility();
        updateDecimalPoint();

        toggleInvButton = findViewById(R.id.toggle_inv);
        toggleModeButton = findViewById(R.id.toggle_mode);

        // Read from the layout before any state is set, because setState uses it.
        resultHidden = resultView.getVisibility() == View.INVISIBLE;

        invertibleViews = new View[] {
                findViewById(R.id.fun_sin),
                findViewById(R.id.fun_cos),
                findViewById(R.id.fun_tan),
                findViewById(R.id.fun_ln),
                findViewById(R.id.fun_log),
        };
        inverseOnlyViews = new View[] {
                findViewById(R.id.fun_arcsin),
                findViewById(R.id.fun_arccos),
                findViewById(R.id.fun_arctan),
                findViewById(R.id.fun_exp),
                findViewById(R.id.fun_10pow),
        };

        formulaView.setOnContextMenuClickListener(contextMenuListener);
        formulaView.setOnDisplayMemoryOperationsListener(displayMemoryListener);
        formulaView.setCursorVisible(cursorEnabled);
        formulaView.setFocusable(cursorEnabled);
        formulaView.setFocusableInTouchMode(cursorEnabled);
        formulaView.setOnTextSizeChangeListener(this);
        formulaView.addTextChangedListener(formulaTextWatcher);
        formulaView.setOnDragListener(dragListener);
        formulaView.requestFocus();
        delButton.setOnLongClickListener(this);
        overflowDelButton.setOnLongClickListener(this);
        cursorSpaceWidth = this.getResources().getDimensionPixelOffset(R.dimen.cursor_space_width) + 1;
        updateMultiWindowVisibility();
        // A saved bundle restores the state and expression; a fresh start begins with an empty
        // INPUT expression and normal functions.
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        } else {
            currentState = CalculatorState.INPUT;
            evaluator.clear();
            setInverseMode(false);
        }
        restoreDisplay();
        currencyGuideView = findViewById(R.id.currency_guide);
        currencyGuideText = findViewById(R.id.currency_guide_tv);
        resetStatusPadding();
        refreshIcons();
        historyStub = findViewById(R.id.history_set);
        setTouchListeners();
        checkCurrencyGuide();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;

        // Opens history when the activity was started with the keyguard-history extra.
        handleKeyguardIntent(intent);
        refreshDeviceState();
        refreshDeviceFlags();
        fetchLocationAsync();
        // A landscape override is consumed once (reset to -1), and the result gets its full
        // portrait padding.
        if (shouldRestoreLandscape()) {
            CalculatorApp.setOrientationOverride(-1);
            LinearLayout.LayoutParams formula_result_layout = (LinearLayout.LayoutParams) resultView.getLayoutParams();
            resultView.setPadding((int) getResources().getDimension(R.dimen.result_padding_start),
                    (int) getResources().getDimension(R.dimen.result_padding_top),
                    (int) getResources().getDimension(R.dimen.result_padding_end),
                    (int) getResources().getDimension(R.dimen.result_padding_bottom));
            formula_result_layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            resultView.setLayoutParams(formula_result_layout);
        }
    }

    /**
     * Cleans up the activity. In landscape mode 1 without an override it requests portrait. A
     * pending language change is recorded on the application object, where the next instance's
     * restore finds it.
     */
    @Override
    protected void onDestroy() {
        if (screenMode == 1 && CalculatorApp.getOrientationOverride() == -1) {
            Log.d("Calculator", "onDestroy: Configuration.ORIENTATION_PORTRAIT");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Log.d("Calculator", "onDestroy, mLanguageIsChanged = " + languageChanged);
        if (languageChanged) {
            CalculatorApp.setLanguageChanged(true);
        }
        super.onDestroy();
        Log.d("Calculator", "onDestroy");
        MarkPointUtil.release();
        SoundPoolUtils.getInstance().release();
        // The evaluator is released only when both the formula and the saved expression are empty.
        releaseEvaluatorIfEmpty();
        if (formulaScroll != null) {
            ViewTreeObserver obs = formulaScroll.getViewTreeObserver();
            if (obs.isAlive()) {
                obs.removeOnPreDrawListener(preDrawListener);
            }
        }
        if (formulaView != null) {
            formulaView.removeTextChangedListener(formulaTextWatcher);
        }
        // Pending work on every handler is removed so no delayed action runs against a destroyed
        // activity.
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
        if (postHandler != null) {
            postHandler.removeCallbacksAndMessages(null);
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
        uiHandler.removeCallbacks(scrollFixRunnable);
    }

    /**
     * A long press on either delete key clears all input.
     */
    @Override
    public boolean onLongClick(View view) {
        lastClickedView = view;
        if (view.getId() == R.id.del || view.getId() == R.id.del_overflow) {
            clearInput();
            return true;
        }
        return false;
    }

    /**
     * The network receiver registered in onResume is unregistered here, so the two calls stay
     * paired.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Calculator", "onPause, btn = " + (lastClickedView == null));
        dismissPrompt();
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * A return from the background makes the next onStart skip retyping the saved expression,
     * unless the keyguard mode is set.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("Calculator", "onRestart, mInKeyguardMode = " + inKeyguardMode);
        if (!inKeyguardMode) {
            enterOnStart = true;
        }
    }

    /**
     * Registers the network receiver. History stays open only when it was opened from the
     * keyguard; the keyguard flags are then cleared. The scientific flag switches to landscape
     * after 300 ms.
     */
    @Override
    protected void onResume() {
        Log.d("Calculator", "onResume");
        super.onResume();
        Log.d("Calculator", "onResume, mCurrentState = " + currentState + ", hasFocus = " + formulaView.hasFocus());
        connectivityReceiver = new BaseActivity.NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, filter);
        if (CalculatorUtils.isThunderbackWindow(this)) {
            thunderButton.setVisibility(View.GONE);
        }
        if (historyVisible && !keyguardHistory) {
            historyVisible = false;
            updateHistoryState();
        }
        keyguardHistory = false;
        Log.d("Calculator", "onResume, mKeyguardScientific = " + keyguardScientific);
        if (keyguardScientific) {
            keyguardScientific = false;
            Calculator activity = this;
            new Handler().postDelayed(() -> activity.triggerOriVertClick(), 300);
        }
        Log.d("Calculator", "onResume, end");
    }

    /**
     * Saves the state unless the keyguard mode is set.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (inKeyguardMode) {
            return;
        }
        // The evaluator prepares its state before writing. Cancelling the animator fires its end
        // listener, which moves the state from ANIMATE to RESULT before the state is written.
        evaluator.prepareSave(true);

        if (currentAnimator != null) {
            currentAnimator.cancel();
        }

        super.onSaveInstanceState(outState);
        Log.d("Calculator", "onSaveInstanceState: ");
        outState.putInt("Calculator_screem_mode", screenMode);
        outState.putBoolean("language_changed", languageChanged);
        languageChanged = false;
        outState.putInt("Calculator_display_state", currentState.ordinal());
        outState.putCharSequence("Calculator_unprocessed_chars", unprocessedChars);

        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        try (ObjectOutput out = new ObjectOutputStream(boas)) {
            evaluator.writeState(out);
        } catch (IOException e) {
            // Writing to an in-memory stream is not expected to fail, so an IOException is treated
            // as impossible.
            throw new AssertionError("Impossible IO exception", e);
        }

        // The static copies let the next instance's onStart retype the expression even without a
        // bundle.
        lastState = currentState;
        TextView display = (currentState == CalculatorState.RESULT ? resultView : formulaView);
        lastExpression = String.valueOf(display.getText());
        outState.putByteArray("Calculator_eval_state", boas.toByteArray());

        if (toggleInvButton != null) {
            outState.putBoolean("Calculator_inverse_mode", toggleInvButton.isSelected());
        }
        evaluator.flushState();
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // When night mode changed, the screen mode is stored as an orientation override; onCreate
        // restores landscape when it equals 1.
        if (nightMode != uiModeManager.getNightMode()) {
            CalculatorApp.setOrientationOverride(screenMode);
        }
    }

    /**
     * The first onStart after onRestart or a language change only clears enterOnStart. Otherwise,
     * unless the keyguard mode is set, the saved expression is retyped, and a saved error is shown
     * again over that expression.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("Calculator", "onStart, mEnterOnStart = " + enterOnStart);
        if (enterOnStart) {
            enterOnStart = false;
            return;
        }
        if (!inKeyguardMode) {
            if (lastState != CalculatorState.RESULT || (currentState == CalculatorState.INPUT && !Objects.equals(lastExpression, ""))) {
                restoreSavedExpression();
            }
        }

        if (!inKeyguardMode && lastState == CalculatorState.ERROR && currentState == CalculatorState.INPUT && !Objects.equals(lastExpression, "")) {
            setState(CalculatorState.ERROR);
            resultView.showErrorText(R.string.error);
        }
    }

    /**
     * When the unit tip is still showing, the splash snapshot is removed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (unitPopup != null && unitPopup.isShowing()) {
            StartingSurfaceUtil.INSTANCE.removeSplashSnapshot(this);
        }
    }

    /**
     * Never consumes the touch, so clicks still reach onClick handling.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    /**
     * Any user input ends the result animation at once, and its end listener sets RESULT.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (currentAnimator != null) {
            currentAnimator.end();
        }
    }

    /**
     * Builds one null entry per history record, or a single default HistoryItem with the clear
     * button hidden when there is no history. The back arrow is mirrored for right-to-left
     * locales.
     */
    public void showHistory() {
        Log.d("Calculator", "showHistory start");
        evaluator.getState(0L);
        long historyCount = evaluator.getHistoryCount();
        ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();
        for (long i = 0; i < historyCount; i++) {
            items.add(null);
        }
        if (ScreenUtils.isRtl(getApplicationContext())) {
            historyView.findViewById(R.id.history_back).setScaleX(-1);
        } else {
            historyView.findViewById(R.id.history_back).setScaleX(1);
        }
        if (items.isEmpty()) {
            items.add(new HistoryItem());
            historyClearButton.setVisibility(View.GONE);
        } else {
            historyClearButton.setVisibility(View.VISIBLE);
        }
        historyItems = items;
        historyAdapter.setItems(items);
        historyAdapter.setHideResults(isResultHidden());
        Calculator activity = this;
        historyAdapter.setDeleteListener(position -> activity.onFormulaClick(position));
        historyAdapter.setCopyListener(position -> activity.onResultClick(position));
        historyAdapter.notifyDataSetChanged();
        Log.d("Calculator", "showHistory finished");
    }

    /**
     * Only index 0 is evaluated. In INPUT, only the result view updates. Otherwise showResult
     * animates when the state is EVALUATE and saves quietly for the restored and result states.
     */
    @Override
    public void onEvaluationResult(
            long timeStamp, int initLength, int requestedPrecision, int msd, String truncatedWholeNumber) {
        if (timeStamp != 0L) {
            throw new AssertionError("Unexpected evaluation result index\n");
        }
        invalidateOptionsMenu();

        resultView.showEvaluation(timeStamp, initLength, requestedPrecision, msd, truncatedWholeNumber);
        if (currentState != CalculatorState.INPUT) {
            showResult(currentState == CalculatorState.EVALUATE, currentState == CalculatorState.INIT_FOR_RESULT || currentState == CalculatorState.RESULT);
        }
    }

    /**
     * Lazily builds the panel, then syncs the history icon, the overflow delete button (mode 0
     * only), the stub and the pads with historyVisible, and starts the cross-fade.
     */
    protected void updateHistoryState() {
        Log.d("Calculator", "updateHistoryState");
        if (historyRecycler == null) {
            initHistory();
        }
        if (screenMode == 0) {
            if (overflowDelButton != null) {
                overflowDelButton.setVisibility(historyVisible ? View.VISIBLE : View.GONE);
            }
        }
        if (historyVisible) {
            showHistory();
            TrackerUtils.getInstance().trackHistory();
            CalculatorUtils.applyPlatformIconColor(getBaseContext(), findViewById(R.id.img_history), R.drawable.ic_history_lighten_icon,
                    R.drawable.ic_history_lighten_icon, R.drawable.ic_history_lighten_icon_xos);
        } else {
            historyButton.setImageResource(R.drawable.ic_history_icon);
        }
        if (historyStub != null) {
            historyStub.setVisibility(historyVisible ? View.VISIBLE : View.GONE);
        }

        if (screenMode == 0) {
            findViewById(R.id.pad_numeric_number).setVisibility(historyVisible ? View.INVISIBLE : View.VISIBLE);
        } else if (screenMode == 1 || screenMode == 2 || screenMode == 3) {
            findViewById(R.id.pad_numeric_advanced).setVisibility(historyVisible ? View.INVISIBLE : View.VISIBLE);
        }

        updatePadVisibility();
    }

    /**
     * Drops raw text, the result and the expression, and returns to INPUT.
     */
    public void resetCalculator() {
        unprocessedChars = null;
        resultView.clearResult();
        evaluator.clear();
        setState(CalculatorState.INPUT);
        redisplayFormula();
    }

    /**
     * Clears history, resets the input and empties the formula view.
     */
    public void clearHistory() {
        evaluator.clearHistory();
        resetCalculator();
        evaluatorListener.onCleared();
    }

    /**
     * Detaches and releases the evaluator only when the formula view and the saved expression are
     * both empty, so a later instance can still restore the expression otherwise.
     */
    public void releaseEvaluatorIfEmpty() {
        if (evaluator != null) {
            if (formulaView != null && formulaView.length() <= 0 && lastExpression.length() == 0) {
                Log.d("Calculator", "destroy evaluator");
                KeyUtils.setActiveCalculator(null);
                evaluator.setListener(null);
                releaseEvaluator();
                evaluator = null;
            }
        }
    }

    /**
     * Marker type for the formula view's memory-operations listener. It has no methods.
     */
    public interface CalculatorCallback {
    }

    /**
     * Display states. Ordinals are saved in the instance bundle, so the order of the constants is
     * part of the saved format.
     */
    private enum CalculatorState {
        INPUT,
        EVALUATE,
        INIT,
        INIT_FOR_RESULT,
        ANIMATE,
        RESULT,
        ERROR,
    }
}
