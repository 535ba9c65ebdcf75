/*
 * Asks the system ActivityManager, through a method found by name via reflection, to remove the
 * app's cold-start splash snapshot. removeSplashSnapshot builds a Bundle naming the operation and
 * the caller's user number, then passes it with the package name to hookStartingWindowState. That
 * method invokes the call and returns its Bundle, or null when anything throws.
 */
package com.transsion.calculator.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Binder
import android.os.Bundle
import android.util.Log
import com.transsion.calculator.CalculatorUtils

/**

类名称：StartingSurfaceUtil

类描述：处理冷启动拷贝的截图

 */
object StartingSurfaceUtil {
    private const val TAG = "StartingSurfaceUtil"
    private const val ACTIVITY_MANAGER_CLASS = "android.app.ActivityManager"

    private const val KEY_INT_USER_ID = "userId"
    /**
     * Integer division by 100000 turns a uid into its user number, e.g. uid 1010123 gives 10.
     */
    private val userId: Int get() = Binder.getCallingUid() / 100000

    private fun hookStartingWindowState(
        context: Context,
        packageName: String,
        params: Bundle?
    ): Bundle? {
        try {
            val activityManager = context.getSystemService(ActivityManager::class.java)
            val targetClass = Class.forName(ACTIVITY_MANAGER_CLASS)
            val method = targetClass.getDeclaredMethod(
                "hookAppStartingWindowState",
                String::class.java, Bundle::class.java
            )
            // A null result fails the non-null cast; that, like a missing method, is logged and
            // ends in a null return.
            return method.invoke(activityManager, packageName, params) as Bundle

        } catch (e: Exception) {
            Log.e(TAG, "hookAppStartingWindowState: ${e.message}")
        }
        return null
    }

    /** 冷启动拷贝app的截图 */
    fun removeSplashSnapshot(context: Context) {
        if (!CalculatorUtils.isVersion1501OrAbove()) return
        val params = Bundle()
        params.putString("method", "removeSplashSnapshot")
        params.putInt(KEY_INT_USER_ID, userId)
        val pkg = context.applicationContext.packageName
        hookStartingWindowState(context, pkg, params)
        Log.i(TAG, "removeSplashSnapshot")

    }


}
