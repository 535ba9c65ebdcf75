package com.transsion.calculator.utils

import android.content.Context

object JsonUtils {
    /** The text of an asset file, read as UTF-8. */
    @JvmStatic
    fun readAssetAsString(context: Context, name: String): String =
        context.assets.open(name).bufferedReader(Charsets.UTF_8).use { it.readText() }
}
