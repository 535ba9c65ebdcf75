package com.transsion.calculator;

/**
 * One calculation of the history: the formula and its result as shown. An item made with no arguments
 * stands for an empty history.
 */
public class HistoryItem {
    private final CharSequence formula;
    private final String result;

    public HistoryItem() {
        this(null, null);
    }

    public HistoryItem(CharSequence formula, String result) {
        this.formula = formula;
        this.result = result;
    }

    public CharSequence getFormula() {
        return formula;
    }

    public String getResult() {
        return result;
    }
}
