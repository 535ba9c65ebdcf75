/*
 * View setters for binding: visibility, text, images, an update-time label, and an EditText filled
 * from LiveData. setEditTextWithSelection records the cursor, replaces the text, and then places
 * the cursor again. The new position depends on how the ungrouped length changed and how the count
 * at the old cursor changed.
 */
package com.transsion.calculator.utils

import android.annotation.SuppressLint
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.MutableLiveData
import com.transsion.calculator.CalculatorUtils
import com.transsion.calculator.R
import java.util.Date

/**
 * 定义View 数据绑定方法
 */
object ViewUtils {

    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun setTextValue(textView: TextView, code: String) {
        textView.text = code
    }

    @JvmStatic
    fun setImageResource(imageView: ImageView, resId: Int) {
        imageView.setImageDrawable(
            ResourcesCompat.getDrawable(imageView.resources, resId, null)
        )
    }

    @JvmStatic
    fun setEditTextWithSelection(editText: EditText, entry: MutableLiveData<String>?) {
        // The selection and old text are read before setText replaces them.
        val selectionStart = editText.selectionStart
        val selectionEnd = editText.selectionEnd
        val oldString = editText.text.toString()

        val newString = entry?.value
        editText.setText(SpannableStringBuilder(newString?.let { CalculatorUtils.localizeNumber(it) } ?: ""))
        // A null value leaves the field empty, and a field without focus gets no cursor placement.
        if (newString == null) return
        if (!editText.hasFocus()) return

        val inserted = newString.length > oldString.length
        // The growth in digits with separators removed, plus the change in countMatchingChars at
        // the old cursor. It is used as the cursor shift when the text grew.
        val newNumDigits =
            (CalculatorUtils.removeGroupingSeparators(newString).length -
                    CalculatorUtils.removeGroupingSeparators(oldString).length) +
                    (newString.countMatchingChars(selectionStart) - oldString.countMatchingChars(
                        selectionStart
                    ))

        // True when the new ungrouped text is the old one with one character added in front, for
        // example old "123" and new "9123".
        val handleNeeded =
            CalculatorUtils.removeGroupingSeparators(newString).length >= 2 &&
                    CalculatorUtils.removeGroupingSeparators(oldString).length >= 1 &&
                    CalculatorUtils.removeGroupingSeparators(newString).substring(1) ==
                    CalculatorUtils.removeGroupingSeparators(oldString)

        if (selectionStart == selectionEnd) {
            // The cursor goes to the end in two cases: the text became "0" from something else, or
            // the cursor sat at 0 and no character was added in front.
            if (newString == "0" && oldString != "0" ||
                selectionStart == 0 && !handleNeeded
            ) {
                editText.setSelection(newString.length)
            } else {
                val position = if (inserted) {
                    selectionStart + newNumDigits
                } else {
                    // Shorter text moves the cursor back by the lost length. For example, "1,234"
                    // with the cursor at 5 becoming "123" puts the cursor at 5 - 2 = 3.
                    val suffixLength = newString.length - oldString.length
                    selectionEnd + suffixLength
                }
                editText.setSelection(position)
            }
        } else {
            val newStart = selectionStart
            // With a range selected, the start stays and the end shifts by the change in length.
            val newEnd = selectionEnd + (newString.length - oldString.length)
            editText.setSelection(newStart, newEnd)
        }
    }

    @SuppressLint("SetTextI18n")
    @JvmStatic
    fun setUpdateTime(textView: TextView, time: MutableLiveData<Long>?) {
        time?.value?.let {
            // A positive timestamp fills the success text with a formatted date, and 0 or below
            // shows update_currency_text. A null value leaves the text unchanged.
            textView.text = if (it > 0) {
                textView.context.resources.getString(R.string.update_succ_text)
                    .format(CalculatorUtils.getDateFormat().format(Date(it)))
            } else {
                textView.context.resources.getString(R.string.update_currency_text)
            }
        }
    }
}
