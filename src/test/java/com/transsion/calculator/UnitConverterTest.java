/*
 * Drives UnitConverterActivity under Robolectric by clicking its number-pad keys, tabs and unit
 * popup, then reading each row's shown name and value; it also checks CategoryNames.convert and
 * KeyBoardInputProcess.appendInput without any activity. launch fills the controller and activity
 * fields, which every UI helper reads, so each UI test must call it first. Every helper that
 * touches the screen calls settle() afterwards, so the next read sees the updated rows.
 */
package com.transsion.calculator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.transsion.calculator.converter.CategoryNames;
import com.transsion.calculator.converter.UnitConverterActivity;
import com.transsion.calculator.utils.KeyBoardInputProcess;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The unit converter through its activity, and the rules of its conversions and of typing. */
public class UnitConverterTest extends RunningApp {
    /**
     * Set by launch and replaced when a test launches again, as
     * aUnitPickedInThePopupIsRememberedForTheCategory does after destroying the first instance.
     */
    private ActivityController<UnitConverterActivity> controller;
    private UnitConverterActivity activity;

    private void launch() throws InterruptedException {
        // setup() takes the activity through create, start and resume, so its views and pager
        // exist before any helper runs.
        controller = Robolectric.buildActivity(UnitConverterActivity.class).setup();
        activity = controller.get();
        settle();
    }

    private RecyclerView rows() {
        // The pager's first child is taken as the RecyclerView that holds one item per tab, and
        // the adapter position of that item is the selected tab index.
        RecyclerView pager = (RecyclerView) activity.binding.viewPager.getChildAt(0);
        int page = activity.binding.viewPager.getCurrentItem();
        // This fails with an exception if the current page's holder is not bound, so a tab must be
        // selected and settled before rows are read.
        return pager.findViewHolderForAdapterPosition(page).itemView.findViewById(R.id.rv_list);
    }

    /** A row's unit and value, as "name = value". */
    private String row(int position) {
        View row = rows().getChildAt(position);
        TextView edit = row.findViewById(R.id.tv_num_edit);
        // The row that takes input shows its value in tv_num_edit and the others show it in
        // tv_num, so one helper reads both kinds of row.
        TextView value = edit.getVisibility() == View.VISIBLE ? edit : row.findViewById(R.id.tv_num);
        return ((TextView) row.findViewById(R.id.tv_name)).getText() + " = " + value.getText();
    }

    private void page(int index) throws InterruptedException {
        activity.binding.tabLayout.getTabAt(index).select();
        settle();
    }

    private void type(int... keys) throws InterruptedException {
        for (int key : keys) {
            // Keys are found by their view id inside the number pad and clicked one at a time,
            // settling after each.
            activity.binding.numberPad.findViewById(key).performClick();
            settle();
        }
    }

    private void pickUnit(int row, String unit) throws InterruptedException {
        rows().getChildAt(row).findViewById(R.id.tv_name).performClick();
        settle();
        // The popup is not found through the row; it is taken from the application's shadow as the
        // most recently shown one.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView units = popup.getContentView().findViewById(R.id.rv_pw);
        // Only the unit items that are laid out are scanned, and the full text such as "Mile mi"
        // must match; if no item matches, nothing is clicked.
        for (int i = 0; i < units.getChildCount(); i++) {
            View item = units.getChildAt(i);
            if (((TextView) item.findViewById(R.id.item_name)).getText().toString().equals(unit)) {
                item.performClick();
            }
        }
        settle();
    }

    @Test
    public void typedValuesConvertInEachCategory() throws Exception {
        launch();
        type(R.id.btn1, R.id.btn2);
        assertEquals("Kilometre km = 12", row(0));
        assertEquals("Metre m = 12,000", row(1));
        assertEquals("Centimetre cm = 1,200,000", row(2));
        page(4);
        // Typing 100.5 and pressing backspace twice removes the 5 and then the point, which leaves
        // 100. 100 °C gives 212 °F and 373.15 K.
        type(R.id.btn1, R.id.btn0, R.id.btn0, R.id.btnDecimal, R.id.btn5, R.id.btnBackspace, R.id.btnBackspace);
        assertEquals("Celsius °C = 100", row(0));
        assertEquals("Fahrenheit °F = 212", row(1));
        assertEquals("Kelvin K = 373.15", row(2));
        // Clicking Fahrenheit's value makes that row the input row, so the keys that follow edit
        // °F.
        rows().getChildAt(1).findViewById(R.id.tv_num).performClick();
        settle();
        // "00" and then "0" still give a single 0. 0 °F = (0 − 32) × 5/9 = −17.777…, shown as 15
        // significant digits with the last one rounded up.
        type(R.id.btn00, R.id.btn0);
        assertEquals("Fahrenheit °F = 0", row(1));
        assertEquals("Celsius °C = -17.7777777777778", row(0));
        // The leading 0 is replaced rather than kept, so the input reads 32, and 32 °F is exactly
        // 0 °C.
        type(R.id.btn3, R.id.btn2);
        assertEquals("Celsius °C = 0", row(0));
        type(R.id.btnClear);
        assertEquals("Fahrenheit °F = 0", row(1));
    }

    @Test
    public void backspaceAfterTheFirstDigitOfAGroupedValue() throws Exception {
        launch();
        // 1234 is shown as "1,234". Putting the caret at 1, right after the "1", makes backspace
        // delete that digit, so 234 km converts to 234,000 m.
        type(R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4);
        ((android.widget.EditText) rows().getChildAt(0).findViewById(R.id.tv_num_edit)).setSelection(1);
        type(R.id.btnBackspace);
        assertEquals("Kilometre km = 234", row(0));
        assertEquals("Metre m = 234,000", row(1));
    }

    @Test
    public void theTwoRowKeysOfAFullSizePadAreFullSize() throws Exception {
        launch();
        // The dimension is truncated to whole pixels, as layout heights are.
        assertEquals((int) activity.getResources().getDimension(R.dimen.general_button_height_ac),
                activity.binding.numberPad.findViewById(R.id.btnClear).getLayoutParams().height);
    }

    @Test
    public void aUnitPickedInThePopupIsRememberedForTheCategory() throws Exception {
        launch();
        type(R.id.btn1);
        // With 1 km typed, row 1 switched to miles shows 1 km = 0.621371192237334 mi.
        pickUnit(1, "Mile mi");
        assertEquals("Mile mi = 0.621371192237334", row(1));
        page(7);
        page(0);
        assertEquals("Mile mi = 0.621371192237334", row(1));
        // The activity is fully destroyed, so the unit that survives the relaunch must come from
        // stored preferences and not from memory.
        controller.pause().stop().destroy();
        launch();
        type(R.id.btn1);
        assertEquals("Mile mi = 0.621371192237334", row(1));
        // The stored list holds the unit id of each row of category 0: row 1 is now 6, mile, the
        // same id that convert uses below for 1 mi = 1609.344 m.
        assertEquals("[0,6,2]", RuntimeEnvironment.getApplication().getSharedPreferences("unit_converter", 0)
                .getString("unit_category0", null));
    }

    @Test
    public void pasteAndTheFifteenDigitCap() throws Exception {
        launch();
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "2,500.5 m"));
        ((com.transsion.calculator.CurrencyEditText) rows().getChildAt(0).findViewById(R.id.tv_num_edit))
                .onTextContextMenuItem(android.R.id.paste);
        settle();
        // The " m" in the pasted text does not reach the row, and 2,500.5 km converts to 2,500,500
        // m.
        assertEquals("Kilometre km = 2,500.5", row(0));
        assertEquals("Metre m = 2,500,500", row(1));
        type(R.id.btnClear);
        // Sixteen nines are typed, but only fifteen are kept; the sixteenth raises the max-input
        // toast.
        for (int i = 0; i < 16; i++) {
            type(R.id.btn9);
        }
        assertEquals("Kilometre km = 999,999,999,999,999", row(0));
        assertEquals(activity.getString(R.string.unit_maxinput), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void conversionsGoThroughTheBaseUnit() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(1609.344, CategoryNames.convert(context, 0, 6, 1, "1"), 1e-9);
        // Unit 1 is Fahrenheit and unit 0 is Celsius, as in the rows above; −40 is the point where
        // the two scales agree.
        assertEquals(-40.0, CategoryNames.convert(context, 4, 1, 0, "-40"), 1e-9);
        assertEquals(0.0, CategoryNames.convert(context, 4, 2, 0, "273.15"), 1e-9);
        assertEquals(1024.0, CategoryNames.convert(context, 7, 3, 2, "1"), 1e-9);
        // A lone decimal point converts to exactly 0 instead of failing.
        assertEquals(0.0, CategoryNames.convert(context, 0, 0, 1, "."), 0);
        assertEquals(8, CategoryNames.getCollections(context).length);
        // In category 0 the unit at list position 2 has id 2, centimetre, the third row shown on
        // launch.
        assertEquals(2, CategoryNames.getCollections(context)[0].getUnits().get(2).getId());
    }

    @Test
    public void keyboardInputRules() {
        // Backspace skips a grouping separator; a second decimal point is ignored; AC resets.
        assertEquals("1,234", KeyBoardInputProcess.INSTANCE.appendInput("12,345", 6, 6, "\u2190", true, false));
        // Caret 2 sits just after the comma, so backspace removes the "1" in front of it, and
        // "234" needs no separator.
        assertEquals("234", KeyBoardInputProcess.INSTANCE.appendInput("1,234", 2, 2, "\u2190", true, false));
        assertEquals("1.5", KeyBoardInputProcess.INSTANCE.appendInput("1.5", 3, 3, ".", false, false));
        assertEquals("0", KeyBoardInputProcess.INSTANCE.appendInput("123", 3, 3, "AC", false, false));
        // The first key replaces; leading zeros go.
        assertEquals("7", KeyBoardInputProcess.INSTANCE.appendInput("1", 1, 1, "7", false, true));
        // A lone 0 is replaced by the digit typed, not prefixed to it.
        assertEquals("5", KeyBoardInputProcess.INSTANCE.appendInput("0", 1, 1, "5", false, false));
        // Currency amounts: 12 whole digits and 4 decimals at most, grouped.
        assertEquals("123,456,789,012", KeyBoardInputProcess.INSTANCE.appendInput("12,345,678,901", 14, 14, "2", true, false));
        // Four decimals already fill the cap, so the 6 is dropped, whereas an 11-digit whole part
        // above still took a twelfth digit and was regrouped.
        assertEquals("1.2345", KeyBoardInputProcess.INSTANCE.appendInput("1.2345", 6, 6, "6", true, false));
    }
}
