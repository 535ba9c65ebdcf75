/*
 * Reads the current theme's osColorControlActivated attribute as a color, with white as the
 * fallback when the theme does not resolve it.
 */
package com.transsion.calculator.utils

import android.content.Context
import android.graphics.Color
import com.transsion.calculator.R

object ColorUtils {
    /**
     * 获取激活颜色
     */
    fun getActivatedColor(context: Context): Int {
        val attrs = intArrayOf(R.attr.osColorControlActivated)
        val typedArray = context.obtainStyledAttributes(attrs)
        try {
            return typedArray.getColor(0, Color.WHITE)
        } finally {
            // Recycling in finally returns the TypedArray even if getColor throws.
            typedArray.recycle()
        }
    }
}
