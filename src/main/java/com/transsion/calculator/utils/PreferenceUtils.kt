package com.transsion.calculator.utils

import android.content.Context
import android.content.SharedPreferences
import com.transsion.calculator.CalculatorApp

object PreferenceUtils {
    /** A preferences file of the app, by name. */
    @JvmStatic
    fun getPreferences(name: String): SharedPreferences =
        CalculatorApp.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE)
}
