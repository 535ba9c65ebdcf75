/*
 * Keeps the calculator's currency state in one process-wide object: rates loaded from a
 * RateRepository, three selected currency slots, a list of recently used codes, the local currency
 * found from the device's place, and the rate server settings, all mirrored in default
 * SharedPreferences. initialize and refreshData must run first, since they set the preferences
 * handle and fill the maps that the getters, convert and setSelectedCode read. New rates arrive
 * through saveUpdatedRates, which stores them, reloads everything and notifies the listener.
 * Location results flow from LocationFinder into slot 0 and then to the listener. Shared fields
 * are guarded by dataLock and the listener by listenerLock, and callbacks run outside both locks.
 */
package com.transsion.calculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.transsion.calculator.currency.LinkedListCache;
import com.transsion.calculator.utils.JsonUtils;
import com.transsion.calculator.utils.TextUtilsKt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class ExchangeRateManager {

    /**
     * Where rates and icons are fetched; filled from stored settings in refreshData and replaced
     * by startServerUpdate.
     */
    public static class ServerConfig {
        public String serverUrl;
        public String iconUrl;
        public boolean transsionServer;
    }

    /**
     * Display data for one currency code; the field defaults are overwritten when refreshData
     * builds each entry from the CurrencyData arrays.
     */
    public static class CurrencyInfo {
        public String code;
        public int nameResId = R.string.currency_usd;
        public int iconResId;
        public String symbol = "$";
    }

    private static volatile ExchangeRateManager instance = null;
    private LocationFinder locationDetector = null;
    private RateRepository dataSource = null;
    private SharedPreferences prefs = null;
    private Context context = null;
    private ExchangeRateListener listener = null;
    /**
     * Maps each code to its rate as stored by the repository; convert reads it, and each
     * refreshData clears and refills it.
     */
    private HashMap<String, Double> rates = new HashMap<String, Double>();
    private HashMap<String, CurrencyInfo> currencyInfos = new HashMap<>();

    private HashMap<String, String> nameToCode = new HashMap<String, String>();
    private HashMap<String, String> localeToCode = new HashMap<String, String>();
    public HashMap<String, String> localizedNameToCode = new HashMap<String, String>();

    /**
     * Holds exactly three slots after refreshData; location results write slot 0.
     */
    private ArrayList<CurrencyItem> selectedItems = new ArrayList<CurrencyItem>();
    public final LinkedListCache<String> frequentList = new LinkedListCache<String>(6);
    private String localCode = "";
    /**
     * Taken from the first repository entry only; convert divides by it.
     */
    private Double baseRate = 0.0;
    private long updateTime = 0;
    private long locationUpdateTime = 0;
    private boolean locationEnabled = false;
    private boolean locationState = false;
    private ServerConfig serverConfig = new ServerConfig();

    /**
     * Guards every mutable field except the listener, which has its own lock so a callback can be
     * fetched without waiting on data work.
     */
    private final Object dataLock = new Object();
    private final Object listenerLock = new Object();

    private HashMap<String, String> specialCountries = new HashMap<String, String>();

    /**
     * Reads an asset JSON object that maps country names to replacement names; the parsed map
     * replaces the field, so the clear only empties the old map.
     */
    private void loadSpecialCountries() {
        String data = JsonUtils.readAssetAsString(context, "specialCountry.json");
        specialCountries.clear();
        specialCountries = new Gson().fromJson(data, new TypeToken<HashMap<String, String>>() {
        }.getType());
    }

    private ExchangeRateManager() {
        context = CalculatorApp.getAppContext();
        loadSpecialCountries();
        locationDetector = new LocationFinder(context, new LocationFinder.LocationCallback() {
            @Override
            public void onLocationResolved(String countryName) {
                String currencyCode = "";
                if (!TextUtils.isEmpty(countryName)) {
                    // Matching is by upper case, so the keys of the special table and
                    // CurrencyData.countryCodes must be upper case to ever match.
                    countryName = countryName.toUpperCase();
                    if(specialCountries.containsKey(countryName)){
                        countryName = specialCountries.get(countryName);
                    }
                    // countryCodes and currencyCodes are parallel arrays: a match at index 5
                    // yields currencyCodes[5], and no match leaves the code empty.
                    for (int i = 0; i < CurrencyData.countryCodes.length; i++) {
                        if (CurrencyData.countryCodes[i].equals(countryName)) {
                            currencyCode = CurrencyData.currencyCodes[i];
                            break;
                        }
                    }
                }
                if (!TextUtils.isEmpty(currencyCode)) {
                    // Passing byLocation as true writes slot 0 without turning location off, which
                    // a manual choice for slot 0 would do.
                    applySelectedCode(0,currencyCode,true);
                    synchronized (dataLock) {
                        Log.v("ExchangeRateUtils", "locationChanged LocalCode: " + currencyCode);
                        localCode = currencyCode;
                        locationUpdateTime = System.currentTimeMillis();
                        // The setting holds the country, as everywhere else that writes it.
                        prefs.edit().putString("exchangerate_local_code", countryName).apply();
                        prefs.edit().putLong("exchangerate_location_update_time", locationUpdateTime).apply();
                    }
                }
                // The listener is read under its lock and called outside it. It is told even when
                // no currency was found, and then it gets an empty code.
                ExchangeRateListener l = null;
                synchronized (listenerLock) {
                    l = listener;
                }
                if (l != null) {
                    l.onLocationChanged(currencyCode);
                }
            }
        });
    }

    /**
     * Puts a code into one of the three slots and records it as recently used. It does nothing
     * unless the slots are loaded, index is 0 to 2, and the code is non-empty after stars are
     * stripped. A manual change of slot 0 turns location off and stores that; a location change
     * records the code as local instead. The frequent list, saved as JSON, and the slot's code are
     * written so refreshData rebuilds the same state. prefs must already be set by refreshData.
     */
    private void applySelectedCode(int index, String code, boolean byLocation) {
        code = TextUtilsKt.stripStars(code);
        synchronized (dataLock) {
            if ((selectedItems.size() > 0) && (index >= 0) && (index < 3) && !TextUtils.isEmpty(code)) {
                if ((index == 0) && !byLocation) {
                    locationEnabled = false;
                    prefs.edit().putBoolean("exchangerate_location", false).apply();
                }
                if (byLocation) {
                    localCode = code;
                }
                CurrencyItem item = selectedItems.get(index);
                item.code = code;
                // Removing the code first keeps one entry per code when it is already in the list.
                if (frequentList.contains(code)) {
                    frequentList.remove(item.code);
                }
                frequentList.put(item.code);
                // Marks the slot when it holds the local currency, so a slot set to the same code
                // as localCode becomes selected.
                item.selected = item.code.equals(localCode);
                prefs.edit().putString("exchangerate_frequent_list", new Gson().toJson(frequentList,new TypeToken<LinkedListCache<String>>() {
                }.getType())).apply();
                prefs.edit().putString("exchangerate_index_" + index, code).apply();
            }
        }
    }

    /**
     * Returns true unless both times are positive and fall on the same calendar day in the default
     * time zone. A zero time, as after resetUpdateTime, therefore always counts as a different
     * day.
     */
    private boolean isDifferentDay(long localTime, long serverTime) {
        boolean isDifferentDay = true;
        if ((localTime > 0) && (serverTime > 0)) {
            try {
                Calendar localTimeC = Calendar.getInstance();
                Calendar serverTimeC = Calendar.getInstance();
                localTimeC.setTimeInMillis(localTime);
                serverTimeC.setTimeInMillis(serverTime);
                isDifferentDay = (localTimeC.get(Calendar.YEAR) != serverTimeC.get(Calendar.YEAR))
                        || (localTimeC.get(Calendar.MONTH) != serverTimeC.get(Calendar.MONTH))
                        || (localTimeC.get(Calendar.DAY_OF_MONTH) != serverTimeC.get(Calendar.DAY_OF_MONTH));
            } catch (Exception e) {

            }
        }
        return isDifferentDay;
    }

    /**
     * Double-checked lazy creation; the volatile field makes the fully built instance visible to
     * other threads.
     */
    public static ExchangeRateManager getInstance() {
        if (instance == null) {
            synchronized (ExchangeRateManager.class) {
                if (instance == null) {
                    instance = new ExchangeRateManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null when the text is not a JSON object or when any of the three keys is missing or
     * has the wrong type.
     */
    private ServerConfig parseServerConfig(String json) {
        ServerConfig config = null;
        try {
            JSONObject object = new JSONObject(json);
            config = new ServerConfig();
            config.serverUrl = object.getString("serverurl");
            config.iconUrl = object.getString("iconurl");
            config.transsionServer = object.getBoolean("transsion");
        } catch (Exception e) {
            e.printStackTrace();
            config = null;
        }
        return config;
    }

    /** Sets the rates' storage, once, and loads everything: the first call any screen makes. */
    public void initialize(Context context) {
        synchronized (dataLock) {
            if (dataSource == null) {
                dataSource = new RateRepository(context);
            }
        }
        // This runs on every call, so calling initialize again reloads all state from storage.
        refreshData();
    }

    /**
     * Reloads all state from the repository and preferences. It is the only place prefs is
     * assigned, so methods that write settings rely on it having run. Repository rows are copied
     * out first so the maps are rebuilt from one snapshot.
     */
    public void refreshData() {
        ArrayList<RateRepository.RateEntry> tmpRates = new ArrayList<RateRepository.RateEntry>();
        Log.v("ExchangeRateUtils", "refreshData++");

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        synchronized (dataLock) {
            if (dataSource != null) {
                tmpRates.addAll(dataSource.getRates());
            }
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long time = 0;
            try {
                time = s.parse("").getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Location and its state default to on when they were never stored.
            locationEnabled = prefs.getBoolean("exchangerate_location", true);
            locationState = prefs.getBoolean("exchangerate_location_state", true);
            localCode = prefs.getString("exchangerate_local_code", "");
            updateTime = prefs.getLong("exchangerate_update_time", time);
            locationUpdateTime = prefs.getLong("exchangerate_location_update_time", time);
            serverConfig.serverUrl = prefs.getString("exchangerate_server_url", "https://test-exrate.calculator.example/xcurrency/v1/convert");
            serverConfig.iconUrl = prefs.getString("exchangerate_icon_url", "");
            serverConfig.transsionServer = prefs.getBoolean("exchangerate_transsion_server", false);

            // Both collections are rebuilt from scratch; a repository with no rows leaves rates
            // empty and baseRate unchanged.
            selectedItems.clear();
            rates.clear();
            for (int i = 0; i < tmpRates.size(); i++) {
                RateRepository.RateEntry item = tmpRates.get(i);
                if (i == 0) {
                    baseRate = item.baseRate;
                }
                rates.put(item.code, item.rate);
            }

            // Built once per instance; later refreshes keep the existing entries.
            if (currencyInfos.size() <= 0){ //init CurrencyInfo
                for(int i=0;i<CurrencyData.currencyCodes.length;i++){
                    CurrencyInfo value = new CurrencyInfo();
                    value.code = CurrencyData.currencyCodes[i];
                    value.nameResId = CurrencyData.currencyNameResIds[i];
                    value.iconResId = CurrencyData.currencyFlagResIds[i];
                    value.symbol = CurrencyData.currencySymbols[i];
                    currencyInfos.put(value.code,value);
                }
            }

            // Each slot falls back to the matching baseCurrencyCodes entry. A stored ZWL is read
            // as ZWD, and convert uses a ZWL rate when no ZWD rate exists.
            for (int i = 0; i < 3; i++) {
                CurrencyItem item = new CurrencyItem();
                item.code = prefs.getString("exchangerate_index_" + i, CurrencyData.baseCurrencyCodes[i]);
                item.code = TextUtilsKt.stripStars(item.code);
                if (item.code.equals("ZWL")) {
                    item.code = "ZWD";
                }
                item.selected = item.code.equals(localCode);
                selectedItems.add(item);
            }

            try {
                // Without a stored list, the base codes serialized as JSON are used. A parse
                // failure is ignored, and if it happens after the clear, the list stays empty.
                String val = prefs.getString("exchangerate_frequent_list", new Gson().toJson(CurrencyData.baseCurrencyCodes));
                if (val.contains("ZWL"))
                    val = val.replace("ZWL", "ZWD");

                frequentList.clear();
                frequentList.addAll(new Gson().fromJson(val, new TypeToken<LinkedListCache<String>>() {
                }.getType()));
            } catch (Exception e) {
            }
            // The name maps are rebuilt on each refresh, so they follow the current resources of
            // context.
            buildNameMaps(context);
        }
        Log.v("ExchangeRateUtils", "refreshData--");
    }

    /**
     * Allows one update per calendar day: it returns true when the last stored update was not
     * today. For example, an update at 23:00 allows another at 00:05.
     */
    public boolean canRequestUpdate() {
        boolean expired = true;
        long updateTime = 0;
        synchronized (dataLock) {
            updateTime = this.updateTime;
        }
        expired = isDifferentDay(updateTime, System.currentTimeMillis());
        Log.v("ExchangeRateUtils", "requestUpdatePermission: " + expired);
        return expired;
    }

    public boolean isLocationEnabled() {
        synchronized (dataLock) {
            return locationEnabled;
        }
    }

    /** Whether the currency of the device's place is shown and kept; stored as "exchangerate_location". */
    public void setLocationEnabled(boolean enabled) {
        synchronized (dataLock) {
            locationEnabled = enabled;
            prefs.edit().putBoolean("exchangerate_location", enabled).apply();
        }
    }

    /** A place is due: location is on and none was found today. */
    public boolean shouldLocate() {
        synchronized (dataLock) {
            return locationEnabled && isDifferentDay(locationUpdateTime, System.currentTimeMillis());
        }
    }

    /** Looks for the device's place; its currency becomes the local one, in the first slot. */
    public void startLocation() {
        locationDetector.start();
    }

    public void setListener(ExchangeRateListener listener) {
        synchronized (listenerLock) {
            this.listener = listener;
        }
    }

    /**
     * Replaces the repository used by refreshData and saveUpdatedRates; initialize creates one
     * only when none is set.
     */
    public void setDataSource(RateRepository dataSource) {
        synchronized (dataLock) {
            this.dataSource = dataSource;
        }
    }

    /**
     * Zeroing the time makes canRequestUpdate return true; the stored value is written only once
     * prefs exists.
     */
    public void resetUpdateTime() {
        synchronized (dataLock) {
            updateTime = 0;
        }
        if (prefs != null) {
            prefs.edit().putLong("exchangerate_update_time", updateTime).apply();
        }
    }

    /**
     * Reads remote settings from one named column of a content provider's first row. A config is
     * applied only when it parses and both URLs are non-empty; it is then stored and replaces
     * serverConfig, and otherwise the current one stays. Errors are logged and swallowed, and the
     * cursor is closed in every case.
     */
    public void startServerUpdate() {
        Cursor c = null;
        try {
            Log.v("ExchangeRateUtils", "startServerUpdate");
            String result = "";
            Uri uri = Uri.parse("content://com.hoffnung.cloudControl.RemoteConfigProvider/config/com_transsion_calculator_config");
            c = context.getContentResolver().query(uri, null, null, null, null);
			if (c != null && c.moveToNext()) {
                int index = c.getColumnIndex("com_transsion_calculator_config");
				if (index >= 0 ) {
                    result = c.getString(index);
                }
            }
            if (!TextUtils.isEmpty(result)) {
                Log.v("ExchangeRateUtils", "json: " + result);
                ServerConfig config = parseServerConfig(result);
                synchronized (dataLock) {
                    if ((config != null) && !TextUtils.isEmpty(config.serverUrl) && !TextUtils.isEmpty(config.iconUrl)) {
                        prefs.edit().putString("exchangerate_server_url", config.serverUrl).apply();
                        prefs.edit().putString("exchangerate_icon_url", config.iconUrl).apply();
                        prefs.edit().putBoolean("exchangerate_transsion_server", config.transsionServer).apply();
                        serverConfig = config;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setSelectedCode(int index, String code) {
        applySelectedCode(index, code, false);
    }

    /**
     * Stamps the update time and stores the rates only when a repository is set. It then reloads,
     * so rates and baseRate reflect what the repository now returns, and finally notifies the
     * listener outside both locks.
     */
    public void saveUpdatedRates(String baseCode, double baseValue, ArrayList<CurrencyItem> items) {

        synchronized (dataLock) {
            if (dataSource != null) {
                updateTime = System.currentTimeMillis();
                dataSource.saveRates(baseCode, baseValue, items);
                prefs.edit().putLong("exchangerate_update_time", updateTime).apply();
            }
        }

        refreshData();
        ExchangeRateListener l = null;
        synchronized (listenerLock) {
            l = listener;
        }
        if (l != null) {
            l.onDataUpdated();
        }
    }

    /**
     * Codes that are unknown or have no icon fall back to R.drawable.ic_usa.
     */
    public int getCodeIconResId(String code) {
        int resid = 0;
        synchronized (dataLock) {
            CurrencyInfo value = currencyInfos.get(code);
            if(value != null){
                resid = value.iconResId;
            }
        }
        if (resid == 0) {
            Log.d("ExchangeRateUtils", "getCodeIconResId : " + code);
            resid = R.drawable.ic_usa;
        }
        return resid;
    }

    public HashMap<String, String> getLocalizedNames() {
        return localizedNameToCode;
    }

    /**
     * Codes that are unknown or have no name fall back to R.string.currency_usd.
     */
    public int getCodeNameResId(String code) {
        int resid = 0;
        synchronized (dataLock) {
            CurrencyInfo value = currencyInfos.get(code);
            if(value != null){
                resid = value.nameResId;
            }
        }
        if (resid == 0) {
            Log.d("ExchangeRateUtils", "getCodeNameResId : " + code);
            resid = R.string.currency_usd;
        }
        return resid;
    }

    /**
     * Returns an empty string for an empty or unknown code.
     */
    public String getCodeSymbol(String code){
        if(TextUtils.isEmpty(code)) return "";
        synchronized (dataLock) {
            CurrencyInfo value = currencyInfos.get(code);
            if(value != null){
                return value.symbol;
            }
            return "";
        }
    }

    /**
     * Returns the live map rather than a copy, without the lock; buildNameMaps clears and refills
     * it in place.
     */
    public HashMap<String, String> getNameToCodeMap() {
        return nameToCode;
    }

    /**
     * Looks up code as a country code in localeToCode and returns that country's currency code, or
     * null when it is not listed.
     */
    public String getLocaleForCode(String code) {
        synchronized (dataLock) {
            return localeToCode.get(code);
        }
    }

    /**
     * Returns a copy of the three slot codes in order, or an empty list before refreshData has
     * filled the slots.
     */
    public ArrayList<String> getSelectedCodes() {
        ArrayList<String> codes = new ArrayList<String>();
        synchronized (dataLock) {
            if (selectedItems.size() >= 3) {
                for (int i = 0; i < 3; i++) {
                    codes.add(selectedItems.get(i).code);
                }
            }
        }
        return codes;
    }

    /**
     * Returns -1 when either code is empty or a rate is missing, and returns fromValue unchanged
     * for equal codes. Otherwise the value is divided by baseRate and the source rate, then
     * multiplied by the target rate: 100 with baseRate 1, source rate 2 and target rate 4 gives
     * 100 / 1 / 2 * 4 = 200.
     */
    public double convert(String fromCode, String toCode, double fromValue) {
        double result = -1;
        if (!TextUtils.isEmpty(fromCode) && !TextUtils.isEmpty(toCode)) {
            if (!fromCode.equals(toCode)) {
                synchronized (dataLock) {
                    Double usdVsfrom = rates.get(fromCode);
                    Double usdVsTo = rates.get(toCode);
                    if ("ZWD".equals(fromCode) && (usdVsfrom == null)) {
                        usdVsfrom = rates.get("ZWL");
                    }
                    if ("ZWD".equals(toCode) && (usdVsTo == null)) {
                        usdVsTo = rates.get("ZWL");
                    }
                    if ((usdVsfrom != null) && (usdVsTo != null)) {
                        result = ((fromValue / baseRate) / usdVsfrom) * usdVsTo;
                    }
                }
            } else {
                result = fromValue;
            }
        }
        return result;
    }

    /**
     * Reads the setting rather than the localCode field; isLocalCode treats the result as a
     * country code.
     */
    public String getLocalCode() {
        return prefs.getString("exchangerate_local_code", "");
    }

    /**
     * Returns a copy, so callers cannot change the shared config outside the lock.
     */
    public ServerConfig getServerConfig() {
        ServerConfig config = new ServerConfig();
        synchronized (dataLock) {
            config.serverUrl = serverConfig.serverUrl;
            config.iconUrl = serverConfig.iconUrl;
            config.transsionServer = serverConfig.transsionServer;
        }
        return config;
    }

    public long getUpdateTime() {
        long time = 0;
        synchronized (dataLock) {
            time = updateTime;
        }
        return time;
    }

    /**
     * Returns true when code is the currency that localeToCode gives for the stored local setting;
     * an empty code is never local.
     */
    public boolean isLocalCode(String code) {
        Log.d("jdoe", "code = " + code + ", locale = " + getLocaleForCode(getLocalCode()));
        if (TextUtils.isEmpty(code)) {
            return false;
        }
        return code.equals(getLocaleForCode(getLocalCode()));
    }

    /**
     * Rebuilds three lookup maps from the CurrencyData arrays: country name to code and currency
     * name to code, both resolved through context's resources, and country code to currency code.
     * When two names are equal, the later index overwrites the earlier one. The last loop runs
     * over countryCodes, so currencyCodes must be at least as long.
     */
    public void buildNameMaps(Context context) {
        synchronized (dataLock) {
            nameToCode.clear();
            localizedNameToCode.clear();
            localeToCode.clear();

            for (int i = 0; i < CurrencyData.currencyCodes.length; i++) {
                nameToCode.put(context.getResources().getString(CurrencyData.currencyCountryResIds[i]), CurrencyData.currencyCodes[i]);
            }
            for (int i = 0; i < CurrencyData.currencyCodes.length; i++) {
                localizedNameToCode.put(context.getResources().getString(CurrencyData.currencyNameResIds[i]), CurrencyData.currencyCodes[i]);
            }
            for (int i = 0; i < CurrencyData.countryCodes.length; i++) {
                localeToCode.put(CurrencyData.countryCodes[i], CurrencyData.currencyCodes[i]);
            }
            // This is added after the loop, so it overrides whatever the arrays give for GA.
            localeToCode.put("GA", "XAF");
        }
    }

    /**
     * One slot. rate is carried to saveRates, and selected marks the local currency.
     */
    public static class CurrencyItem {
        public double rate;
        public String code;
        public boolean selected;
    }

    /**
     * onLocationChanged is called from the location callback and onDataUpdated at the end of
     * saveUpdatedRates, both outside the locks.
     */
    public interface ExchangeRateListener {
        public void onLocationChanged(String code);

        public void onDataUpdated();
    }
}
