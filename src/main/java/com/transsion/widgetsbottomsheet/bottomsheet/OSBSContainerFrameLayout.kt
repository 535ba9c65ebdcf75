/*
 * A FrameLayout for bottom sheet content that can set up its own LayoutTransition and report
 * whether that transition is animating.
 */
package com.transsion.widgetsbottomsheet.bottomsheet

import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import anim.OSBSInterpolator

class OSBSContainerFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Creates a transition if there is none, then clears the appear, disappear and
     * change-disappearing animators so those changes happen without animation. Siblings moving
     * after a child appears animate over 350 ms with OSBSInterpolator.
     */
    fun configureLayoutTransition() {
        if (layoutTransition == null) {
            layoutTransition = LayoutTransition()
        }
        layoutTransition?.apply {
            setAnimator(LayoutTransition.APPEARING, null)
            setAnimator(LayoutTransition.DISAPPEARING, null)
            setAnimator(LayoutTransition.CHANGE_DISAPPEARING, null)
            setDuration(LayoutTransition.CHANGE_APPEARING, 350L)
            setInterpolator(LayoutTransition.CHANGE_APPEARING, OSBSInterpolator())
        }
    }

    fun isTransitionRunning(): Boolean {
        // With no transition set, this reports false.
        return layoutTransition?.isRunning ?: false
    }

}
