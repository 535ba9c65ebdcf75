/*
 * Every value is exposed through @JvmField as a field that Java reads directly. The interpolator
 * instances are created once and shared by every caller.
 */
package com.transsion.calculator.utils

import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.view.animation.PathInterpolator

/**
 * Durations in milliseconds and interpolators shared by the calculator's animations.
 */
object AnimationConstants {
    @JvmField val longDuration = 350L
    @JvmField val expandDuration = 150L
    @JvmField val collapseDuration = 250L
    @JvmField val fadeDuration = 200L
    @JvmField val tinyDuration: Long = 50L
    @JvmField val decelerate: Interpolator = DecelerateInterpolator()
    /**
     * Control points (0.05, 0.7) and (0.1, 1): a fast start that eases into the end.
     */
    @JvmField val emphasizedDecelerate: Interpolator = PathInterpolator(0.05f, 0.7f, 0.1f, 1f)
}
