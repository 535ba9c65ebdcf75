/*
 * Caps the font scale the app uses. Any scale above 1.44 is replaced by the float stored in
 * R.dimen.max_font_scale. applyFontScaleLimit writes the cap into a Resources object in place.
 * createLimitedConfiguration returns an adjusted copy and leaves the context's own configuration
 * untouched. Both use isFontScaleExceeded to decide whether to cap.
 */
package com.transsion.calculator.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.util.Log
import android.util.TypedValue
import com.transsion.calculator.CalculatorApp
import com.transsion.calculator.R

/**
 * 兼容字体框架
 */
object FontScaleUtils {

    // Res->Config
    fun applyFontScaleLimit(res: Resources) {
        val config = res.configuration
        if (isFontScaleExceeded(config)) {
            val configChange = Configuration()
            val typedValue = TypedValue()
            // The cap is read through the application context, not through the Resources being
            // updated.
            CalculatorApp.getAppContext().resources.getValue(R.dimen.max_font_scale, typedValue, true)
            Log.d("FontCompatUtils", "checkFontScale value = ${typedValue.float}")
            configChange.fontScale = typedValue.float
            res.updateConfiguration(configChange, res.displayMetrics)
        }
    }

    // Context->Config
    fun createLimitedConfiguration(context: Context): Configuration {
        // The copy keeps the caller's Resources at their original font scale.
        val config = Configuration(context.resources.configuration)
        if (isFontScaleExceeded(config)) {
            val typedValue = TypedValue()
            context.resources.getValue(R.dimen.max_font_scale, typedValue, true)
            Log.d("FontCompatUtils", "createConfigurationContext value = ${typedValue.float}")
            config.fontScale = typedValue.float
        }
        return config
    }

    // 判断是否超过最大字体大小
    fun isFontScaleExceeded(config: Configuration): Boolean {
        // The test is strictly greater, so a scale of exactly 1.44 is left as it is.
        return config.fontScale > 1.44f
    }
}
