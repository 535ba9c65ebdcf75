/*
 * Exercises the three-row currency converter through CurrencyActivity, and ExchangeRateManager
 * directly, against the server kept by RunningApp. launch saves each row's currency and the local
 * country, sets the server's country, and waits until the update time leaves its placeholder text.
 * Rows repeat the same view ids, so views are found by walking the whole window tree and picking
 * the nth match. The last test checks conversion through the dollar, kept rates, the daily update
 * rule and the list of recent picks.
 */
package com.transsion.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import com.transsion.calculator.currency.CurrencyActivity;
import com.transsion.calculator.currency.CurrencyViewModel;
import com.transsion.calculator.currency.LinkedListCache;
import com.transsion.calculator.currency.search.CurrencySearchActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The currency converter against the stand-in rate server, and the rules of its rates. */
public class CurrencyTest extends RunningApp {
    private ActivityController<CurrencyActivity> controller;
    private CurrencyActivity activity;

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The converter with the rows' currencies and the local country chosen before, as a user left them. */
    private void launch(String first, String second, String third, String localCountry) throws InterruptedException {
        // Row currencies are saved under exchangerate_index_0 to _2. commit() writes them before
        // the activity is built.
        preferences().edit().putString("exchangerate_index_0", first).putString("exchangerate_index_1", second)
                .putString("exchangerate_index_2", third).putString("exchangerate_local_code", localCountry).commit();
        server.setCountry(localCountry);
        controller = Robolectric.buildActivity(CurrencyActivity.class).setup();
        activity = controller.get();
        // The update time leaving its placeholder is the sign that the first rate fetch has
        // landed.
        waitFor(() -> !text(activity, R.id.currency_update_time).equals(activity.getString(R.string.update_currency_text)));
    }

    /**
     * index counts matches in the pre-order, depth-first walk made by collect. Index 0 is the
     * first row in these tests.
     */
    private String row(int id, int index) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, views);
        return ((android.widget.TextView) views.get(index)).getText().toString();
    }

    /**
     * Each view is checked before its children, so a parent with the id comes ahead of any child
     * with it.
     */
    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private void clickNth(int id, int index) throws InterruptedException {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, views);
        views.get(index).performClick();
        settle();
    }

    @Test
    public void anAmountTypedInARowIsConvertedInTheOthers() throws Exception {
        launch("USD", "EUR", "JPY", "US");
        click(activity, R.id.btn1, R.id.btn0, R.id.btn0);
        // At the served rates, 100 USD converts to 91.8146 EUR and 13,277.2563 JPY, shown with
        // four decimals and grouped.
        assertEquals("100", row(R.id.currency_amount_input, 0));
        assertEquals("91.8146", row(R.id.currency_amount, 1));
        assertEquals("13,277.2563", row(R.id.currency_amount, 2));
        // Clicking a row's amount makes that row the input. 2 JPY then gives 2 ÷ 132.7726 ≈ 0.0151
        // USD and about 0.0138 EUR.
        clickNth(R.id.currency_amount, 2);
        click(activity, R.id.btn2);
        assertEquals("2", row(R.id.currency_amount_input, 2));
        assertEquals("0.0151", row(R.id.currency_amount, 0));
        assertEquals("0.0138", row(R.id.currency_amount, 1));
    }

    @Test
    public void aKeyTypedOverASelectedAmountKeepsTheSelectionInTheText() throws Exception {
        launch("USD", "EUR", "JPY", "US");
        click(activity, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4);
        android.widget.EditText input = activity.findViewById(R.id.currency_amount_input);
        // With the whole amount selected, the key 5 replaces it, and the caret ends after the 5 at
        // position 1.
        input.setSelection(0, input.length());
        click(activity, R.id.btn5);
        assertEquals("5", input.getText().toString());
        assertEquals(1, input.getSelectionEnd());
    }

    @Test
    public void aPickedCurrencyReplacesTheRowsCurrency() throws Exception {
        launch("USD", "EUR", "JPY", "US");
        // The second row's picker starts the search sheet for a result, with icon_num 1 naming the
        // row. The returned code's star is dropped, the row shows GBP, and GBP is saved for that
        // row.
        clickNth(R.id.currency_picker, 1);
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CurrencySearchActivity.class.getName(), search.intent.getComponent().getClassName());
        assertEquals(1, search.intent.getIntExtra("icon_num", -1));
        shadowOf(activity).callOnActivityResult(search.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("click_data", "\u2606GBP").putExtra("icon_num", 1));
        settle();
        assertEquals("GBP", row(R.id.currency_code, 1));
        assertEquals("0.8062", row(R.id.currency_amount, 1));
        assertEquals("GBP", preferences().getString("exchangerate_index_1", null));
    }

    @Test
    public void refreshFailsWhenTheServerIsDownAndTheKeptRatesStay() throws Exception {
        launch("USD", "EUR", "JPY", "US");
        // With the server stopped, the refresh from the first toolbar menu item fails with a toast
        // and the placeholder text returns. The kept rates still convert 5 USD to 5 × 0.918146 ≈
        // 4.5907 EUR.
        server.stop();
        android.view.Menu menu = ((androidx.appcompat.widget.ActionMenuView) activity.findViewById(R.id.img_toolbar_etc)).getMenu();
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        waitFor(() -> activity.getString(R.string.currency_update_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.update_currency_text), text(activity, R.id.currency_update_time));
        click(activity, R.id.btn5);
        assertEquals("4.5907", row(R.id.currency_amount, 1));
    }

    @Test
    public void withoutSavedChoicesTheLocationPicksTheCurrencies() throws Exception {
        // With no saved choices, the server's country GH decides the currencies: GHS first, USD
        // second. GH is saved as the local code, and only the first row carries the local mark.
        server.setCountry("GH");
        controller = Robolectric.buildActivity(CurrencyActivity.class).setup();
        activity = controller.get();
        waitFor(() -> row(R.id.currency_code, 0).equals("GHS"));
        assertEquals("USD", row(R.id.currency_code, 1));
        assertEquals("GH", preferences().getString("exchangerate_local_code", null));
        List<View> marks = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), R.id.currency_local_mark, marks);
        assertEquals(View.VISIBLE, marks.get(0).getVisibility());
        assertEquals(View.GONE, marks.get(1).getVisibility());
    }

    @Test
    public void theLocationLookupEndsInFailureOrSuccessAndCanRunAgain() throws Exception {
        // An IP-location answer whose body breaks off is a failure, not a crash.
        try (ServerSocket broken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Port 0 gets a free port with a backlog of one. The thread reads the request, then
            // sends a header promising 100 bytes of body but only a few, and closes. Reading the
            // body then ends early.
            new Thread(() -> {
                try (Socket client = broken.accept()) {
                    client.getInputStream().read(new byte[4096]);
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"resultCode\"".getBytes());
                } catch (java.io.IOException ignored) {
                }
            }).start();
            // The location lookup is pointed at the broken socket before launch, so the lookup
            // started at launch reads the cut-off answer.
            preferences().edit().putString(RequestUtils.KEY_IP_LOCATION_URL,
                    "http://127.0.0.1:" + broken.getLocalPort() + StubServer.LOCATION_PATH).commit();
            launch("USD", "EUR", "JPY", "US");
            CurrencyViewModel model = new ViewModelProvider(activity).get(CurrencyViewModel.class);
            waitFor(() -> model.getLocationStatus().getValue() == 3);
        }
        // A place the manager reports ends in success, so the next start looks the place up again.
        ((ExchangeRateManager.ExchangeRateListener) field(ExchangeRateManager.getInstance(), "listener"))
                .onLocationChanged("GHS");
        settle();
        pointSettingsAt(serverBase);
        server.setCountry("KE");
        controller.recreate();
        waitFor(() -> "KE".equals(preferences().getString("exchangerate_local_code", null)));
    }

    @Test
    public void theManagerConvertsThroughTheDollarAndKeepsRecentPicks() throws Exception {
        ExchangeRateManager manager = ExchangeRateManager.getInstance();
        manager.initialize(RuntimeEnvironment.getApplication());
        // A conversion to the same currency returns the amount unchanged. An unknown code gives
        // -1.
        assertEquals(25.0, manager.convert("USD", "USD", 25.0), 0);
        assertEquals(-1.0, manager.convert("USD", "XYZ", 25.0), 0);
        // The yen rate is read before the save so that it can be checked as kept after it.
        double yenPerDollar = manager.convert("USD", "JPY", 1.0);
        assertTrue(manager.canRequestUpdate());
        ArrayList<ExchangeRateManager.CurrencyItem> rates = new ArrayList<>();
        for (String[] rate : new String[][] {{"USD", "1"}, {"EUR", "0.5"}, {"ZWD", "400"}}) {
            ExchangeRateManager.CurrencyItem item = new ExchangeRateManager.CurrencyItem();
            item.code = rate[0];
            item.rate = Double.parseDouble(rate[1]);
            rates.add(item);
        }
        // Rates are per dollar. With EUR at 0.5, 10 EUR gives 10 ÷ 0.5 = 20 USD, and 1 EUR gives 2
        // USD × 400 = 800 ZWD. JPY, missing from the list, keeps its old rate, so 1 EUR is worth 2
        // × yenPerDollar.
        manager.saveUpdatedRates("USD", 1.0, rates);
        assertEquals(20.0, manager.convert("EUR", "USD", 10.0), 1e-9);
        assertEquals(800.0, manager.convert("EUR", "ZWD", 1.0), 1e-9);
        // A currency the fetch left out keeps its rate.
        assertEquals(2 * yenPerDollar, manager.convert("EUR", "JPY", 1.0), 1e-9);
        assertNotEquals(0, manager.getUpdateTime());
        // Rates saved today are not fetched again until tomorrow.
        assertFalse(manager.canRequestUpdate());

        // A put goes to the front, and the capacity of 3 drops the oldest entry, so A, B, C, D
        // leaves D, C, B.
        LinkedListCache<String> recent = new LinkedListCache<>(3);
        for (String code : new String[] {"A", "B", "C", "D"}) {
            recent.put(code);
        }
        assertEquals(List.of("D", "C", "B"), recent);
        // Each pick moves its code to the front of frequentList, so JPY, picked last, leads with
        // GBP after it. The rows hold GBP and JPY. refreshData keeps JPY at the front.
        manager.setSelectedCode(0, "JPY");
        manager.setSelectedCode(0, "GBP");
        manager.setSelectedCode(1, "JPY");
        assertEquals("JPY", manager.frequentList.getFirst());
        assertEquals("GBP", manager.frequentList.get(1));
        assertEquals(List.of("GBP", "JPY"), manager.getSelectedCodes().subList(0, 2));
        manager.refreshData();
        assertEquals("JPY", manager.frequentList.getFirst());
    }
}
