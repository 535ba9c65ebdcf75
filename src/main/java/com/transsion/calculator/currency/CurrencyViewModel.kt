/*
 * Holds the state of a three-currency converter screen as LiveData and keeps the three amounts
 * consistent with one another. Each entry pairs an amount with a currency info object, and both
 * watch their own LiveData forever. A code change refreshes the name, icon, symbol and support
 * flag. A typed amount recalculates the other two entries, but only when that entry has focus.
 * Rates are fetched over HTTP on the IO dispatcher and stored through ExchangeRateManager, and
 * request progress is published through requestStatus. Default currencies come from the saved
 * local code and the device or network country, and the IP location lookup feeds locationStatus
 * and locationChecked.
 */
package com.transsion.calculator.currency

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.transsion.calculator.CalculatorApp
import com.transsion.calculator.CalculatorUtils
import com.transsion.calculator.ExchangeRateManager
import com.transsion.calculator.R
import com.transsion.calculator.RequestUtils
import com.transsion.calculator.TrackerUtils
import com.transsion.calculator.utils.PreferenceUtils
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Must be created and used on the main thread, since its LiveData are written with value and
 * observed with observeForever.
 */
class CurrencyViewModel : ViewModel(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Plain flag kept only for isLocaleOverride and setLocaleOverride; nothing else in this class
     * reads it.
     */
    private var localeOverride = false
    private val exchangeRateUtils = ExchangeRateManager.getInstance()
    /**
     * Last local code this ViewModel has seen; isLocationChanged compares against it, and
     * initCurrencyInfo, mayUpdateLocation and onSharedPreferenceChanged overwrite it.
     */
    private var lastLocale: String = ""

    /**
     * Rate update timestamp from ExchangeRateManager; -1 until init runs, and set to 0 after a
     * failed request.
     */
    val updateTime = MutableLiveData(-1L)
    /**
     * 0 initially, then 1 while a request runs, 2 on success when a toast is wanted, 4 on success
     * otherwise, and 3 on failure or no network.
     */
    val requestStatus = MutableLiveData(0)
    /**
     * -1 before any lookup, then 1 while updating, 2 on success and 3 on failure.
     */
    val locationStatus = MutableLiveData(-1)
    val locationChecked = MutableLiveData(false)



    /**
     * Default shared preferences, cached by locationChanged, mayUpdateLocation and
     * initCurrencyInfo; null until one of them runs.
     */
    private var preferences: SharedPreferences? = null
    /**
     * Separate "history" preferences, read only through getPreferences for the first-enter flag.
     */
    private val preferencesLazy = lazy { PreferenceUtils.getPreferences("history") }

    /**
     * All three infos start as USD; init and initCurrencyInfo replace the codes later.
     */
    val primaryInfo = CurrencyInfoWrapper(
        MutableLiveData("USA"), MutableLiveData(false),
        MutableLiveData(R.string.currency_usd), MutableLiveData(R.drawable.ic_usa),
        MutableLiveData("$"), CurrencyCodeHelper)
    val secondaryInfo = CurrencyInfoWrapper(
        MutableLiveData("USA"), MutableLiveData(false),
        MutableLiveData(R.string.currency_usd), MutableLiveData(R.drawable.ic_usa),
        MutableLiveData("$"), CurrencyCodeHelper)
    val tertiaryInfo = CurrencyInfoWrapper(
        MutableLiveData("USA"), MutableLiveData(false),
        MutableLiveData(R.string.currency_usd), MutableLiveData(R.drawable.ic_usa),
        MutableLiveData("$"), CurrencyCodeHelper)
    /**
     * The index (0, 1, 2) is also the entry's position in entries, which recalculateRates depends
     * on.
     */
    val primaryEntry =
        CurrencyEntry(0, MutableLiveData(false), MutableLiveData("1"), MutableLiveData(1.0), primaryInfo)
    val secondaryEntry =
        CurrencyEntry(1, MutableLiveData(false), MutableLiveData("1"), MutableLiveData(1.0), secondaryInfo)
    val tertiaryEntry =
        CurrencyEntry(2, MutableLiveData(false), MutableLiveData("1"), MutableLiveData(1.0), tertiaryInfo)

    val entries = arrayOf(primaryEntry, secondaryEntry, tertiaryEntry)

    val serverInfo: ExchangeRateManager.ServerConfig

    init {

        // The update is started before getServerConfig is read, so serverInfo reflects whatever
        // the manager holds at that point.
        exchangeRateUtils.startServerUpdate()

        serverInfo = exchangeRateUtils.getServerConfig()
        updateTime.value = exchangeRateUtils.getUpdateTime()
        // 初始化 index
        val codes = exchangeRateUtils.getSelectedCodes()
        // Each selected code is written into entries by index, so getSelectedCodes must return no
        // more than three codes.
        for (index in codes.indices) {
            var code = codes[index]
            if (code.length > 3) {
                code = code.replace("\u2606", "")
                exchangeRateUtils.setSelectedCode(index, code)
            }
            entries[index].currencyInfo.code.value = code
        }

        exchangeRateUtils.setListener(object : ExchangeRateManager.ExchangeRateListener {
            override fun onDataUpdated() {
            }

            // Called by the manager with a detected code; the work is moved into viewModelScope,
            // so the LiveData writes happen on the main dispatcher.
            override fun onLocationChanged(code: String) {
                viewModelScope.launch {
                    locationStatus.value = 1
                    if (TextUtils.isEmpty(code)) {
                        locationStatus.value = 3//Failure
                    } else {
                        primaryInfo.code.value = code
                        // Setting the same amount again re-dispatches it to the EntryBinding
                        // observer, which recalculates the other entries from the new primary
                        // currency if the primary entry has focus.
                        primaryEntry.currencyNum.value = primaryEntry.currencyNum.value
                        locationStatus.value = 2//Success
                    }
                }
            }
        })

        // 监听数字变化
        EntryBinding(primaryEntry)
        // EntryBinding instances are not stored; they stay alive through their observeForever
        // registration on each entry's currencyNum.
        EntryBinding(secondaryEntry)
        EntryBinding(tertiaryEntry)
    }

    // 判断位置是否发生变化
    private fun isLocationChanged(location: String?): Boolean {
        Log.d("CurrencyViewModel", "location = $location, lastLocale : $lastLocale")
        // Null compares unequal to any string, so a null location counts as changed.
        return location != lastLocale
    }

    // 网络检查
    private fun isNetworkAvailable(context: Context?): Boolean {
        // A null context, no active network, or an unavailable one all yield false.
        if (context != null) {
            val connMgr =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connMgr.activeNetworkInfo
            if (networkInfo != null && networkInfo.isAvailable) {
                return true
            }
        }
        return false
    }


    fun isFirstEnter(): Boolean {
        // Defaults to true, so the very first read returns true until setFirstEnter(false) is
        // saved.
        return getPreferences().getBoolean("isFirstEnter", true)
    }

    fun setFirstEnter(value: Boolean) {
        getPreferences().edit().putBoolean("isFirstEnter", value).apply()
    }

    fun isLocaleOverride(): Boolean {
        return localeOverride
    }

    fun setLocaleOverride(override: Boolean) {
        localeOverride = override
    }


/**
 * Runs on the main dispatcher except for the network and parse block. Status goes to 1 first, the
 * exception path sets 3, and the check after the IO block turns a still-pending status into
 * success.
 */
private fun requestHttpData(
    from: String, to: String,
    context: Context?,
    isToast: Boolean
) {
    viewModelScope.launch  {
        Log.d("CurrencyViewModel", "refreshExchangeData start")
        requestStatus.value = 1//Requesting
        withContext(Dispatchers.IO) {
            try {
                val url =
                    if (serverInfo.serverUrl == null || serverInfo.serverUrl == "") "https://test-exrate.example/xcurrency/v1/convert" else serverInfo.serverUrl
                val body =
                    RequestUtils.executeRequest(url, "from=${from}&", "to=${to}", context)
                Log.d("CurrencyViewModel", "request currency response: $body")
                val json = body.body?.string()
                if (json != null) {
                    val response = JSONObject(json)
                    Log.d(
                        "CurrencyViewModel",
                        "ob = ${response.getString("resultCode")}, ${response.getString("message")}"
                    )

                    // Expects data.to to be an array of objects with symbol and mid. A missing
                    // field throws a JSONException, which lands in the catch below.
                    val data = response.getJSONObject("data").getJSONArray("to")

                    // An empty array saves nothing, but the status is still treated as success
                    // after the block.
                    if (data.length() > 0) {
                        val rateDataEntries = ArrayList<ExchangeRateManager.CurrencyItem>()
                        for (index in 0 until data.length()) {
                            val item = data.getJSONObject(index)
                            var key = item.getString("symbol")
                            val value = item.getDouble("mid")
                            val currencyData = ExchangeRateManager.CurrencyItem()

                            // The symbol ZWL is stored under the code ZWD.
                            if (key == "ZWL") {
                                key = "ZWD"
                            }

                            currencyData.code = key
                            currencyData.rate = value
                            rateDataEntries.add(currencyData)
                        }
                        // Rates are stored relative to the request base with a base rate of 1.0,
                        // e.g. base USD and mid 0.92 for EUR means 1 USD = 0.92 EUR.
                        exchangeRateUtils.saveUpdatedRates( from, 1.0, rateDataEntries)
                    }
                }
            } catch (e: Exception) {
                Log.d("CurrencyViewModel", "exception  $e")
                // On any failure the stored update time is reset and updateTime is published as 0,
                // on the main dispatcher because LiveData value must be set there.
                exchangeRateUtils.resetUpdateTime()
                withContext(Dispatchers.Main) {
                    updateTime.value = 0
                    Log.d("CurrencyViewModel", "refreshExchangeData fail 2")
                    requestStatus.value = 3//Failed
                }
            }
        }
        // Runs back on the main dispatcher. A status of 3 means the catch ran, so time and success
        // are only published when it did not.
        if (requestStatus.value == 1 || requestStatus.value == 4) {
            updateTime.value = exchangeRateUtils.getUpdateTime()
            Log.d(
                "CurrencyViewModel",
            "updatetime  " + SimpleDateFormat("yyyy-MM-dd   HH:mm:ss").format(
                Date(exchangeRateUtils.getUpdateTime())
            )
            )
            Log.d("CurrencyViewModel", "refreshExchangeData success")
            // The refresh flag from the callers arrives here as isToast, choosing 2 or 4.
            requestStatus.value = if (isToast) 2//Success
            else 4
        }
    }
}

/**
 * Runs on the IO dispatcher and returns the data string of the location response, or null.
 */
private suspend fun requestLocation(): String? = withContext(Dispatchers.IO) {

    try {
        val response = RequestUtils.requestIpLocation()
        Log.d("CurrencyViewModel", "requestIpLocation response: $response")

        // A null response or a null body returns null early, without touching JSON.
        val json = response?.body?.string() ?: return@withContext null
        val data = JSONObject(json)
        Log.d("CurrencyViewModel", "request Iplocation jsonData : $data")
        val code = data.getString("resultCode")
        // resultCode is compared as a string. Any other code, a missing body, a failed read or a
        // parse error makes this function return null.
        if (code == "200") {
            data.getString("data")
        } else {
            null
        }
    } catch (e: Exception) {
        Log.e("CurrencyViewModel", "request location error : $e")
        null
    }
}

/**
 * Reads the lazy "history" preferences, creating them on first access.
 */
private fun getPreferences(): SharedPreferences {
    return preferencesLazy.value
}

    // 按保存的本地代码与设备/网络国家重新设置三个货币
    fun locationChanged(context: Context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context)
        }
        // getLocaleForCode may return null, which drives the fallback chain: device country, then
        // network country, then "USD".
        var oobeCountryCurrency = exchangeRateUtils.getLocaleForCode(CalculatorUtils.getDeviceCountry())
        var localeCurrency =
            exchangeRateUtils.getLocaleForCode(preferences?.getString("exchangerate_local_code", null))
        Log.d("CurrencyViewModel", "locationChanged: localeCurrency: $localeCurrency, oobeCountryCurrency: $oobeCountryCurrency")
        if (oobeCountryCurrency == null) {
            oobeCountryCurrency = exchangeRateUtils.getLocaleForCode(CalculatorUtils.getNetworkCountry())
        }
        if (oobeCountryCurrency == null) {
            Log.d("CurrencyViewModel", "locationChanged, oobeCountryCode is null, use default USD")
            oobeCountryCurrency = "USD"
        }
        // With no saved local code the local currency equals the country currency, which selects
        // the default USD/EUR pair below.
        if (localeCurrency == null) {
            localeCurrency = oobeCountryCurrency
        }
        primaryInfo.code.value = localeCurrency
        // Example: saved code maps to INR and the device country maps to NGN, giving INR, NGN,
        // USD. If both map to INR, the result is INR, USD, EUR.
        secondaryInfo.code.value = if (localeCurrency == oobeCountryCurrency) "USD" else oobeCountryCurrency
        tertiaryInfo.code.value = if (localeCurrency == oobeCountryCurrency) "EUR" else "USD"
    }

    fun mayUpdateLocation() {
        Log.d("CurrencyViewModel", "mayUpdateLocation, updateLocationStatus.value = : ${locationStatus.value}")


        // A lookup already in progress makes repeat calls return at once, so only one request runs
        // at a time.
        if (locationStatus.value == 1//Updating
        ) {
            return
        }
        locationStatus.value = 1//Updating


        viewModelScope.launch(Dispatchers.Main) {
            val requestLocation = requestLocation()
            var newLocale: String? = requestLocation
            var networkLocale = CalculatorUtils.getNetworkCountry()
            Log.d("CurrencyViewModel", "networkLocale = $networkLocale, location = $requestLocation")
            // On failure lastLocale and the saved code are left unchanged and status becomes 3.
            if (requestLocation == null) {
                locationStatus.value = 3//Failure
                return@launch
            }
            // A non-blank network country that differs from the IP result takes precedence.
            // Example: IP gives KE and the network gives TZ, so TZ is used.
            if (networkLocale.isBlank().not() && networkLocale != requestLocation) {
                newLocale = networkLocale
            }

             // Compared before lastLocale is overwritten, otherwise the result would always be
             // false.
             val isLocationChanged = isLocationChanged(newLocale)

            lastLocale = newLocale ?: ""
            val preferences = PreferenceManager.getDefaultSharedPreferences(CalculatorApp.getAppContext())
            preferences?.also {
                // Both values are written with apply, so they are saved asynchronously. Writing
                // exchangerate_local_code fires onSharedPreferenceChanged in any listener
                // registered for that key.
                it.edit().putString("exchangerate_local_code", newLocale).apply()
                it.edit().putLong("exchangerate_location_update_time", System.currentTimeMillis()).apply()
                locationStatus.value = 2//Success
            }
            this@CurrencyViewModel.preferences = preferences
            locationChecked.value = isLocationChanged

        }
    }

    fun recalculateRates(currencyIndex: Int) {

        // The modulo folds the index into 0..2, and the other two entries follow in rotation.
        // Example: index 2 gives source 2, targets 0 and 1, and index 4 gives source 1, targets 2
        // and 0.
        val currencyIndexMax = currencyIndex % entries.size
        val currencyNumber1Index = (currencyIndexMax + 1) % entries.size
        val currencyNumber2Index = (currencyIndexMax + 2) % entries.size

        // Converts the source entry's parsed amount into each target's currency. currencyRealNum
        // of the source must be non-null here or the !! throws.
        entries[currencyNumber1Index].currencyNum.value = CalculatorUtils.formatDecimal(
            exchangeRateUtils.convert(
                entries[currencyIndexMax].currencyInfo.code.value, entries[currencyNumber1Index].currencyInfo.code.value,
                entries[currencyIndexMax].currencyRealNum.value!!))

        entries[currencyNumber2Index].currencyNum.value = CalculatorUtils.formatDecimal(exchangeRateUtils.convert(
             entries[currencyIndexMax].currencyInfo.code.value,  entries[currencyNumber2Index].currencyInfo.code.value,
            entries[currencyIndexMax].currencyRealNum.value!!))
    }

    fun refreshExchangeData(context : Context?, refresh: Boolean = true) {
        // Network is checked with the application context, not the context argument. When offline,
        // status is set to 3 so the UI can report the failure.
        if (isNetworkAvailable(CalculatorApp.getAppContext())) {
            // Requests rates from USD to a fixed list of codes; the list includes ZWL, which the
            // response loop stores as ZWD.
            requestHttpData("USD","USD" + ",EUR,CNH,HKD,JPY,GBP,NGN,GHS,KES,TZS,XAF,UGX,GNF,ETB,SLL,ZAR,MWK,ZMW,GMD,ZWL,LRD,MUR,BWP,RWF," +
                    "CDF,SDG,BIF,MRU,MZN,SOS,AOA,DJF,MGA,EGP,DZD,MAD,TND,COP,VEF,CRC,MXN,PAB,ARS,BRL,PEN,HTG,PYG,VND,THB,IDR," +
                    "MYR,PHP,INR,PKR,MMK,BDT,NPR,IRR,AED,OMR,QAR,SAR,TRY,LBP,DKK,RUB,JOD,UAH,LKR,XOF,AZN,BAM,BHD,IQD,KHR,KMF," +
                    "KWD,KZT,LYD,SCR,AFN,ALL,AMD,ANG,AUD,AWG,BBD,BGN,BMD,BND,BOB,BSD,BTN,BYN,BZD,CAD,CHF,CLP,CNY,CUC,CUP,CVE," +
                    "CZK,DOP,ERN,FJD,FKP,GEL,GIP,GTQ,GYD,HNL,HRK,HUF,ILS,ISK,JMD,KGS,KPW,KRW,KYD,LAK,LSL,LTL,MDL,MKD,MNT,MOP," +
                    "MVR,NAD,NIO,NOK,NZD,PGK,PLN,RON,RSD,SBD,SEK,SGD,SHP,SRD,STN,SVC,SYP,SZL,TJS,TMT,TOP,TTD,TWD,UYU,UZS,VUV," +
                    "WST,XCD,XPF,YER", context, refresh)


        } else {
            Log.d("CurrencyViewModel", "refreshExchangeData fail 1")
            requestStatus.value = 3//Failed
        }
    }

    /**
     * Unlike refreshExchangeData, it does nothing at all when offline or when the manager does not
     * allow an update yet, so no failure status is published.
     */
    fun refreshExchangeDataIfAllowed(context: Context?, refresh: Boolean = true) {
        if (isNetworkAvailable(context) && exchangeRateUtils.canRequestUpdate()) {
            // A refresh event is tracked only when a request is actually sent.
            TrackerUtils.getInstance().trackRefresh(3)
            requestHttpData("USD","USD" + ",EUR,CNH,HKD,JPY,GBP,NGN,GHS,KES,TZS,XAF,UGX,GNF,ETB,SLL,ZAR,MWK,ZMW,GMD,ZWL,LRD,MUR,BWP,RWF," +
                "CDF,SDG,BIF,MRU,MZN,SOS,AOA,DJF,MGA,EGP,DZD,MAD,TND,COP,VEF,CRC,MXN,PAB,ARS,BRL,PEN,HTG,PYG,VND,THB,IDR," +
                    "MYR,PHP,INR,PKR,MMK,BDT,NPR,IRR,AED,OMR,QAR,SAR,TRY,LBP,DKK,RUB,JOD,UAH,LKR,XOF,AZN,BAM,BHD,IQD,KHR,KMF," +
                "KWD,KZT,LYD,SCR,AFN,ALL,AMD,ANG,AUD,AWG,BBD,BGN,BMD,BND,BOB,BSD,BTN,BYN,BZD,CAD,CHF,CLP,CNY,CUC,CUP,CVE," +
                "CZK,DOP,ERN,FJD,FKP,GEL,GIP,GTQ,GYD,HNL,HRK,HUF,ILS,ISK,JMD,KGS,KPW,KRW,KYD,LAK,LSL,LTL,MDL,MKD,MNT,MOP," +
                "MVR,NAD,NIO,NOK,NZD,PGK,PLN,RON,RSD,SBD,SEK,SGD,SHP,SRD,STN,SVC,SYP,SZL,TJS,TMT,TOP,TTD,TWD,UYU,UZS,VUV," +
                "WST,XCD,XPF,YER", context, refresh)
        }
    }

    /**
     * Derives the display fields from code. Each code change, including the initial value, updates
     * locate, name, icon and symbol through the manager.
     */
    inner class CurrencyInfoWrapper(
        val code: MutableLiveData<String>,
        val locate: MutableLiveData<Boolean>,
        val nameResId: MutableLiveData<Int>,
        val iconResId: MutableLiveData<Int>,
        val symbol: MutableLiveData<String>,
        private val manager: CurrencyInfoManager
    ) {

        init {
            // observeForever has no lifecycle owner, so this observer stays registered for as long
            // as the LiveData exists.
            code.observeForever { updateFields(it) }
        }

        private fun updateFields(code: String) {
            locate.value = manager.isSupported(code)
            nameResId.value = manager.getNameResId(code)
            iconResId.value = manager.getIconResId(code)
            symbol.value = manager.getSymbol(code)
        }

        override fun toString(): String {
            return "CurrencyInfoWrapper(code=$code, symbol=$symbol" + " )"
        }
    }

    /**
     * Keeps currencyRealNum in step with the text amount and triggers recalculation from the entry
     * the user is editing.
     */
    inner class EntryBinding(private val entry: CurrencyEntry) {
        private val locateObserver = Observer<Boolean> { }

        init {
            entry.currencyNum.observeForever {
                onCurrencyNumChanged(it)
            }
        }

        private fun onCurrencyNumChanged(value: String?) {
            // Commas are removed before parsing, so "1,250.5" becomes 1250.5.
            entry.currencyRealNum.value = CalculatorUtils.removeCommasToDouble(value)
            Log.d("CurrencyViewModel", " :${entry.index} ${entry.focus.value} ${entry.currencyRealNum.value} ")
            // Only the focused entry recalculates. The entries written by recalculateRates are not
            // focused, so their own observers parse the new text without recursing.
            if (entry.focus.value != null && entry.focus.value!!) {
                recalculateRates(entry.index)
            }
        }
    }

    /**
     * Sets the three starting currencies. A non-blank code saved under exchangerate_index_N wins,
     * and otherwise the same local/country rules as locationChanged apply.
     */
    fun initCurrencyInfo(context: Context) {
        val localeCode = exchangeRateUtils.localCode
        lastLocale = localeCode

        var localeCurrency = exchangeRateUtils.getLocaleForCode(localeCode)
        var oobeCountryCode = exchangeRateUtils.getLocaleForCode(CalculatorUtils.getDeviceCountry())
        if (oobeCountryCode == null) oobeCountryCode = exchangeRateUtils.getLocaleForCode(CalculatorUtils.getNetworkCountry())
        if (oobeCountryCode == null) {
            Log.d("CurrencyViewModel", "initCurrencyInfo oobeCountryCode is null, use default USD")
            // When no country currency is found, the local currency is used first and USD last.
            oobeCountryCode = localeCurrency ?: "USD"
        }
        if (localeCurrency == null) localeCurrency = oobeCountryCode

        Log.d("CurrencyViewModel", "initCurrencyInfo: locale: $localeCurrency, oobeCountryCode: $oobeCountryCode")

        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // A blank saved code falls through to the defaults. Example: local EUR and country GBP
        // with nothing saved give EUR, GBP, USD.
        preferences?.also { mPref ->
            mPref.getString("exchangerate_index_0", "")?.also { code ->
                primaryInfo.code.value = if (code.isBlank()) {
                    if (localeCurrency == oobeCountryCode) {
                        oobeCountryCode
                    } else {
                        localeCurrency
                    }
                } else {
                    code
                }
            }
            mPref.getString("exchangerate_index_1", "")?.also { code ->
                secondaryInfo.code.value = if (code.isBlank()) {
                    if (localeCurrency == oobeCountryCode) {
                        "USD"
                    } else {
                        oobeCountryCode
                    }
                } else {
                    code
                }
            }
            mPref.getString("exchangerate_index_2", "")?.also { code ->
                tertiaryInfo.code.value = if (code.isBlank()) {
                    if (localeCurrency == oobeCountryCode) {
                        "EUR"
                    } else {
                        "USD"
                    }
                } else {
                    code
                }
            }
        }
        // Cached so that a later locationChanged call reuses these preferences instead of fetching
        // them again.
        this.preferences = preferences
    }

    fun setRateData(currency: Int, dataCode: String) {
        // Forwards the chosen code to the manager only; the entry's LiveData is not changed here.
        exchangeRateUtils.setSelectedCode(currency, dataCode)
    }

    override fun onCleared() {
        super.onCleared()
        Log.d("CurrencyViewModel", "onCleared : ")
        // Detaches the manager listener so its onLocationChanged no longer reaches this cleared
        // ViewModel's scope.
        exchangeRateUtils.setListener(null)

    }

    /**
     * Reacts only to exchangerate_local_code and ignores every other key.
     */
    override fun onSharedPreferenceChanged(sharedpreferences: SharedPreferences?, key: String?) {
        when (key) {
            "exchangerate_local_code" -> {
                Log.d("CurrencyViewModel", "onSharedPreferenceChanged : $key" )
                // When the manager's local code still matches lastLocale, only the locate flags
                // are refreshed, because support can depend on the local code.
                val locationChanged = isLocationChanged(exchangeRateUtils.localCode)
                if (!locationChanged) {
                    for (entry in entries) {
                        val code = entry.currencyInfo.code.value
                        if (code != null) {
                            entry.currencyInfo.locate.value = CurrencyCodeHelper.isSupported(code)
                        }

                    }
                }

                // Publishes the result of the comparison, then stores the current code as
                // lastLocale so the next change is measured from it.
                locationChecked.value = locationChanged

                exchangeRateUtils.localCode.also { code -> lastLocale = code   }

            }
        }
    }

    companion object
}
