package com.transsion.calculator;

import android.content.Context;

/**
 * Maps keypad keys to the text they put in the formula, and text back to keys. A function key's text
 * ends with its "(" (e.g. "sin("), so a formula pasted back gives the same keys.
 */
public class KeyUtils {
    private static final int[][] KEY_TEXTS = {
            {R.id.digit_0, R.string.digit_0}, {R.id.digit_1, R.string.digit_1}, {R.id.digit_2, R.string.digit_2},
            {R.id.digit_3, R.string.digit_3}, {R.id.digit_4, R.string.digit_4}, {R.id.digit_5, R.string.digit_5},
            {R.id.digit_6, R.string.digit_6}, {R.id.digit_7, R.string.digit_7}, {R.id.digit_8, R.string.digit_8},
            {R.id.digit_9, R.string.digit_9},
            {R.id.op_add, R.string.op_add}, {R.id.op_sub, R.string.op_sub}, {R.id.op_mul, R.string.op_mul},
            {R.id.op_div, R.string.op_div}, {R.id.op_pct, R.string.op_pct}, {R.id.op_pow, R.string.op_pow},
            {R.id.op_fact, R.string.op_fact}, {R.id.op_sqrt, R.string.op_sqrt}, {R.id.op_sqr, R.string.op_sqr},
            {R.id.const_pi, R.string.const_pi}, {R.id.const_e, R.string.const_e},
            {R.id.lparen, R.string.lparen}, {R.id.rparen, R.string.rparen},
            {R.id.fun_sin, R.string.fun_sin}, {R.id.fun_cos, R.string.fun_cos}, {R.id.fun_tan, R.string.fun_tan},
            {R.id.fun_arcsin, R.string.fun_arcsin}, {R.id.fun_arccos, R.string.fun_arccos},
            {R.id.fun_arctan, R.string.fun_arctan}, {R.id.fun_ln, R.string.fun_ln}, {R.id.fun_log, R.string.fun_log},
            {R.id.fun_exp, R.string.fun_exp}, {R.id.fun_10pow, R.string.fun_10pow},
    };
    /** Function keys, the longer names first so that "sin⁻¹(" is found before "sin(". */
    private static final int[] FUNCTIONS = {R.id.fun_arcsin, R.id.fun_arccos, R.id.fun_arctan, R.id.fun_sin,
            R.id.fun_cos, R.id.fun_tan, R.id.fun_ln, R.id.fun_log, R.id.fun_exp, R.id.op_sqrt};
    /** The exponent mark of a result in scientific notation, "1.5E20", reads as ×10^(. */
    private static final char EXPONENT = 'E';

    private static Calculator activeCalculator;

    /** The calculator whose resources name the keys; null when none is shown. */
    public static void setActiveCalculator(Calculator calculator) {
        activeCalculator = calculator;
    }

    private static Context context() {
        return activeCalculator != null ? activeCalculator : CalculatorApp.getAppContext();
    }

    public static String getKeyText(Context context, int id) {
        if (id == R.id.dec_point) {
            return CalculatorUtils.getDecimalSeparatorString();
        }
        for (int[] keyText : KEY_TEXTS) {
            if (keyText[0] == id) {
                return context.getString(keyText[1]);
            }
        }
        return "";
    }

    /** The key that types this character, or -1. Letters are left to findSymbolAt and findFunctionAt. */
    public static int keyIdForChar(char c) {
        if (c >= '0' && c <= '9') {
            return digitKey(c - '0');
        }
        if (c == CalculatorUtils.getDecimalSeparatorString().charAt(0)
                || c == '.' && CalculatorUtils.getGroupingSeparator() != '.') {
            return R.id.dec_point;
        }
        switch (c) {
            case '+':
                return R.id.op_add;
            case '-':
            case '\u2212':
                return R.id.op_sub;
            case '*':
            case '\u00D7':
                return R.id.op_mul;
            case '/':
            case '\u00F7':
                return R.id.op_div;
            case '%':
                return R.id.op_pct;
            case '^':
                return R.id.op_pow;
            case '!':
                return R.id.op_fact;
            case '\u00B2':
                return R.id.op_sqr;
            case '(':
                return R.id.lparen;
            case ')':
                return R.id.rparen;
            case '\u03C0':
                return R.id.const_pi;
            default:
                return -1;
        }
    }

    /** '.' becomes the locale's decimal separator and ',' its grouping separator. */
    public static String localize(String text) {
        String decimal = CalculatorUtils.getDecimalSeparatorString();
        String grouping = String.valueOf(CalculatorUtils.getGroupingSeparator());
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            builder.append(c == '.' ? decimal : c == ',' ? grouping : String.valueOf(c));
        }
        return builder.toString();
    }

    /** 0 to 9 for a digit key, 10 for any other key. */
    public static int digitValue(int id) {
        for (int digit = 0; digit < 10; digit++) {
            if (digitKey(digit) == id) {
                return digit;
            }
        }
        return 10;
    }

    /** The key of a digit from 0 to 9: the key table begins with them, in order. */
    static int digitKey(int digit) {
        return KEY_TEXTS[digit][0];
    }

    /** The constant e written as a letter, where no function name starts; otherwise -1. */
    public static int findSymbolAt(String text, int index) {
        String e = context().getString(R.string.const_e);
        if (text.startsWith(e, index) && findFunctionAt(text, index) == -1) {
            return R.id.const_e;
        }
        return -1;
    }

    /** The function key whose name starts at index (√ included, and E as ×10^), or -1. */
    public static int findFunctionAt(String text, int index) {
        int[] match = matchFunction(text, index);
        return match == null ? -1 : match[0];
    }

    /**
     * The index just past the function name that starts at index, past its "(" too, or index itself
     * when no function name starts there.
     */
    public static int functionEnd(String text, int index) {
        int[] match = matchFunction(text, index);
        return match == null ? index : match[1];
    }

    /** The function key and the end of its name, or null. */
    private static int[] matchFunction(String text, int index) {
        if (index < text.length() && text.charAt(index) == EXPONENT) {
            return new int[] {R.id.fun_10pow, index + 1};
        }
        Context context = context();
        for (int id : FUNCTIONS) {
            String name = getKeyText(context, id);
            if (text.startsWith(name, index)) {
                return new int[] {id, index + name.length()};
            }
        }
        return null;
    }

    public static boolean isDigitKey(int id) {
        return digitValue(id) != 10 || id == R.id.dec_point;
    }

    public static boolean isOperatorKey(int id) {
        return id == R.id.op_add || id == R.id.op_sub || id == R.id.op_mul || id == R.id.op_div
                || id == R.id.op_pow || id == R.id.op_pct || id == R.id.op_fact || id == R.id.op_sqr;
    }
}
