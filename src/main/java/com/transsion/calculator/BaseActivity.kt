/*
 * Abstract activity base that stores the network type under the "net_state" preference at creation
 * and on each receiver broadcast, passes resources through ThemeUtils before returning them, and
 * routes key-up events. onCreate runs the onPreCreate hook and theme setup before super.onCreate.
 * Keys other than back, escape and the four D-pad directions set a window flag through
 * CalculatorUtils and go to handleKeyUp, while onResume clears that flag. Exceptions from
 * restoring saved state are logged and swallowed.
 */
package com.transsion.calculator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.os.PersistableBundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import com.transsion.calculator.utils.NetworkUtils
import com.transsion.calculator.utils.ThemeUtils

abstract class BaseActivity : AppCompatActivity() {

    private val sharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(this) }

    companion object {
        private const val TAG = "BaseActivity"
    }

    /**
     * Inner so it can write to the enclosing activity's preferences; onNetworkStateChanged fires
     * only while connected, but net_state is rewritten on every broadcast, disconnects included.
     */
    inner class NetworkChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (NetworkUtils.isNetworkConnected(context)) {
                onNetworkStateChanged(NetworkUtils.getNetworkType(context))
            }
            // The type is read with the enclosing activity as context, not the broadcast's
            // context.
            sharedPreferences.edit()
                    .putInt("net_state", NetworkUtils.getNetworkType(this@BaseActivity)).apply()
        }
    }


    /**
     * Consumes the key by returning true while Calculator.isMonkeyTest() holds; otherwise falls
     * back to the default onKeyUp handling.
     */
    open fun handleKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when {
            Calculator.isMonkeyTest() -> true
            else -> super.onKeyUp(keyCode, event)
        }
    }

    /**
     * Subclass override
     */
    open fun onPreCreate() {}

    /**
     * Subclass override
     */
    open fun onNetworkStateChanged(networkState: Int) {
        Log.d(TAG, javaClass.simpleName + " onNetWorkChanged")
    }

    /**
     * Each call reapplies ThemeUtils.applyResourcesConfig to the Resources object before handing
     * it out.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        ThemeUtils.applyResourcesConfig(resources, this)
        return resources
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d(TAG, "onConfigurationChanged")
    }

    /**
     * The hook, the theme and the net_state write all come before super.onCreate, and before any
     * subclass code that follows its own super call.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        onPreCreate()
        ThemeUtils.applyOsTheme(this)
        val currentNetworkState = NetworkUtils.getNetworkType(this)
        Log.d(TAG, "${javaClass.simpleName} onCreate: CurrentNetworkState $currentNetworkState")
        sharedPreferences.edit().putInt("net_state", currentNetworkState).apply()

        super.onCreate(savedInstanceState)
    }


    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Back, escape and D-pad keys skip both the window flag and handleKeyUp.
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN -> {
                super.onKeyUp(keyCode, event)
            }
            else -> {
                // Set to true on other key-ups; onResume sets it back to false.
                CalculatorUtils.setWindowSpecialFlag(true, this)
                handleKeyUp(keyCode, event)
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // On failure only the message is logged and the activity continues.
        try {
            super.onRestoreInstanceState(savedInstanceState)
        } catch (e: Exception) {
            Log.e(TAG, "onRestoreInstanceState: " + e.message)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        try {
            super.onRestoreInstanceState(savedInstanceState, persistentState)
        } catch (e: Exception) {
            Log.e(TAG, "onRestoreInstanceState, PersistableBundle: " + e.message)
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        CalculatorUtils.setWindowSpecialFlag(false, this)
    }

}
