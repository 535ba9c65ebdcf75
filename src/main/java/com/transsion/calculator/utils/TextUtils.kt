/*
 * stripStars removes every U+2606 character, and countMatchingChars counts how many of the first
 * matchChar characters equal the grouping separator from CalculatorUtils.
 */
package com.transsion.calculator.utils

import com.transsion.calculator.CalculatorUtils

fun String.stripStars(): String {
    return replace("\u2606", "", true)
}

fun String.countMatchingChars(matchChar: Int): Int {
    val result = subSequence(0, matchChar.coerceAtMost(length))
    val sb = StringBuilder()
    for (c in result) {
        val separator = CalculatorUtils.getGroupingSeparator().toString()
        val charText = c.toString()
        if (separator == charText) {
            sb.append(c)
        }
    }
    return sb.length
}
