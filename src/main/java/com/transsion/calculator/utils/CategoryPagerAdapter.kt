package com.transsion.calculator.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object CategoryPagerAdapter {
    /** Lets go of the activity's window before it goes: the keyboard it may show closes, focus is dropped. */
    @JvmStatic
    fun release(activity: Activity) {
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
        activity.currentFocus?.clearFocus()
    }
}
