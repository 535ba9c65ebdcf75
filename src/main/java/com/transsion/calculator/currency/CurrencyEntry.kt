package com.transsion.calculator.currency

import androidx.annotation.Keep
import androidx.lifecycle.u_2

@Keep
data class CurrencyEntry(
    val index: Int,
    var focus: u_2<Boolean>,
    val currencyNum: u_2<String>,
    val currencyRealNum: u_2<Double>,
    val currencyInfo: CurrencyViewModel.CurrencyInfoWrapper) {

    /**
     * Only index, focus and currencyNum are printed; currencyRealNum and currencyInfo are left
     * out.
     */
    override fun toString(): String {
        return "CurrencyEntry(index=$index, focus=${focus.e()}, currencyNum=${currencyNum.e()})"
    }
}
