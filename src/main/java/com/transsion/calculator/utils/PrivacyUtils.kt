package com.transsion.calculator.utils

import android.app.Activity
import android.content.Intent
import android.preference.PreferenceManager
import com.transsion.calculator.Privacy

/**
 * Shows the privacy policy once, on the first start: the system's privacy page where the OS has one,
 * else the app's own.
 */
object PrivacyUtils {
    private const val KEY_SHOWN = "privacy_policy_shown"

    @JvmStatic
    fun showPrivacyPolicy(activity: Activity) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        if (preferences.getBoolean(KEY_SHOWN, false)) {
            return
        }
        preferences.edit().putBoolean(KEY_SHOWN, true).apply()
        val systemPage = Intent("com.transsion.settings.PrivacyPolicy")
        if (systemPage.resolveActivity(activity.packageManager) != null) {
            PrivacyPolicyUtils.openPrivacyPolicy(activity)
        } else {
            activity.startActivity(Intent(activity, Privacy::class.java))
        }
    }
}
