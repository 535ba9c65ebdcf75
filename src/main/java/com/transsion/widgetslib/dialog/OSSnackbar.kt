/*
 * Shows a short message in a bottom-anchored, non-modal dialog with an optional action button,
 * keeping one current snackbar in a shared slot. makeSnackbar dismisses the previous snackbar,
 * builds a new OSSnackbarDialog with the message and duration, and stores the wrapper; callers
 * then set an action and call show2. The dialog positions and sizes its own window in its
 * initializer. It schedules its own dismissal when shown and clears the shared slot whenever it is
 * dismissed.
 */
package com.transsion.widgetslib.dialog

import android.content.Context
import android.app.Dialog
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import java.lang.ref.WeakReference
import r6.TextSizeUtils
import v5.DebugLog
import w5.DimenRes
import w5.IdRes
import w5.LayoutRes
import w5.StyleRes
import z5.DeviceUtils

class OSSnackbar {
    var mDialog: OSSnackbarDialog? = null
    fun setActionText(text: CharSequence, listener: View.OnClickListener?): OSSnackbar {
        mDialog?.run {
            setAction(text, listener)
        }
        return this
    }

    fun setActionRes(resId: Int, listener: View.OnClickListener?): OSSnackbar {
        // Text is resolved through the dialog's context, so nothing happens except a log line when
        // no dialog is attached.
        mDialog?.context?.run {
            val text = getText(resId)
            setActionText(text, listener)
        } ?: kotlin.run {
            DebugLog.log("object recycled")
        }
        return this
    }

    fun show2() {
        mDialog?.run {
            show()
        }
    }

    fun dismiss2() {
        mDialog?.run {
            dismiss()
        }
    }

    companion object {
        /**
         * Holds the snackbar most recently made; OSSnackbarDialog.dismiss sets it back to null.
         */
        var mOSSnackbar: OSSnackbar? = null

        @Synchronized
        fun makeSnackbar(context: Context, message: CharSequence, duration: Int): OSSnackbar {
            // Dismissing first cancels the older dialog's pending timer and frees the slot, so the
            // new snackbar replaces it on screen.
            mOSSnackbar?.dismiss2()
            val snackbar = OSSnackbar()
            val osSnackBarDialog = OSSnackbarDialog(context, StyleRes.OSSnackBarStyle, duration)
            osSnackBarDialog.setMessage(message)
            snackbar.mDialog = osSnackBarDialog
            mOSSnackbar = snackbar
            return mOSSnackbar!!
        }

        fun make(context: Context, resId: Int, duration: Int): OSSnackbar {
            val text = context.resources.getString(resId)
            return makeSnackbar(context, text, duration)
        }
    }

    class OSSnackbarDialog(context: Context, theme: Int, val showDuration: Int) :
        Dialog(context, theme) {
        val mTextView: TextView by lazy {
            findViewById(IdRes.mbMessage)
        }
        private val button: Button by lazy {
            findViewById(IdRes.btn)
        }
        /**
         * Bound to the main looper, so the timed dismissal runs on the UI thread whichever thread
         * called show.
         */
        private val handler by lazy {
            Handler(Looper.getMainLooper())
        }
        private val dismissRunnable by lazy {
            DismissRunnable(this)
        }

        init {
            window?.run {
                // Touches outside the dialog reach the windows behind it, and the dialog never
                // takes input focus, so the screen underneath stays usable.
                setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
                setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                setGravity(Gravity.BOTTOM)
                val res = context.resources
                // Portrait or a large screen selects the portrait margins; each branch then picks
                // a different margin for gesture or button navigation.
                val is2Orientation = res.configuration.orientation == Configuration.ORIENTATION_PORTRAIT  || DeviceUtils.isLargeScreen(context)
                attributes.run {
                    y = res.getDimension(if (is2Orientation) {
                        if(DeviceUtils.isGestureNavigation(context)) {
                            DimenRes.os_snack_bar_portrait_bottom_margin
                        } else {
                            DimenRes.os_snack_bar_portrait_button_navigation_bottom_margin
                        }
                    }else {
                        if(DeviceUtils.isGestureNavigation(context)) {
                            DimenRes.os_snack_bar_landscape_bottom_margin
                        } else {
                            DimenRes.os_snack_bar_landscape_button_navigation_bottom_margin
                        }
                    }).toInt()
                }
            }
            // This must come before the lazy view lookups below, because findViewById before
            // setContentView finds nothing.
            setContentView(LayoutRes.ossnackbar_layout)
            val res = context.resources
            if (DeviceUtils.isLargeScreen(context)
                && (!DeviceUtils.isFoldable(context) || DeviceUtils.isUnfolded(context))
            ) {
                val isSplitScreen =
                    DeviceUtils.isInMultiWindowMode(context) && DeviceUtils.isSplitScreenMode(context)
                val windowWidth = if (isSplitScreen) DeviceUtils.getWindowWidth(context)
                else res.displayMetrics.widthPixels
                // Splits the weighted width minus 18dp into thirds, two for the message and one
                // for the button. For example, width 2000, weight 0.6 and 54px give (1200 - 54) /
                // 3 = 382, so the text gets 764 and the button 382.
                val slideWidth = ((windowWidth * DeviceUtils.getFloatValue(context, DimenRes.os_pop_tip_slide_width_weight) - DeviceUtils.dp2px(context, 18)) / 3).toInt()
                mTextView.maxWidth = 2 * slideWidth
                button.maxWidth = slideWidth
            } else {
                if (res.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
                    mTextView.maxWidth =
                        res.getDimension(DimenRes.os_snack_bar_landscape_textview_max_width)
                            .toInt()
                    button.maxWidth =
                        res.getDimension(DimenRes.os_snack_bar_landscape_button_max_width).toInt()
                }
            }
            // Current pixel sizes pass through TextSizeUtils.limitTextSize, with separate limits
            // for the message and the button, and the results are reapplied in pixels.
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.limitTextSize(mTextView.textSize, 49f))
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.limitTextSize(button.textSize, 54f))
        }
        override fun dismiss() {
            // Cleared even when this dialog is not showing, so any dismissal frees the shared
            // slot.
            mOSSnackbar = null
            if (isShowing && window?.decorView?.windowToken != null) {
                super.dismiss()
            }
            // Removing the timer lets a manual or action-button dismissal cancel the scheduled
            // one.
            if (handler.hasCallbacks(dismissRunnable)) {
                handler.removeCallbacks(dismissRunnable)
            }
        }

        override fun show() {
            super.show()
            handler.postDelayed(dismissRunnable, showDuration.toLong())
        }

        fun setMessage(message: CharSequence) {
            mTextView.text = message
        }

        fun setAction(text: CharSequence?, listener: View.OnClickListener?) {
            // The button appears only with both non-empty text and a listener; a click runs the
            // listener and then dismisses.
            if (!TextUtils.isEmpty(text) && listener != null) {
                button.visibility = View.VISIBLE
                button.text = text
                button.setOnClickListener {
                    listener.onClick(it)
                    dismiss()
                }
            } else {
                button.visibility = View.GONE
                button.setOnClickListener(null)
            }
        }

        class DismissRunnable(osSnackBarDialog: OSSnackbarDialog): Runnable {
            /**
             * The weak reference lets the dialog be collected while the dismissal is still queued,
             * and the run does nothing once the dialog is gone, hidden or detached.
             */
            private val dialogRef = WeakReference(osSnackBarDialog)
            override fun run() {
                val dialog = dialogRef.get()
                if (dialog != null) {
                    if (dialog.isShowing && dialog.window != null) {
                        dialog.run {
                            if (window?.decorView?.windowToken != null) {
                                run {
                                    dismiss()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
