/*
 * Drives a panel's vertical translation from raw touch events, then hands the release to the
 * panel's animations. onTouchEvent feeds every event to a VelocityTracker. It starts a drag on a
 * down event or on the first move, then moves the panel by each finger step. Steps that carry the
 * panel above the translation it had when this handler was built are damped. On up or cancel, it
 * asks the panel either to dismiss or to return to that base, and the per-drag fields are reset by
 * startDrag.
 */
package com.transsion.widgetsbottomsheet.bottomsheet

import android.app.Activity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import z5.DeviceUtils
import kotlin.math.abs
import kotlin.math.pow

class BottomSheetTouchHandler(mDialog: Activity, private val mPanel: OSBottomSheetPanel) {
    private val maxFlingVelocity: Int =
        ViewConfiguration.get(mDialog)
            .scaledMaximumFlingVelocity
    private var totalDelta = 0f
    private var dragging = false
    /**
     * Captured once at construction and used as the resting position for every drag; a smaller
     * translation means the panel is pulled above it.
     */
    private val baseTranslationY: Float = mPanel.translationY
    private var currentY = 0f
    private var startY = 0f
    private var deltaY = 0f
    private var lastY = 0f
    private var releaseY = 0f
    private var resistance = 0f
    private var visibleHeight = 0
    private var dragRatio = 0f
    private var velocityTracker: VelocityTracker? = null
    private var enabled = true
    fun onTouchEvent(event: MotionEvent): Boolean {
        // While disabled, every event is consumed without tracking velocity or moving the panel.
        if (!enabled) return true
        trackVelocity(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startDrag(event)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // A move that arrives while no drag is active only seeds the drag state, and the
                // panel starts moving on the next move.
                if (!dragging) {
                    startDrag(event)
                    return true
                }
                val posY = mPanel.translationY
                currentY = event.rawY
                deltaY = currentY - lastY
                if (deltaY == 0f) return true
                // Signed sum of the steps since startDrag, so abs(totalDelta) is the net travel
                // that computeResistance uses to damp later steps.
                totalDelta += deltaY
                var ext = posY + deltaY
                // Without bounce, the panel follows the finger undamped but is clamped so it never
                // rises above the base.
                if (DeviceUtils.disableBounce) {
                    if (ext < baseTranslationY) {
                        ext = baseTranslationY
                    }
                } else if (deltaY < 0) {
                    // Crossing the base upward: delta is the overshoot past the base, the panel
                    // moves undamped to the base, and only the overshoot is damped. For example,
                    // base 0, posY 5 and deltaY -10 give delta 5 and ext = 5 - 5 - resistance,
                    // which is slightly negative.
                    if (posY > baseTranslationY && ext < baseTranslationY) {
                        val delta = abs(ext - baseTranslationY)
                        resistance = computeResistance(totalDelta, delta)
                        ext = posY - (abs(deltaY) - delta) - resistance
                    } else if (posY < baseTranslationY) {
                        resistance = computeResistance(totalDelta, deltaY)
                        ext = posY + resistance
                    }
                } else {
                    // Crossing the base downward: delta is the part of the step below the base and
                    // remainingDelta the part above it, and only remainingDelta is damped.
                    if (posY < baseTranslationY && ext > baseTranslationY) {
                        val delta = abs(ext - baseTranslationY)
                        val remainingDelta = abs(deltaY - delta)
                        resistance = computeResistance(totalDelta, remainingDelta)
                        ext = posY + delta + resistance
                    } else if (posY < baseTranslationY) {
                        resistance = computeResistance(totalDelta, deltaY)
                        ext = posY + resistance
                    }
                }
                // Steps that stay at or below the base keep ext = posY + deltaY undamped.
                mPanel.translationY = ext
                mPanel.onPanelTranslationChanged(ext)
                lastY = currentY
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                releaseY = event.rawY
                val posY: Float = mPanel.translationY
                // Speed is in pixels per second, but its sign comes from the last move step rather
                // than from the tracker; deltaY is 0 after startDrag, so a tap counts as downward.
                var velocity: Float = abs(computeVelocity())
                if (deltaY < 0) {
                    velocity *= -1
                }
                // A fast downward release dismisses, a fast upward release returns to the base,
                // and anything slower is decided by position.
                if (velocity > 200) {
                    mPanel.animateDismiss(velocity)
                } else if (velocity < -200) {
                    mPanel.animateBack(applyDragLimit(velocity), baseTranslationY)
                } else {
                    // Dismisses once the panel is at least half its visible height below the base;
                    // with visibleHeight 800 and base 0, posY 400 dismisses and posY 399 returns.
                    if (posY > baseTranslationY && !(posY - baseTranslationY < visibleHeight / 2f)) {
                        mPanel.animateDismiss(velocity)
                    } else {
                        mPanel.animateBack(applyDragLimit(velocity), baseTranslationY)
                    }
                }
                // The tracker is recycled after each gesture, and trackVelocity obtains a fresh
                // one on the next event.
                releaseVelocityTracker()
                return true
            }

            else -> {}
        }
        return true
    }

    private fun trackVelocity(event: MotionEvent) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
            velocityTracker?.clear()
        }
        velocityTracker?.addMovement(event)
    }

    // Damped offset: the further the total drag, the smaller the applied distance.
    private fun computeResistance(totalDelta: Float, distance: Float): Float {
        // With distance 10: totalDelta 0 gives 4, totalDelta 800 gives 0.25, and totalDelta 1600
        // or more gives 0.
        return (distance * ((1f - abs(totalDelta) / 1600).coerceAtLeast(0f).toDouble().pow(4.0) * 0.4)).toFloat()
    }

    private fun startDrag(event: MotionEvent) {
        startY = event.rawY
        lastY = startY
        deltaY = 0f
        resistance = 0f
        totalDelta = 0f
        // Read at drag start and used by the half-height test on release.
        visibleHeight = mPanel.mPanelVisibleHeight
        dragRatio = 0.2f
        dragging = true
    }

    /**
     * With bounce disabled, the return animation starts from zero velocity.
     */
    private fun applyDragLimit(velocity: Float): Float {
        return if (DeviceUtils.disableBounce) 0f else velocity
    }

    private fun computeVelocity(): Float {
        // Not null here because trackVelocity has already run for this same event; the result is
        // capped at the system's maximum fling velocity.
        velocityTracker!!.computeCurrentVelocity(1000, maxFlingVelocity.toFloat())
        return velocityTracker!!.yVelocity
    }

    private fun releaseVelocityTracker() {
        velocityTracker?.run {
            clear()
            recycle()
        }
        velocityTracker = null
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    companion object
}
