/*
 * Opens the activity for a fixed settings action. NEW_TASK allows starting it from a non-activity
 * context, and CLEAR_TASK clears that task's activities first.
 */
package com.transsion.calculator.utils

import android.content.Context
import android.content.Intent

object PrivacyPolicyUtils {
    fun openPrivacyPolicy(context: Context){
        val intent = Intent("com.transsion.settings.PrivacyPolicy").apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        context.startActivity(intent)
    }
}
