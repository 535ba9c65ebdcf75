package com.transsion.calculator.utils

import android.app.Activity
import android.view.WindowManager

/**
 * Keeps the soft keyboard hidden in the activity's window, which takes its keys from the keypad and a
 * hardware keyboard.
 */
object WindowHelper {
    fun prepare(activity: Activity) {
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }
}
