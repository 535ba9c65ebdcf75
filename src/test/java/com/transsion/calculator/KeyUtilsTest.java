/*
 * Checks the static KeyUtils lookups that map typed and pasted characters to key ids. They cover
 * single characters, including × and − as well as * and -, digit values and key classes, the
 * locale's decimal separator, and function names or symbols found at a position in a string. A
 * return of -1 means no key. One test changes the process-wide default locale, so the @After
 * method puts Locale.US back for the tests that follow.
 */
package com.transsion.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/** How typed and pasted text maps to the calculator's keys. */
public class KeyUtilsTest extends RunningApp {
    @After
    public void restoreLocale() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void charactersMapToKeys() {
        assertEquals(R.id.digit_7, KeyUtils.keyIdForChar('7'));
        assertEquals(R.id.op_mul, KeyUtils.keyIdForChar('*'));
        assertEquals(R.id.op_mul, KeyUtils.keyIdForChar('×'));
        assertEquals(R.id.op_div, KeyUtils.keyIdForChar('/'));
        assertEquals(R.id.op_sub, KeyUtils.keyIdForChar('-'));
        assertEquals(R.id.op_sub, KeyUtils.keyIdForChar('−'));
        assertEquals(R.id.dec_point, KeyUtils.keyIdForChar('.'));
        // Under the US locale a comma is only a grouping sign and maps to no key.
        assertEquals(-1, KeyUtils.keyIdForChar(','));
        assertEquals(-1, KeyUtils.keyIdForChar('s'));
        assertEquals(7, KeyUtils.digitValue(R.id.digit_7));
        // A key that is not a digit, such as op_add, yields 10, outside the range 0 to 9.
        assertEquals(10, KeyUtils.digitValue(R.id.op_add));
        assertTrue(KeyUtils.isDigitKey(R.id.dec_point));
        assertTrue(KeyUtils.isOperatorKey(R.id.op_fact));
        assertFalse(KeyUtils.isOperatorKey(R.id.fun_sin));
    }

    @Test
    public void separatorsFollowTheLocale() {
        Locale.setDefault(Locale.GERMANY);
        // Under Locale.GERMANY the comma becomes the decimal point and '.' no longer maps to a
        // key.
        assertEquals(R.id.dec_point, KeyUtils.keyIdForChar(','));
        assertEquals(-1, KeyUtils.keyIdForChar('.'));
        // localize swaps both separators: "1,234.5" becomes "1.234,5".
        assertEquals("1.234,5", KeyUtils.localize("1,234.5"));
    }

    @Test
    public void namesMapToFunctions() {
        assertEquals(R.id.fun_arcsin, KeyUtils.findFunctionAt("2sin⁻¹(1)", 1));
        // In "2sin⁻¹(1)" the name runs over indexes 1 to 5 and '(' sits at 6, so the end, 7, lies
        // just past the opening parenthesis.
        assertEquals(7, KeyUtils.functionEnd("2sin⁻¹(1)", 1));
        assertEquals(R.id.fun_sin, KeyUtils.findFunctionAt("sin(1)", 0));
        assertEquals(R.id.op_sqrt, KeyUtils.findFunctionAt("√4", 0));
        assertEquals(1, KeyUtils.functionEnd("√4", 0));
        // Index 3 of "1.5E20" is the E, which counts as the ten-to-the-power function.
        assertEquals(R.id.fun_10pow, KeyUtils.findFunctionAt("1.5E20", 3));
        // A bare name with no '(' after it is not a function.
        assertEquals(-1, KeyUtils.findFunctionAt("sin", 0));
        // At the end of "2x", where no function starts, functionEnd returns the position
        // unchanged.
        assertEquals(2, KeyUtils.functionEnd("2x", 2));
        assertEquals(R.id.const_e, KeyUtils.findSymbolAt("2e", 1));
        // The e that opens "exp(1)" is part of a function name, not the constant.
        assertEquals(-1, KeyUtils.findSymbolAt("exp(1)", 0));
        assertEquals(R.id.fun_exp, KeyUtils.findFunctionAt("exp(1)", 0));
    }
}
