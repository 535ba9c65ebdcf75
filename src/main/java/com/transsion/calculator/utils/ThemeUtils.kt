/*
 * Thin wrappers that pass a context or resources on to DensityUtils and DeviceUtils.
 */
package com.transsion.calculator.utils

import android.content.Context
import android.content.res.Resources
import com.transsion.calculator.R
import theme.DensityUtils
import theme.DeviceUtils

object ThemeUtils {
    fun applyCustomDensity(context: Context) {
        DensityUtils.setCustomDensity(context)
    }

    fun applyOsTheme(context: Context) {
        // The three style resources go to selectOsStyle, and its result goes to applyTheme.
        // applyOsDefaultTheme passes the same styles and arguments.
        val style: Int = DeviceUtils.selectOsStyle(
            R.style.OSDefaultColorHIOS,
            R.style.OSDefaultColorXOS,
            R.style.OSDefaultColorITELOS
        )
        DeviceUtils.applyTheme(
            context, false,
            style, 2
        )
    }

    fun applyOsDefaultTheme(context: Context) {
        val style: Int = DeviceUtils.selectOsStyle(
            R.style.OSDefaultColorHIOS,
            R.style.OSDefaultColorXOS,
            R.style.OSDefaultColorITELOS
        )
        DeviceUtils.applyTheme(context, false, style, 2)
    }

    fun applyResourcesConfig(resources: Resources, context: Context) {
        DensityUtils.updateResources(resources, context)
    }
}
