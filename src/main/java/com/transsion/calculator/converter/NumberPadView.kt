/*
 * Hosts a keypad whose keys all report to one callback as strings. The binding is inflated into
 * this layout first, then buttonList and buttonDualList are built from it. The init block runs
 * after those initializers: it sets the decimal label, icons and shadows, and registers this view
 * for clicks on every key and for long clicks on backspace. Each press vibrates and forwards a
 * string to valueChangedListener; with no listener set, the press still vibrates but nothing is
 * delivered.
 */
package com.transsion.calculator.converter

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.binding.NumberPadBinding
import com.transsion.calculator.CalculatorUtils
import com.transsion.calculator.FoldButton
import com.transsion.calculator.FoldImageButton
import com.transsion.calculator.R

class NumberPadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener, View.OnLongClickListener {
    private val binding = NumberPadBinding.inflate(LayoutInflater.from(context), this)
    
    interface ValueChangedListener {
        fun onValueChanged(value: String)
    }
    
    var valueChangedListener: ValueChangedListener? = null
    
    val buttonList: List<FoldButton> = listOf(
        binding.button0,
        binding.button1,
        binding.button2,
        binding.button3,
        binding.button4,
        binding.button5,
        binding.button6,
        binding.button7,
        binding.button8,
        binding.button9,
        binding.button00,
        binding.decimalButton)
    
    val buttonDualList: List<FoldImageButton> = listOf(binding.backspaceButton, binding.clearButton)
    
    init {
        binding.apply {
            // onClick forwards this label as the value, so listeners receive whatever separator
            // string this returns, not a fixed character.
            decimalButton.text = CalculatorUtils.getDecimalSeparatorString()
            if (!CalculatorUtils.isHios) {
                backspaceButton.setOriginalShadow(true)
                clearButton.setOriginalShadow(true)
            }
            CalculatorUtils.applyIconResource(context, backspaceButton,
                R.drawable.ic_numberpad_back, R.drawable.ic_numberpad_back, R.drawable.ic_numberpad_back_xos)
            CalculatorUtils.applyIconResource(context, clearButton,
                R.drawable.ic_numberpad_clear, R.drawable.ic_numberpad_clear, R.drawable.ic_numberpad_clear_xos)
            
            val listener = this@NumberPadView
            buttonList.forEach {
                it.setOnClickListener(listener)
            }
            backspaceButton.setOnClickListener(listener)
            clearButton.setOnClickListener(listener)
            backspaceButton.setOnLongClickListener(listener)
        }
    }
    
    private fun notifyValueChanged(value: String) {
        valueChangedListener?.onValueChanged(value)
    }
    
    override fun onClick(view: View?) {
        // Backspace and clear send their string resources. Every other registered view is cast to
        // TextView and sends its label, so any view added to this listener must be a TextView.
        val value = when (view) {
            binding.backspaceButton -> {
                context.resources.getString(R.string.str_pad_back)
            }
            binding.clearButton -> {
                context.resources.getString(R.string.str_pad_clear)
            }
            else -> {
                (view as TextView).text.toString()
            }
        }
        CalculatorUtils.vibrate(context, CalculatorUtils.getVibrationDuration())
        notifyValueChanged(value)
    }
    
    override fun onLongClick(view: View?): Boolean {
        // A long press on backspace, the only view registered for long clicks, sends the clear
        // string, so holding backspace acts like the clear key. Returning true consumes the event.
        val value = if (view == binding.backspaceButton) {
            context.resources.getString(R.string.str_pad_clear)
        } else {
            ""
        }
        notifyValueChanged(value)
        return true
    }
}
