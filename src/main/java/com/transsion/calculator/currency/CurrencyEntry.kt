/*
 * Holds one currency row's state: observable focus, entered text and numeric value, plus its code
 * info. toString prints only the index and the current focus and text values.
 */
package com.transsion.calculator.currency

import androidx.annotation.Keep
import androidx.lifecycle.MutableLiveData

@Keep
data class CurrencyEntry(
    val index: Int,
    var focus: MutableLiveData<Boolean>,
    val currencyNum: MutableLiveData<String>,
    val currencyRealNum: MutableLiveData<Double>,
    val currencyInfo: CurrencyViewModel.CurrencyInfoWrapper) {

    override fun toString(): String {
        return "CurrencyEntry(index=$index, focus=${focus.value}, currencyNum=${currencyNum.value})"
    }
}
