package com.transsion.calculator.currency

/**
 * What a currency row shows of a currency code: whether it is the local currency, its name, its flag and
 * its symbol.
 */
interface CurrencyInfoManager {
    fun isSupported(code: String): Boolean

    fun getNameResId(code: String): Int

    fun getIconResId(code: String): Int

    fun getSymbol(code: String): String
}
