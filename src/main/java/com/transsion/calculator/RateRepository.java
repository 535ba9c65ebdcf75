package com.transsion.calculator;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The exchange rates the app converts with: the last ones fetched, kept in preferences, or the app's own
 * table (CurrencyData.exchangeRates) until a first fetch.
 */
public class RateRepository {
    private static final String PREFS = "exchange_rates";
    private static final String KEY_RATES = "rates";

    /** Units of code per baseRate units of the base currency. */
    public static class RateEntry {
        public String code;
        public double rate;
        public double baseRate;

        RateEntry(String code, double rate, double baseRate) {
            this.code = code;
            this.rate = rate;
            this.baseRate = baseRate;
        }
    }

    private final SharedPreferences prefs;

    public RateRepository(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Collection<RateEntry> getRates() {
        ArrayList<RateEntry> rates = new ArrayList<>();
        String stored = prefs.getString(KEY_RATES, null);
        if (stored != null) {
            try {
                JSONObject object = new JSONObject(stored);
                double baseRate = object.getDouble("baseRate");
                JSONObject table = object.getJSONObject("rates");
                for (Iterator<String> codes = table.keys(); codes.hasNext(); ) {
                    String code = codes.next();
                    rates.add(new RateEntry(code, table.getDouble(code), baseRate));
                }
                return rates;
            } catch (JSONException e) {
                rates.clear();
            }
        }
        for (int i = 0; i < CurrencyData.currencyCodes.length; i++) {
            rates.add(new RateEntry(CurrencyData.currencyCodes[i], CurrencyData.exchangeRates[i], CurrencyData.unitRate));
        }
        return rates;
    }

    /**
     * Keeps the rates of the items, each per baseValue units of baseCode, in place of the kept ones of the same
     * currencies; a currency the items leave out keeps its rate.
     */
    public void saveRates(String baseCode, double baseValue, ArrayList<ExchangeRateManager.CurrencyItem> items) {
        try {
            JSONObject table = new JSONObject();
            for (RateEntry kept : getRates()) {
                table.put(kept.code, kept.rate);
            }
            table.put(baseCode, baseValue);
            for (ExchangeRateManager.CurrencyItem item : items) {
                table.put(item.code, item.rate);
            }
            prefs.edit().putString(KEY_RATES, new JSONObject().put("base", baseCode).put("baseRate", baseValue)
                    .put("rates", table).toString()).apply();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
