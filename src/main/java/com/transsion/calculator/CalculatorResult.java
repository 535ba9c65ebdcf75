package com.transsion.calculator;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The result line: the live preview while typing, the result after "=", or an error.
 */
public class CalculatorResult extends AppCompatTextView {
    private Evaluator evaluator;
    private long index;
    private boolean showingResult;

    public CalculatorResult(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attach(Evaluator evaluator, long index) {
        this.evaluator = evaluator;
        this.index = index;
    }

    /**
     * 0: typing. 1: restored while typing, the preview is evaluated again. 2: a restored result or error,
     * evaluated again and reported to the calculator as such.
     */
    public void setMode(int mode, Calculator calculator) {
        if (mode == 1 && calculator != null) {
            calculator.evaluateInstant();
        } else if (mode == 2 && calculator != null && !evaluator.getState(index).isClear()) {
            evaluator.evaluateExplicit(index, calculator, this);
        }
    }

    public boolean isEmpty() {
        return getText().length() == 0;
    }

    public void clearResult() {
        show("");
    }

    private void show(CharSequence text) {
        showingResult = false;
        setText(text);
    }

    public void showEvaluation(long index, int initLength, int requestedPrecision, int msd, String truncatedWholeNumber) {
        setText(evaluator.getResultText(index));
        showingResult = true;
    }

    public void showError(long index, int errorResId) {
        show(getContext().getText(errorResId));
    }

    public void showErrorText(int errorResId) {
        show(getContext().getText(errorResId));
    }

    /** A result that takes a while shows an ellipsis until it comes. */
    public void updateProgress(long index) {
        show(getContext().getText(R.string.evaluating));
    }

    public boolean isEvaluating() {
        return evaluator != null && evaluator.isEvaluating(index);
    }

    public void clearEvaluation(long index) {
        show("");
    }

    /** Shows the last result again, as the evaluator formats it now. */
    public void redisplay() {
        if (showingResult) {
            setText(evaluator.getResultText(index));
        }
    }
}
