/*
 * String helpers that cut number text by character count. Kotlin's split("") puts an empty string
 * at both ends, which is why index ranges over parts start at 1.
 */
package com.transsion.calculator.utils

/**
 * 计算器中心显示框位数限制为15
 */
fun String.limitDigits(): String {
    var result = ""
    val parts = split("") as MutableList<String>

    var i = 0
    // Copies characters until 15 are kept, and skips any decimal separator after the first.
    while (result.length < 15 && i < parts.size) {
        if (!result.contains(KeyBoardInputProcess.decimalSeparator3) || (result.contains(
                KeyBoardInputProcess.decimalSeparator3
            ) &&
                    parts[i] != KeyBoardInputProcess.decimalSeparator3)
        ) {
            result = result + parts[i]
        }
        i++
    }

    if (result == KeyBoardInputProcess.decimalSeparator3) {
        return "0"
    }

    return result
}

/**
 * Appends parts[start] through parts[end - 1] to result.
 */
private fun appendRange(input: String, result: String, start: Int, end: Int, parts: List<String>): String {
    var result = result
    var i = start
    while (i < end) {
        result += parts[i]
        i++
    }
    return result
}

fun String.limitDecimalPlaces(): String {
    val parts = split("") as MutableList<String>
    return if (contains(".")) {
        val start = indexOf(".") + 1
        // Keeps at most 12 characters up to and including the ".", then at most 4 after it. For
        // example, in "123.45678" start is 4, so "123." is taken and parts 5 to 8 add "4567".
        var result = appendRange(this, "", 1, start.coerceAtMost(12) + 1, parts)
        if (!result.endsWith(".")) {
            result += "."
        }
        appendRange(this, result, start + 1, parts.size.coerceAtMost(start + 4 + 1), parts)
    } else if (parts.size > 12) {
        // Without a ".", text longer than 12 characters is cut to its first 12.
        appendRange(this, "", 1, 13, parts)
    } else this
}

/**
 * 处理输入长度过长的合规性问题及容错机制
 */
fun String.limitLength(): String {
    val parts = split("") as MutableList<String>
    return if (length > 15) {
        // Parts 1 to 15 are the first 15 characters.
        appendRange(this, "", 1, 16, parts)
    } else this
}
