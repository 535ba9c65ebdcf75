/*
 * Runs CurrencyActivity, CurrencySearchActivity and SearchActivity, each built alone, against
 * rates served by the StubServer. The tests check conversion across the three rows, the keypad's
 * four-place fraction cap, delete and clear, and conversion from kept rates when the server is
 * down. They also check that a picked currency returns as the "click_data" result, that a search
 * is saved in preferences, and that a simulated location sets the first row's currency.
 * startConverter waits for the update toast, success or failure, so that no key is typed before
 * the rate fetch has ended.
 */
package com.transsion.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The older currency screens, each started by its own intent, against the stand-in rate server. */
public class OlderCurrencyScreensTest extends RunningApp {
    /**
     * Waits up to five seconds for the latest toast to equal the given string; the failure toast
     * is passed when the server is down.
     */
    private static CurrencyActivity startConverter(int toast) throws InterruptedException {
        CurrencyActivity converter = Robolectric.buildActivity(CurrencyActivity.class).setup().get();
        waitFor(() -> converter.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
        return converter;
    }

    /**
     * Returns the first index whose adapter item equals entry, and fails with the entry's name
     * when none does.
     */
    private static int position(ListView list, String entry) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(entry + " not listed");
    }

    @Test
    public void theConverterConvertsAcrossItsRowsWithTheServersRates() throws Exception {
        CurrencyActivity converter = startConverter(R.string.currency_update_ok);
        click(converter, R.id.btn_5, R.id.btn_0);
        assertEquals("50", text(converter, R.id.currency_edit));
        // 50 in the first row gives 62.022 in the second and 56.9453 in the third, so the third
        // row is 1.138906 times the first.
        assertEquals("62.022", text(converter, R.id.country_num2));
        assertEquals("56.9453", text(converter, R.id.country_num3));
        // Tapping the third row's layout makes it the input row, so its own edit field,
        // currency_edit3, takes the typed 2.
        click(converter, R.id.country_num_layout3, R.id.btn_2);
        assertEquals("2", text(converter, R.id.currency_edit3));
        // The same rates apply in reverse: 2 ÷ 1.138906 ≈ 1.7561, and 2 × 62.022/56.9453 ≈ 2.1783.
        assertEquals("1.7561", text(converter, R.id.country_num));
        assertEquals("2.1783", text(converter, R.id.country_num2));
    }

    @Test
    public void theKeypadCapsTheFractionDeletesAndClears() throws Exception {
        CurrencyActivity converter = startConverter(R.string.currency_update_ok);
        click(converter, R.id.btn_2, R.id.btn_point, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_point);
        // Of 2.12345 the fifth fraction digit is dropped, and so is the second point, leaving four
        // places.
        assertEquals("2.1234", text(converter, R.id.currency_edit));
        click(converter, R.id.img_back);
        assertEquals("2.123", text(converter, R.id.currency_edit));
        click(converter, R.id.img_ac);
        assertEquals("0", text(converter, R.id.currency_edit));
        // Clearing resets the input to "0" and the converted rows with it.
        assertEquals("0", text(converter, R.id.country_num2));
    }

    @Test
    public void withoutTheServerTheUpdateFailsAndTheKeptRatesConvert() throws Exception {
        // Stopping the server before the activity starts makes its rate fetch fail.
        server.stop();
        CurrencyActivity converter = startConverter(R.string.currency_update_fail);
        assertEquals(converter.getString(R.string.update_currency_text), text(converter, R.id.logo_text));
        click(converter, R.id.btn_5);
        // Any value but "-1" shows that the kept rates still convert without a fresh update.
        assertFalse(text(converter, R.id.country_num2).equals("-1"));
    }

    @Test
    public void theListHandsBackThePickedCurrency() throws Exception {
        CurrencySearchActivity list = Robolectric.buildActivity(CurrencySearchActivity.class).setup().get();
        ListView currencies = list.findViewById(R.id.listView1);
        // The rows' currencies come first under "#"; a letter heads its currencies and is no choice.
        assertEquals("#EUR", currencies.getAdapter().getItem(1));
        assertFalse(currencies.getAdapter().isEnabled(position(currencies, "A")));
        int aud = position(currencies, "AUD");
        // A null view and id 0 are enough here; the list finishes with RESULT_OK and the code in
        // "click_data".
        currencies.performItemClick(null, aud, 0);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("AUD", shadowOf(list).getResultIntent().getStringExtra("click_data"));
    }

    @Test
    public void aSearchByCountryFindsItsCurrencyAndIsKept() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((android.widget.EditText) search.getActionBar().getCustomView().findViewById(R.id.text_search)).setText("Japan");
        settle();
        ListView results = search.findViewById(R.id.listView1);
        assertEquals(1, results.getAdapter().getCount());
        results.performItemClick(null, 0, 0);
        assertEquals("JPY", shadowOf(search).getResultIntent().getStringExtra("click_data"));
        // The searched text is saved as a JSON array under "historytext" in the "history"
        // preferences.
        assertEquals("[\"Japan\"]", search.getSharedPreferences("history", Context.MODE_PRIVATE).getString("historytext", null));
    }

    @Test
    public void theDevicesPlaceGivesTheFirstRowItsCurrency() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted so the app may ask the LocationManager for fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Address japan = new Address(Locale.JAPAN);
        japan.setCountryCode("JP");
        startConverter(R.string.currency_update_ok);
        Object finder = field(ExchangeRateManager.getInstance(), "locationDetector");
        // The Geocoder sits two objects deep: the manager's locationDetector holds a geocoder
        // object, which holds the Geocoder whose shadow is told to answer with the Japan address.
        shadowOf((Geocoder) field(field(finder, "geocoder"), "geocoder")).setFromLocation(List.of(japan));
        // The shadow Geocoder answers with the address set above whatever the coordinates, so this
        // fix only has to reach the location listener.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.68);
        here.setLongitude(139.76);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Finding JPY as the local code is the sign that the location was handled; the first row's
        // code then becomes JPY.
        waitFor(() -> ExchangeRateManager.getInstance().isLocalCode("JPY"));
        assertEquals("JPY", ExchangeRateManager.getInstance().getSelectedCodes().get(0));
    }
}
