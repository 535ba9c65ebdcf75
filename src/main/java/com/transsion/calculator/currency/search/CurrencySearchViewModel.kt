/*
 * Builds the index list for the currency search screen once, at construction. The list holds a
 * bare star marker, up to six starred common currencies, and then the alphabet letters interleaved
 * with all currency codes. The starred entries come from the local code, the device or network
 * country, and ExchangeRateManager's frequent list.
 */
package com.transsion.calculator.currency.search

import android.util.Log
import androidx.lifecycle.ViewModel
import com.transsion.calculator.CalculatorUtils
import com.transsion.calculator.CurrencyData
import com.transsion.calculator.ExchangeRateManager
import java.util.TreeSet

class CurrencySearchViewModel : ViewModel() {

    val indexLetters = mutableListOf<String>()

    /**
     * Highest position a starred entry may take, so at most six starred entries follow the bare
     * star.
     */
    private val visibleCount = 6

    private val exchangeRateUtils = ExchangeRateManager.getInstance()

    companion object {
        private const val TAG = "CurrencySearchViewModel"
        private const val STAR = "\u2606"
    }

    init {
        buildIndexLetters()
    }

    private fun buildIndexLetters() {
        // 使用源数据列表构建不重复的首字母
        val list = CurrencyData.currencyCodes
        // The TreeSet keeps one sorted copy of each first character.
        val uniqueInitials = TreeSet<String>()
        val copiedList = ArrayList<String>(list.size)
        copiedList.addAll(list)
        copiedList.forEach { code ->
            uniqueInitials.add(code[0].toString())
        }

        // 构建字母跳转索引
        indexLetters.clear()
        indexLetters.addAll(uniqueInitials)
        indexLetters.addAll(list)
        // Sorting the letters together with the codes puts each letter right before the codes that
        // start with it, because "A" sorts before "AED".
        indexLetters.sort()

        // 构建可见常用列表（位置1及之后）
        indexLetters.add(0, STAR)
        val localeCurrency = ExchangeRateManager.getInstance().getLocaleForCode(ExchangeRateManager.getInstance().getLocalCode())
        val oobeCodeRes = CalculatorUtils.getDeviceCountry()
        val oobeCountryCode = ExchangeRateManager.getInstance().getLocaleForCode(oobeCodeRes)
        Log.d(TAG, "sortIndex, localeCurrency: $localeCurrency, oobeCurrency = $oobeCountryCode")

        // Fallback order: the device-country result, then the network-country result, then the
        // local currency, then "USD".
        var oobeCurrency = oobeCountryCode;
        if (oobeCurrency == null) {
            oobeCurrency = exchangeRateUtils.getLocaleForCode(CalculatorUtils.getNetworkCountry())
        }
        if (oobeCurrency == null) {
            Log.d(TAG, "sortIndex, oobeCountryCode is null, use default USD")
            oobeCurrency = localeCurrency ?: "USD"
        }
        var count = 1

        // Starred entries start at position 1, right after the bare star; count is always the next
        // insert position.
        if (!localeCurrency.isNullOrBlank()) {
            indexLetters.add(count, STAR + localeCurrency)
            count++
        }
        // The second entry is skipped when it equals the first, so a local USD and a device USD
        // yield a single starred USD.
        if (oobeCurrency != localeCurrency) {
            indexLetters.add(count, STAR + oobeCurrency)
            count++
        }
        val frequentList = exchangeRateUtils.frequentList
        // Frequent codes fill positions up to visibleCount and skip any code already starred; e.g.
        // after two starred entries, at most four more are added.
        frequentList.forEach { code ->
            if (count <= visibleCount && !indexLetters.contains(STAR + code)) {
                indexLetters.add(count, STAR + code)
                count++
            }
        }
    }
}
