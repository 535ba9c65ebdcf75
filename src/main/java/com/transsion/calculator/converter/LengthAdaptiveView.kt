/*
 * Shrinks multi-line text to the width of its widest line and shifts the drawing so right- or
 * centre-aligned text lines up with the new edge. onMeasure cuts the gap between the layout width
 * and the widest line from the measured width. onDraw computes the same gap and, for RIGHT or
 * CENTER alignment, draws through drawTranslated. Single-line text and MIXED alignment use default
 * drawing.
 */
package com.transsion.calculator.converter

import android.content.Context
import android.graphics.Canvas
import android.text.Layout
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import kotlin.math.ceil

class LengthAdaptiveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * This is non-null only while drawTranslated runs, and then it replaces the right compound
     * padding that the superclass reads while drawing.
     */
    private var overrideRightPadding: Int? = null

    override fun getCompoundPaddingRight(): Int {
        return overrideRightPadding ?: super.getCompoundPaddingRight()
    }

    /**
     * The override is set before the wrapped draw call and cleared before restore, so only that
     * call sees the changed padding; callers pass the negative shift.
     */
    private fun Canvas.drawTranslated(rightPaddingExtra: Int, draw: Canvas.() -> Unit) {
        overrideRightPadding = rightPaddingExtra
        save()
        translate(rightPaddingExtra.toFloat(), 0f)
        draw()
        overrideRightPadding = null
        restore()
    }

    /**
     * 获取布局中所有行的最大宽度
     */
    private fun Layout.maxLineWidth() =
        (0 until lineCount).map(this::getLineWidth).max()

    override fun onDraw(canvas: Canvas) {
        // 如果 layout 为空或只有一行，直接走默认绘制
        if (layout == null || layout.lineCount < 2) {
            super.onDraw(canvas)
            return
        }

        val textLayout = layout

        // 获取布局的对齐方式
        val alignment = getLayoutAlignment(textLayout)
        when (alignment) {
            // 多方向混合对齐，回退到默认行为
            ExplicitLayoutAlignment.MIXED -> {
                super.onDraw(canvas)
            }

            else -> {
                // 获取布局宽度（可能大于实际文本宽度）
                val layoutWidth = layout.width

                // 获取所有行中最大宽度（ceil 向上取整）
                val maxLineWidth = ceil(textLayout.maxLineWidth()).toInt()

                // 如果布局宽度与最大行宽一致，无需特殊处理
                if (layoutWidth == maxLineWidth) {
                    super.onDraw(canvas)
                    return
                }

                // 根据对齐方式进行手动偏移绘制
                when (alignment) {
                    ExplicitLayoutAlignment.RIGHT -> {
                        // 右对齐：需要将整体内容向左偏移（负值）
                        canvas.drawTranslated((layoutWidth - maxLineWidth) * -1) {
                            super.onDraw(this)
                        }
                    }

                    ExplicitLayoutAlignment.CENTER -> {
                        // 居中对齐：偏移为右对齐的一半
                        canvas.drawTranslated((layoutWidth - maxLineWidth) * -1 / 2) {
                            super.onDraw(this)
                        }
                    }

                    else -> {
                        // LEFT 或其他情况无需偏移，直接绘制
                        super.onDraw(canvas)
                    }
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // With under two lines the measured size stays as is, which also keeps maxLineWidth from
        // running on an empty list; layout is read only after super.onMeasure.
        if (layout == null || layout.lineCount < 2) return
        val textLayout = layout
        val maxLineWidth = ceil(textLayout.maxLineWidth()).toInt()
        val offset = layout.width - maxLineWidth
        setMeasuredDimension(measuredWidth - offset, measuredHeight)
    }
}
