/*
 * Turns one key press, together with the current text and selection, into the new text of the
 * input field. appendInput first edits the raw text: it resets it, deletes a character, or inserts
 * a separator or a digit, and some length limits show a toast. It then strips grouping separators,
 * trims the text with limitDecimalPlaces in scientific mode or limitLength otherwise, removes
 * leading zeros, and localizes the scientific result. limitDigits also reads the cached
 * decimalSeparator3, which keeps its first value until refreshDecimalSeparator runs.
 */
package com.transsion.calculator.utils

import android.util.Log
import com.transsion.calculator.CalculatorUtils
import com.transsion.calculator.R
import toast.ToastUtils

object KeyBoardInputProcess {
    var decimalSeparator3: String = CalculatorUtils.getDecimalSeparatorString()
        private set

    /**
     * Strips leading charToTrim characters but keeps one zero before the first ".". For example,
     * "0012" gives "12", and "0012.5" gives "12.5". In "000.5" the dot at index 3 is the first
     * non-zero character, so 2 characters are dropped, giving "0.5". Text made only of trimmed
     * characters gives "".
     */
    private fun trimLeadingChars(string: String, charToTrim: String = "0"): String {
        var decimalDotIndex = -1

        for (i in string.indices) {
            if (string[i].toString() == ".") {
                decimalDotIndex = i
                break
            }
        }

        if (decimalDotIndex == -1) {
            for (i in string.indices) {
                if (string[i].toString() != charToTrim) {
                    return string.substring(i)
                }
            }
        } else {
            var lastNonCharToTrimIndex = -1

            for (i in string.indices) {
                if (string[i].toString() != charToTrim) {
                    lastNonCharToTrimIndex = i
                    break
                }
            }

            if (lastNonCharToTrimIndex >= decimalDotIndex) {
                return string.drop((decimalDotIndex - 1).coerceAtLeast(0))
            }

            return string.drop(lastNonCharToTrimIndex)
        }

        return ""
    }

    /**
     * Any text that does not parse as a Double, such as an empty trim result, becomes the default
     * "0".
     */
    private fun valueOrDefault(value: String, defaultValue: String = "0"): String {
        return if (value.toDoubleOrNull() == null) defaultValue else value
    }


    /**
     * 处理用户按键
     */
    fun appendInput(currentText: String,
                    selectStart: Int,
                    selectEnd: Int,
                    pendingString: String,
                    isScientificModel: Boolean,
                    accessibilityMode: Boolean): String {

        var numValue = currentText
        Log.d("KeyBoardInputProcess","appendNum : $currentText select : $selectStart $selectEnd pendingString : $pendingString ")
        // return immediately if cursor positions are invalid
        if (selectStart > currentText.length || selectEnd > currentText.length) return "0"

        // Both AC and C fall through to the final else, which resets the text to "0".
        if (pendingString != "AC" && pendingString != "C") {
            if (pendingString == "\u2190") {
                // Deletion acts only on a collapsed cursor that is not at 0. A selection, or a
                // cursor at 0, leaves the text unchanged.
                if (selectStart == selectEnd && selectStart != 0) {
                    // 向前跳过分组分隔符，找到要删除的字符
                    var startIndex = selectStart - 1
                    while (true) {
                        if (-1 >= startIndex) {
                            // If only grouping separators lie left of the cursor, the index
                            // returns to the cursor and the character after it is removed. At the
                            // end of the text, removeRange throws and the catch yields "0".
                            startIndex = selectStart
                            break
                        }
                        if (CalculatorUtils.getGroupingSeparator().toString() != currentText[startIndex].toString()) {
                            break
                        }
                        startIndex--
                    }
                    val endIndex = startIndex + 1

                    numValue = try {
                        currentText.removeRange(startIndex, endIndex).toString()
                    } catch (e: Exception) {
                        Log.e("KeyBoardInputProcess","back error : ${e.message}")
                        "0"
                    }
                }
            } else if (pendingString == decimalSeparator3) {
                // The separator is inserted only if there is none yet and at most 5 characters
                // follow the selection end. For example, a cursor after "12" in "123456" leaves 4
                // characters and is accepted.
                if (!currentText.contains(decimalSeparator3) && (currentText.length - selectEnd) <= 5) {
                    numValue = if (!accessibilityMode && selectStart <= currentText.length) {
                        currentText.substring(0, selectStart) + pendingString + currentText.substring(selectEnd)
                    } else {
                        "0$pendingString"
                    }
                }
            } else if (accessibilityMode) {
                // In accessibility mode, the key's string replaces the whole text.
                numValue = pendingString
            } else {
                if (isScientificModel) {
                    // 按键输入位数是否在限制内
                    val withinLimit =
                        (!currentText.contains(decimalSeparator3) && currentText.length < 15) ||
                                (currentText.contains(decimalSeparator3) &&
                                        selectStart <= currentText.indexOf(decimalSeparator3) &&
                                        currentText.indexOf(decimalSeparator3) < 15) ||
                                (selectStart > currentText.indexOf(decimalSeparator3) &&
                                        (currentText.length - currentText.indexOf(decimalSeparator3)) < 5)

                    // A digit fits in three cases: there is no separator and fewer than 15
                    // characters; the cursor is on the integer side of a separator before index
                    // 15; or fewer than 5 characters run from the separator to the end. For
                    // example, "1.234" (5 - 1 = 4) accepts a fourth decimal, but "1.2345" does
                    // not.
                    if (withinLimit || !isScientificModel) {
                        numValue = currentText.substring(0, selectStart) + pendingString + currentText.substring(selectEnd)
                    }
                    if (!withinLimit) {
                        ToastUtils.showToast(R.string.maximum_number_reached)
                    }
                }

                // Length is counted without grouping separators, so 14 digits still accept one
                // more, while 15 show the unit_maxinput toast.
                val belowMaxLength = CalculatorUtils.removeGroupingSeparators(numValue).length < 15
                if (!isScientificModel) {
                    if (!belowMaxLength) {
                        ToastUtils.showToast(R.string.unit_maxinput)
                    } else if (selectStart <= numValue.length) {
                        numValue = numValue.substring(0, selectStart) + pendingString + numValue.substring(selectEnd)
                    } else {
                        numValue = "0$pendingString"
                    }
                }
            }
        } else {
            numValue = "0"
        }

        var displayString = CalculatorUtils.removeGroupingSeparators(numValue)
        if (isScientificModel && !displayString.endsWith(".")) {
            displayString = displayString.limitDecimalPlaces() // 科学模式下格式化输入
        } else if (!isScientificModel) {
            displayString = displayString.limitLength() // 非科学模式下格式化单位输入
        }
        // For example, "007" becomes "7", and a text of only zeros becomes "0".
        displayString = valueOrDefault(trimLeadingChars(displayString))

        return if (isScientificModel) {
            CalculatorUtils.localizeNumberString(displayString, false)
        } else {
            displayString
        }
    }

    fun refreshDecimalSeparator() {
        // Re-reads the separator from CalculatorUtils. Until this is called, appendInput and
        // limitDigits compare keys against the old cached value.
        decimalSeparator3 = CalculatorUtils.getDecimalSeparatorString()
    }
}
