package com.transsion.calculator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The formula line. Its text size steps down from the maximum to the minimum as the formula grows, its
 * caret never stops inside a key's text (such as "sin("), and a paste goes to the calculator: at the
 * caret, or in place of the whole formula when text is selected.
 */
public class CalculatorFormula extends AlignedEditText {
    /** Paste at the caret. */
    static final String PASTE_ACTION_MODE = "PASTE_ACTION_MODE";
    /** Paste over a selection: the whole formula is replaced. */
    static final String PASTE_SELECTION = "PASTE_SELECTION";
    static final String ACTION_MODE = "ACTION_MODE";

    public interface TextSizeChangeListener {
        /** The text size just changed; oldSize is the size it had. */
        void onTextSizeAnimate(TextView textView, float oldSize);
    }

    public interface OnContextMenuClickListener {
        boolean onPaste(ClipData clip, String mode);
    }

    private final float maxTextSize;
    private final float minTextSize;
    private final float stepTextSize;
    private final Paint measurePaint = new Paint();
    private ArrayList<TokenSpan> tokenSpans = new ArrayList<>();
    /** The caret position to take with the next text, or -1 to keep the caret. */
    private int pendingSelection = -1;
    private TextSizeChangeListener textSizeListener;
    private OnContextMenuClickListener contextMenuListener;
    private Calculator.CalculatorCallback memoryListener;

    public CalculatorFormula(Context context, AttributeSet attrs) {
        super(context, attrs);
        boolean thunder = CalculatorUtils.isThunderbackWindow(context);
        TypedArray array = context.obtainStyledAttributes(attrs, CalculatorFormulaAttrs.CalculatorFormula);
        maxTextSize = array.getDimension(thunder ? CalculatorFormulaAttrs.CalculatorFormula_maxTextSizeThunder
                : CalculatorFormulaAttrs.CalculatorFormula_maxTextSize, getTextSize());
        minTextSize = array.getDimension(thunder ? CalculatorFormulaAttrs.CalculatorFormula_minTextSizeThunder
                : CalculatorFormulaAttrs.CalculatorFormula_minTextSize, getTextSize());
        stepTextSize = array.getDimension(thunder ? CalculatorFormulaAttrs.CalculatorFormula_stepTextSizeThunder
                : CalculatorFormulaAttrs.CalculatorFormula_stepTextSize, maxTextSize - minTextSize);
        array.recycle();
        setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
        ActionMode.Callback tagger = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.setTag(ACTION_MODE);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        setCustomSelectionActionModeCallback(tagger);
        setCustomInsertionActionModeCallback(tagger);
    }

    public void setOnTextSizeChangeListener(TextSizeChangeListener listener) {
        textSizeListener = listener;
    }

    public void setOnContextMenuClickListener(OnContextMenuClickListener listener) {
        contextMenuListener = listener;
    }

    public void setOnDisplayMemoryOperationsListener(Calculator.CalculatorCallback listener) {
        memoryListener = listener;
    }

    public float getMinimumTextSize() {
        return minTextSize;
    }

    /** The text size this formula takes to show text: the largest step that fits its width. */
    public float measureText(String text) {
        View parent = getParent() instanceof View ? (View) getParent() : this;
        float width = parent.getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) {
            return maxTextSize;
        }
        measurePaint.set(getPaint());
        float size = maxTextSize;
        while (size > minTextSize) {
            measurePaint.setTextSize(size);
            if (measurePaint.measureText(text) <= width) {
                break;
            }
            size = Math.max(minTextSize, size - stepTextSize);
        }
        return size;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTextSize();
    }

    private void updateTextSize() {
        if (minTextSize == 0) {
            return;
        }
        float oldSize = getTextSize();
        float size = measureText(getText().toString());
        if (size != oldSize) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            if (textSizeListener != null) {
                textSizeListener.onTextSizeAnimate(this, oldSize);
            }
        }
    }

    public void clearFormula() {
        pendingSelection = -1;
        setText("");
    }

    public void setTokenSpans(ArrayList<TokenSpan> spans) {
        tokenSpans = spans;
    }

    /**
     * The caret position nearest to position that is not inside a key's text. Inserting goes before or
     * after such a key as isCursorRight says; deleting goes after it, so that the key itself is deleted.
     */
    public int moveSelector(int position, boolean apply, boolean isCursorRight, boolean isExpand) {
        int start = 0;
        for (TokenSpan span : tokenSpans) {
            int end = start + span.getLength();
            if (position > start && position < end && !span.canSplit()) {
                position = isExpand && !isCursorRight ? start : end;
                break;
            }
            start = end;
        }
        position = Math.max(0, Math.min(position, length()));
        if (apply) {
            setSelection(position);
        }
        return position;
    }

    /** Moves the caret by delta once the next text is shown; steps add up until then. */
    public void adjustSelector(int delta) {
        pendingSelection = (pendingSelection >= 0 ? pendingSelection : getSelectionStart()) + delta;
    }

    /** Deletes the character at position and puts the caret there. */
    public int deleteAtCursor(int position, boolean fromKey) {
        if (position >= 0 && position < length()) {
            getText().delete(position, position + 1);
        }
        int caret = Math.max(0, Math.min(position, length()));
        setSelection(caret);
        return caret;
    }

    /** True while the caret shows: typed characters then go into the formula. */
    public boolean isEditing() {
        return isCursorVisible();
    }

    /** Shows text; the caret takes its pending position, or stays at the end if it was there. */
    public void changeTextTo(SpannableStringBuilder text) {
        boolean pending = pendingSelection >= 0;
        int selection = pending ? pendingSelection : getSelectionStart();
        boolean atEnd = !pending && selection >= length();
        pendingSelection = -1;
        setText(text);
        setSelection(atEnd ? length() : Math.max(0, Math.min(selection, length())));
    }

    /**
     * Typed characters, delete and enter are not edited in here: the calculator takes them on key up
     * and shows what it makes of them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getUnicodeChar() != 0 && !event.isCtrlPressed() || keyCode == KeyEvent.KEYCODE_DEL
                || keyCode == KeyEvent.KEYCODE_FORWARD_DEL || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if ((id == android.R.id.paste || id == android.R.id.pasteAsPlainText) && contextMenuListener != null) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null) {
                contextMenuListener.onPaste(clip, hasSelection() ? PASTE_SELECTION : PASTE_ACTION_MODE);
            }
            return true;
        }
        return super.onTextContextMenuItem(id);
    }
}
