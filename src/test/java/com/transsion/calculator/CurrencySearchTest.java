/*
 * Drives CurrencySearchActivity, the sheet that picks a currency for one converter row. launch
 * stores the local country under exchangerate_local_code and starts the sheet with icon_num 2,
 * which the sheet sends back with its pick. Queries are typed into the SearchBar's EditText. Rows
 * are read after measuring and laying out the RecyclerView by hand, and recreation swaps the sheet
 * field for the new instance.
 */
package com.transsion.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.transsion.calculator.currency.search.CurrencySearchActivity;
import com.transsion.calculator.currency.search.CurrencySearchViewModel;
import com.transsion.widgetslib.widget.SearchBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The currency search sheet: the common currencies, the letter index, the search and the pick. */
public class CurrencySearchTest extends RunningApp {
    private ActivityController<CurrencySearchActivity> controller;
    private CurrencySearchActivity sheet;

    private void launch(String localCountry) throws InterruptedException {
        // commit() writes at once, so the preference is in place before the activity is built and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("exchangerate_local_code", localCountry).commit();
        controller = Robolectric.buildActivity(CurrencySearchActivity.class, new Intent().putExtra("icon_num", 2)).setup();
        sheet = controller.get();
        settle();
    }

    private RecyclerView list() {
        RecyclerView list = sheet.findViewById(R.id.currency_list);
        // The list is given a fixed 1000 × 20000 size and laid out, so it attaches its rows as
        // children. shown() can then read them with getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        return list;
    }

    /** The codes and headers the list shows, in order. */
    private List<String> shown() {
        RecyclerView list = list();
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Header rows use the same textView1 id, so a header such as "Common" appears among
            // the codes.
            codes.add(((TextView) list.getChildAt(i).findViewById(R.id.textView1)).getText().toString());
        }
        return codes;
    }

    private void search(String query) throws InterruptedException {
        ((SearchBar) sheet.findViewById(R.id.search_view)).getEditText().setText(query);
        waitFor(() -> true);
        settle();
    }

    @Test
    public void aSearchFindsACurrencyAndThePickGoesBack() throws Exception {
        launch("NG");
        search("yen");
        // "yen" matches only JPY. Clicking the row finishes the sheet with RESULT_OK, the picked
        // code in click_data, and the icon_num it was started with.
        assertEquals(List.of("JPY"), shown());
        list().getChildAt(0).performClick();
        assertTrue(sheet.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sheet).getResultCode());
        assertEquals("JPY", shadowOf(sheet).getResultIntent().getStringExtra("click_data"));
        assertEquals(2, shadowOf(sheet).getResultIntent().getIntExtra("icon_num", -1));
    }

    @Test
    public void theFilterMatchesCodesNamesAndCountries() throws Exception {
        launch("NG");
        search("gbp");
        assertEquals(List.of("GBP"), shown());
        // The filter also matches currency names and countries. Cuba has two currencies whose
        // order is not fixed, so they are compared as a set.
        search("naira");
        assertEquals(List.of("NGN"), shown());
        search("cuba");
        assertEquals(java.util.Set.of("CUC", "CUP"), new java.util.HashSet<>(shown()));
        // The second child of the letter selector layout is the letter column. It hides while a
        // query is active and returns when the query is emptied.
        View letters = ((ViewGroup) sheet.findViewById(R.id.letterSelectorLayout)).getChildAt(1);
        assertEquals(View.GONE, letters.getVisibility());
        // A query with no match shows the empty layout, and emptying the query hides it again.
        search("qqq");
        assertEquals(List.of(), shown());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.empty_layout).getVisibility());
        search("");
        assertEquals(View.GONE, sheet.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(View.VISIBLE, letters.getVisibility());
    }

    @Test
    public void theCommonCurrenciesComeFirstAndTheLettersJumpTheList() throws Exception {
        launch("NG");
        // The index letters begin with a star header, then the common currencies, each marked with
        // the star that stripStars removes. The local country's NGN comes first, then USD, GBP and
        // EUR. The list shows the header as "Common" and the codes without the star.
        List<String> common = new CurrencySearchViewModel().getIndexLetters().subList(0, 5);
        assertEquals(List.of("\u2606", "\u2606NGN", "\u2606USD", "\u2606GBP", "\u2606EUR"), common);
        assertEquals(List.of("Common", "NGN", "USD", "GBP", "EUR"), shown().subList(0, 5));
        ViewGroup letters = (ViewGroup) ((ViewGroup) sheet.findViewById(R.id.letterSelectorLayout)).getChildAt(1);
        // Clicking the letter N scrolls the list so that the first visible position is the one
        // whose index letter is N, so index letters and list positions line up.
        for (int i = 0; i < letters.getChildCount(); i++) {
            if (((TextView) letters.getChildAt(i)).getText().toString().equals("N")) {
                letters.getChildAt(i).performClick();
            }
        }
        settle();
        RecyclerView list = sheet.findViewById(R.id.currency_list);
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        assertEquals("N", new CurrencySearchViewModel().getIndexLetters().get(first));
    }

    @Test
    public void theQueryOutlivesRecreation() throws Exception {
        launch("NG");
        // The query typed before recreation is restored into the new sheet's search field, and its
        // results are shown again, CHF among them.
        search("franc");
        controller.recreate();
        sheet = controller.get();
        settle();
        assertEquals("franc", ((SearchBar) sheet.findViewById(R.id.search_view)).getEditText().getText().toString());
        assertTrue(shown().contains("CHF"));
    }
}
