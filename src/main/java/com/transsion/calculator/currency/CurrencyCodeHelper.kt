/*
 * Answers currency-code queries for support, icon, symbol and name resource by passing each one to
 * the shared ExchangeRateManager instance. Callers can then use the CurrencyInfoManager interface
 * without depending on that manager.
 */
package com.transsion.calculator.currency

import com.transsion.calculator.ExchangeRateManager

object CurrencyCodeHelper : CurrencyInfoManager {
    override fun isSupported(code: String): Boolean {
        return ExchangeRateManager.getInstance().isLocalCode(code)
    }

    override fun getIconResId(code: String): Int {
        return ExchangeRateManager.getInstance().getCodeIconResId(code)
    }

    override fun getSymbol(code: String): String {
        return ExchangeRateManager.getInstance().getCodeSymbol(code)
    }

    override fun getNameResId(code: String): Int {
        return ExchangeRateManager.getInstance().getCodeNameResId(code)
    }
}
