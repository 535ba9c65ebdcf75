package com.transsion.calculator.utils

import android.os.SystemClock

/**
 * Drops a click that follows the previous one too closely.
 */
object ClickDebouncer {
    private const val INTERVAL_MS = 300L
    private var lastClick = -INTERVAL_MS

    @JvmStatic
    fun isRapidClick(): Boolean {
        val now = SystemClock.uptimeMillis()
        val rapid = now >= lastClick && now - lastClick < INTERVAL_MS
        if (!rapid) {
            lastClick = now
        }
        return rapid
    }
}
