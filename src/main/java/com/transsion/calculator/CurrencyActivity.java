/*
 * Runs a three-row currency converter: the user types an amount into whichever row's EditText is
 * visible, using an on-screen keypad, and the other two rows show that amount converted through
 * ExchangeRateManager. The typed text is kept in three raw strings with no grouping commas, and
 * each edit shows a formatted copy of its string. Which row is active is decided by which EditText
 * is visible, and updateInputFocus copies that into three flags. Rates are fetched on a worker
 * thread, parsed from JSON and stored in the manager. The worker then posts codes to UpdateHandler
 * so that redrawing and status changes run on the UI thread. onCreate must initialize the manager
 * before initViews, and initViews must run before disableSoftKeyboard.
 */
package com.transsion.calculator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.transsion.calculator.utils.ColorUtils;
import com.transsion.widgetslib.dialog.PromptDialog;

import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import device.DeviceUtils;
import toast.ToastUtils;

/**
 * The activity is its own click listener for every keypad key and row view, and onClick dispatches
 * on the view id.
 */
public class CurrencyActivity extends Activity implements View.OnClickListener {

    /**
     * Selected currency codes in row order. Row code reads indexes 0, 1 and 2 directly, and the
     * list is fetched again from the manager after any code changes.
     */
    public List<String> currencyCodes;
    /**
     * The handler is created when the activity is constructed, so it binds to that thread's
     * looper, the UI thread. This lets the fetch thread hand UI work to it.
     */
    public UpdateHandler updateHandler = new UpdateHandler();
    /**
     * Raw amount for row one, with no commas. It is parsed with Double.valueOf unless it ends in a
     * dot, so it must stay a plain decimal string; the same holds for the next two fields.
     */
    public String firstAmount = "0";
    public String secondAmount = "0";
    public String thirdAmount = "0";
    /**
     * Mirror of which edit is visible. updateInputFocus and the reset methods set at most one of
     * the three flags to true.
     */
    public boolean firstSelected = false;
    public boolean secondSelected = false;
    public boolean thirdSelected = false;
    /**
     * Built by showLoadingDialog, shown only by the menu refresh, and dismissed by handler codes 4
     * and 5 and by onDestroy.
     */
    private PromptDialog loadingDialog;
    /**
     * Text size given to setTextSize in sp. Every edit and result view starts at this size, and
     * row changes and AC reset to it.
     */
    public int maxTextSize = 21;

    /**
     * Current size of the input text, shared by all three edits. The text watchers shrink it by 3
     * when the text overflows and grow it by 1 up to maxTextSize when it fits.
     */
    public int currentTextSize = 21;

    /**
     * Set only by the pull-to-refresh listener, so the handler stops the spinner only for a fetch
     * that the pull started.
     */
    public boolean refreshing = false;

    public EditText firstAmountEdit;
    public EditText secondAmountEdit;
    public EditText thirdAmountEdit;
    public RelativeLayout countryNumLayout1;
    public RelativeLayout countryNumLayout2;
    public RelativeLayout countryNumLayout3;
    public TextView updateStatusText;
    public ImageView backImage;
    public ImageView acImage;
    public Button digit1Button;
    public Button digit2Button;
    public Button digit3Button;
    public Button digit4Button;
    public Button digit5Button;
    public Button digit6Button;
    public Button digit7Button;
    public Button digit8Button;
    public Button digit9Button;
    public Button digit0Button;
    private View numericPad;
    private View acPad;
    /**
     * True from the start of initViews until the first resetFirstCurrency call consumes it.
     */
    public boolean initializing = false;
    /**
     * Set by the reset methods so that the first key press replaces the preset "1" instead of
     * appending to it.
     */
    public boolean clearInputOnNextDigit = false;
    public Button doubleZeroButton;
    public Button pointButton;
    public RelativeLayout icClickLayout;
    public RelativeLayout icClickLayout2;
    public RelativeLayout icClickLayout3;
    public ImageView countryIcon1;
    public ImageView countryIcon2;

    public ImageView countryIcon3;
    public TextView countryName1;
    public TextView countryName2;
    public TextView countryName3;
    public TextView currencyCode1;
    public TextView currencyCode2;
    public TextView currencyCode3;
    public TextView countryNum1;
    public TextView countryNum2;
    public TextView countryNum3;
    public TextView codeLogo1;
    public TextView codeLogo2;
    public TextView codeLogo3;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Created once in initViews. Each fetch appends the items it parses, and the whole list is
     * passed to saveUpdatedRates.
     */
    public ArrayList<ExchangeRateManager.CurrencyItem> rateItems;
    public ExchangeRateManager rateRepository;
    /**
     * Read from the manager in onCreate. When it has a non-empty serverUrl or iconUrl, those
     * replace the built-in request URL and logo.
     */
    public ExchangeRateManager.ServerConfig serverInfo = null;
    private ImageView logoImage;
    /**
     * Marks which row opened the currency search. When neither flag is set, onActivityResult
     * writes to row three.
     */
    public boolean pickingForIcon1 = false;
    public boolean pickingForIcon2 = false;

    /**
     * Adds grouping only to the integer digits and keeps the fractional tail as typed. For
     * "1234.5" the dot is at 4, the first four characters go to formatWithCommas, and ".5" is
     * appended unchanged.
     */
    private String formatAmount(String amount) {
        // With no dot the index becomes the length, so the whole string is the integer part and
        // the substring below adds nothing.
        int dotIndex = amount.indexOf('.');
        if (dotIndex < 0) {
            dotIndex = amount.length();
        }

        String integerPart = StringUtils.formatWithCommas(amount, 0, dotIndex);
        if (dotIndex >= 0) {
            integerPart = integerPart + amount.substring(dotIndex);
        }
        return integerPart;
    }

    /**
     * Undoes the grouping in displayed text so that Double.valueOf can parse it. For example,
     * "1,000.5" becomes "1000.5".
     */
    private String stripGrouping(String string) {
        return string.replace(",", "");
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.currency_title);
        actionBar.setCustomView(R.layout.custom_main_action_bar);
    }

    /**
     * Each call gives one view three drawable variants, and CalculatorUtils chooses among them for
     * the running device theme.
     */
    private void setupIcons() {
        CalculatorUtils.applyIconResource(getBaseContext(), findViewById(R.id.img_ac),
                R.drawable.ic_ac_itelos,
                R.drawable.ic_ac_hios,
                R.drawable.ic_ac_xos);
        CalculatorUtils.applyIconResource(getBaseContext(), findViewById(R.id.img_back),
                R.drawable.ic_delete_icon_itelos,
                R.drawable.ic_delete_icon_hios,
                R.drawable.ic_delete_icon_xos);
    }

    /**
     * Handles messages on the UI thread. 0 redraws the rows and recomputes, 4 reports a successful
     * fetch, 5 a failed one, and 6 a pull-to-refresh with no network. fetchRates always sends 0
     * before 4, so the rows use the new rates before the status line changes.
     */
    @SuppressLint("HandlerLeak")
    protected class UpdateHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    refreshCountries();
                    return;

                case 4:
                    ToastUtils.showToast(R.string.currency_update_ok);
                    // The format uses the default locale and time zone. The stored update time is
                    // in epoch milliseconds, as new Date requires.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd   HH:mm");
                    updateStatusText.setText(getResources().getString(R.string.update_succ_text, format.format(new Date(rateRepository.getUpdateTime()))));
                    Log.d("TTTT", "--mServerInfo.iconUrl--=" + (serverInfo != null ? serverInfo.iconUrl : null));

                    // Loads the server's logo with the bundled drawable as a placeholder, or the
                    // bundled drawable alone when no icon URL is set. Glide errors are printed so
                    // a logo failure cannot stop the rest of the success handling.
                    if (serverInfo != null && !TextUtils.isEmpty(serverInfo.iconUrl)) {
                        try {
                            DrawableTypeRequest<?> drawableTypeRequest = Glide.with(CurrencyActivity.this).load(serverInfo.iconUrl);
                            drawableTypeRequest.placeholder(R.drawable.ic_xcurrency_h_en_rgb);
                            drawableTypeRequest.into(logoImage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            DrawableTypeRequest<?> drawableTypeRequest = Glide.with(CurrencyActivity.this).load(Integer.valueOf(R.drawable.ic_xcurrency_h_en_rgb));
                            drawableTypeRequest.placeholder(R.drawable.ic_xcurrency_h_en_rgb);
                            drawableTypeRequest.into(logoImage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The dialog is only showing for a menu refresh, so it is checked first.
                    // Exceptions from dismissing are swallowed.
                    try {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only a refresh started by the pull gesture has the spinner running, and
                    // clearing the flag keeps a later menu refresh from touching it.
                    if (refreshLayout != null && refreshing) {
                        refreshLayout.setRefreshing(false);
                        refreshing = false;
                    }
                    return;
                // Sent for an empty "to" array or any exception in the fetch thread. It leaves the
                // status text and the stored update time as they were.
                case 5:
                    ToastUtils.showToast(R.string.currency_update_fail);
                    try {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (refreshLayout != null && refreshing) {
                        refreshLayout.setRefreshing(false);
                        refreshing = false;
                    }
                    return;
                // Posted 150 ms after the pull gesture, so the spinner shows briefly before it is
                // stopped.
                case 6: // pull-to-refresh without network
                    ToastUtils.showToast(R.string.currency_update_fail);
                    updateStatusText.setText(getResources().getString(R.string.update_currency_text));
                    // Clears the manager's stored update time, so the status line and later runs
                    // treat rates as never updated.
                    if (rateRepository != null) {
                        rateRepository.resetUpdateTime();
                    }
                    if (refreshLayout != null && refreshing) {
                        refreshLayout.setRefreshing(false);
                        refreshing = false;
                    }
                    return;
            }
            return;
        }
    }

    /**
     * Redraws each row's labels from the current codes and recomputes all three results from the
     * active row's displayed amount. It runs for handler code 0, after a fetch or a currency pick.
     */
    private void refreshCountries() {
        // Rebuilds the flags from visibility first, because the flags can be stale, for example
        // right after initialization.
        updateInputFocus();
        for (int i = 0; i < currencyCodes.size(); i++) {
            int nameResId = rateRepository.getCodeNameResId(currencyCodes.get(i));
            int iconResId = rateRepository.getCodeIconResId(currencyCodes.get(i));
            // A code with no name or icon resource leaves that row's previous labels in place
            // instead of setting an invalid id.
            if (nameResId > 0 && iconResId > 0) {
                if (i == 0) {
                    countryName1.setText(nameResId);
                    codeLogo1.setText(rateRepository.getCodeSymbol(currencyCodes.get(i)));
                    countryIcon1.setImageResource(iconResId);
                    currencyCode1.setText(currencyCodes.get(i));
                } else if (i == 1) {
                    countryName2.setText(nameResId);
                    codeLogo2.setText(rateRepository.getCodeSymbol(currencyCodes.get(i)));
                    countryIcon2.setImageResource(iconResId);
                    currencyCode2.setText(currencyCodes.get(i));
                } else if (i == 2) {
                    countryName3.setText(nameResId);
                    codeLogo3.setText(rateRepository.getCodeSymbol(currencyCodes.get(i)));
                    countryIcon3.setImageResource(iconResId);
                    currencyCode3.setText(currencyCodes.get(i));
                }
            }
        }
        String selectedCurrency;
        String reCalculateStr;
        // first currency is selected
        if (firstSelected) {
            reCalculateStr = firstAmountEdit.getText().toString();
            selectedCurrency = currencyCodes.get(0);
        }
        // second currency is selected
        else if (secondSelected) {
            reCalculateStr = secondAmountEdit.getText().toString();
            selectedCurrency = currencyCodes.get(1);
        }
        // third currency is selected
        else {
            reCalculateStr = thirdAmountEdit.getText().toString();
            selectedCurrency = currencyCodes.get(2);
        }
        double srcValue;

        // The displayed text has commas, so they are stripped before parsing. "5." parses as 5.0,
        // but text that cannot be parsed, such as an empty edit, throws.
        try {
            srcValue = Double.valueOf(stripGrouping(reCalculateStr));
        } catch (Exception e) {
            firstAmountEdit.setText("1");
            secondAmountEdit.setText("1");
            thirdAmountEdit.setText("1");
            srcValue = 1;
        }
        // All three results are set, including the hidden one for the active row, which converts
        // the currency to itself.
        countryNum1.setText(formatNumber(rateRepository.convert(selectedCurrency, currencyCodes.get(0), srcValue)));
        countryNum2.setText(formatNumber(rateRepository.convert(selectedCurrency, currencyCodes.get(1), srcValue)));
        countryNum3.setText(formatNumber(rateRepository.convert(selectedCurrency, currencyCodes.get(2), srcValue)));
    }

    private void setTextColors() {

        firstAmountEdit.setTextColor(getResources().getColor(R.color.num_input_color));
        secondAmountEdit.setTextColor(getResources().getColor(R.color.num_input_color));
        thirdAmountEdit.setTextColor(getResources().getColor(R.color.num_input_color));
        countryNum1.setTextColor(getResources().getColor(R.color.num_input_color));
        countryNum2.setTextColor(getResources().getColor(R.color.num_input_color));
        countryNum3.setTextColor(getResources().getColor(R.color.num_input_color));
    }

    /**
     * Uses the default locale's grouping and decimal mark, with at most 4 fraction digits. In an
     * English locale, 1234.56789 becomes "1,234.5679".
     */
    public String formatNumber(double value) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(4);
        return nf.format(value);
    }

    /**
     * Visibility is the source of truth: the focus methods show exactly one edit, and this copies
     * that into the flags in row order. If no edit is visible, the flags keep their values.
     */
    public void updateInputFocus() {
        if (firstAmountEdit != null && firstAmountEdit.getVisibility() == View.VISIBLE) {
            firstSelected = true;
            secondSelected = false;
            thirdSelected = false;
        } else if (secondAmountEdit != null && secondAmountEdit.getVisibility() == View.VISIBLE) {
            firstSelected = false;
            secondSelected = true;
            thirdSelected = false;
        } else if (thirdAmountEdit != null && thirdAmountEdit.getVisibility() == View.VISIBLE) {
            firstSelected = false;
            secondSelected = false;
            thirdSelected = true;
        }
    }

    /**
     * Requests rates for the given base and comma-separated target codes on a new thread. It
     * stores the rates and reports the result to updateHandler, and never touches views directly.
     */
    public void fetchRates(final String from, final String to) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Log.d("TTTT", "--mServerInfo.serverUrl--=" + (serverInfo != null ? serverInfo.serverUrl : null));
                    String url = "https://api.tratao.com/xcurrency/v1/convert";
                    // A non-empty server-supplied URL replaces the built-in endpoint.
                    if (serverInfo != null && serverInfo.serverUrl != null && !serverInfo.serverUrl.equals("")) {
                        url = serverInfo.serverUrl;
                    }
                    // RequestUtils combines the "from" and "to" query parts with the URL. Network
                    // errors, an unreadable body or invalid JSON all end up in the catch below.
                    String response = RequestUtils.executeRequest(url, "from=" + from + "&", "to=" + to, CurrencyActivity.this).body().string();
                    JSONObject json = new JSONObject(response);
                    // The response must hold a "to" array of objects, each with a "symbol" code
                    // and a "mid" rate relative to the base.
                    JSONArray myArray = json.getJSONArray("to");
                    if (myArray.length() > 0) {
                        for (int i = 0; i < myArray.length(); i++) {
                            JSONObject object = myArray.getJSONObject(i);
                            String symbol = object.getString("symbol");
                            Double value = object.getDouble("mid");
                            ExchangeRateManager.CurrencyItem item = new ExchangeRateManager.CurrencyItem();
                            item.code = symbol;
                            item.rate = value;
                            rateItems.add(item);
                        }
                        // Stores the rates with the base currency at rate 1.0, so every other rate
                        // is relative to "from".
                        rateRepository.saveUpdatedRates(from, 1.0, rateItems);

                        // Code 0 redraws with the new rates and code 4 reports success. They are
                        // handled in the order they are sent.
                        updateHandler.sendEmptyMessage(0);
                        Log.d("TTTT", "--mHandle.sendEmptyMessage--");
                        updateHandler.sendEmptyMessage(4);
                    } else {
                        updateHandler.sendEmptyMessage(5);
                    }
                } catch (Exception e) {
                    Log.d("TTTT", "--Exception--=" + e);
                    updateHandler.sendEmptyMessage(5);
                }
            }

        }).start();
    }

    /**
     * Returns true only when a non-null context has an active network that reports it is
     * available. A null context or no active network gives false.
     */
    public boolean isNetworkAvailable(Context context) {
        boolean flag = false;
        ConnectivityManager cm;
        NetworkInfo netInfo;
        if (context != null) {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null) {
                flag = netInfo.isAvailable();
                return flag;
            }
        }
        return false;
    }

    /**
     * The caller must pass a non-empty string, because substring(-1, 0) on an empty one throws.
     * Every caller here passes a string that was just made non-empty.
     */
    public boolean endsWithDot(String val) {
        String last = val.substring((val.length() - 1), (val.length()));
        if (last.equals(".")) {
            return true;
        }
        return false;
    }

    /**
     * Backspace for the active row. It drops the last raw character and reconverts the other two
     * rows, with an early return when no edit is visible.
     */
    public void deleteDigit() {
        // none of the currency is selected
        if (firstAmountEdit != null && firstAmountEdit.getVisibility() != View.VISIBLE
                && secondAmountEdit.getVisibility() != View.VISIBLE
                && thirdAmountEdit.getVisibility() != View.VISIBLE) {
            return;
        }
        // Color is reset on every key press, before any early return in the branches below.
        setTextColors();
        // first currency is selected
        if (firstSelected) {
            // A displayed "0" has nothing to delete, so only the other rows are zeroed.
            if (firstAmountEdit.getText().toString().equals("0")) {
                countryNum2.setText("0");
                countryNum3.setText("0");
                return;
            }
            // Removes the last character. For example, "12.5" becomes "12.", and "7" becomes ""
            // and then "0", which keeps the string parsable.
            firstAmount = firstAmount.substring(0, firstAmount.length() - 1);
            if (firstAmount.length() == 0) {
                firstAmount = "0";
            }
            firstAmountEdit.setText(formatAmount(firstAmount));
            // Only row one zeroes the others directly when it reaches "0". The second and third
            // rows instead pass 0.0 to convert.
            if (firstAmount.equals("0")) {
                countryNum2.setText("0");
                countryNum3.setText("0");
                return;
            } else if (endsWithDot(firstAmount)) {
                return;
            } else {
                countryNum2.setText(formatNumber(rateRepository.convert(currencyCodes.get(0), currencyCodes.get(1), Double.valueOf(firstAmount))));
                countryNum3.setText(formatNumber(rateRepository.convert(currencyCodes.get(0), currencyCodes.get(2), Double.valueOf(firstAmount))));
                return;
            }
        }
        // second currency is selected
        else if (secondSelected) {
            // Same steps as row one, converting from index 1 to indexes 0 and 2.
            if (secondAmountEdit.getText().toString().equals("0")) {
                countryNum1.setText("0");
                countryNum3.setText("0");
                return;
            }
            secondAmount = secondAmount.substring(0, secondAmount.length() - 1);
            if (secondAmount.length() == 0) {
                secondAmount = "0";
            }
            secondAmountEdit.setText(formatAmount(secondAmount));
            if (endsWithDot(secondAmount)) {
                return;
            } else {
                countryNum1.setText(formatNumber(rateRepository.convert(currencyCodes.get(1), currencyCodes.get(0), Double.valueOf(secondAmount))));
                countryNum3.setText(formatNumber(rateRepository.convert(currencyCodes.get(1), currencyCodes.get(2), Double.valueOf(secondAmount))));
                return;
            }
        }
            // third currency is selected
        else if (thirdSelected) {
            if (thirdAmountEdit.getText().toString().equals("0")) {
                countryNum1.setText("0");
                countryNum2.setText("0");
                return;
            }

            thirdAmount = thirdAmount.substring(0, thirdAmount.length() - 1);
            if (thirdAmount.length() == 0) {
                thirdAmount = "0";
            }
            thirdAmountEdit.setText(formatAmount(thirdAmount));
            if (endsWithDot(thirdAmount)) {
                return;
            } else {
                countryNum1.setText(formatNumber(rateRepository.convert(currencyCodes.get(2), currencyCodes.get(0), Double.valueOf(thirdAmount))));
                countryNum2.setText(formatNumber(rateRepository.convert(currencyCodes.get(2), currencyCodes.get(1), Double.valueOf(thirdAmount))));
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Appends a key ("0"–"9", "00" or ".") to the active row's raw amount and reconverts the other
     * two rows. Key lengths count, so "00" uses two places of the limits below.
     */
    public void appendDigit(String num) {
        Log.d("TTTT", "--num--=" + num);
        // none of the currency is selected
        if (firstAmountEdit != null && firstAmountEdit.getVisibility() != View.VISIBLE
                && secondAmountEdit.getVisibility() != View.VISIBLE
                && thirdAmountEdit.getVisibility() != View.VISIBLE) {
            return;
        }
        // Selection is re-read from visibility before the flags are used, so a stale flag cannot
        // send input to a hidden row.
        updateInputFocus();
        // After a row is reset, the raw string becomes empty while the edit still shows "1". The
        // first key then takes the append path below, so pressing 5 gives "5".
        if (clearInputOnNextDigit) {
            if (firstSelected) {
                firstAmount = "";
                clearInputOnNextDigit = false;
            } else if (secondSelected) {
                secondAmount = "";
                clearInputOnNextDigit = false;
            } else if (thirdSelected) {
                thirdAmount = "";
                clearInputOnNextDigit = false;
            }
        }
        setTextColors();
        // first currency is selected
        if (firstSelected) {
            // With a dot, the dot and fraction plus the key must stay under 6 characters, which
            // allows 4 decimals, the same as formatNumber. "3.123" plus "4" gives 4+1=5 and is
            // accepted; "3.1234" plus "5" gives 6 and is rejected.
            if (firstAmount.contains(".")) {
                if ((firstAmount.substring((firstAmount.indexOf(".")))).length() + num.length() >= 6) {
                    return;
                }
            } else {
                Log.d("TTTT", "--mFristString.length()--=" + firstAmount.length());
                // Without a dot, integer digits plus the key must stay under 13, which allows 12
                // digits. A "." is still accepted at the limit. For example, 11 digits plus "00"
                // gives 13 and is rejected.
                if (firstAmount.length() + num.length() >= 13) {
                    if (!num.equals(".")) {
                        return;
                    }
                }
            }
            // A second decimal point is ignored.
            if (firstAmount.contains(".") && num.equals(".")) {
                return;
            }
            // The check uses the displayed text, not the raw string. A shown "0" becomes "0." on
            // ".", ignores "0", and is replaced by any other key.
            if (firstAmountEdit.getText().toString().equals("0") || firstAmountEdit.getText().toString().equals("00")) {
                if (num.equals(".")) {
                    firstAmount = "0" + num;
                    Log.d("TTTT", "--mFristString--=" + firstAmount);
                    firstAmountEdit.setText(formatAmount(firstAmount));
                    return;
                } else if (num.equals("0")) {
                    return;
                } else {
                    firstAmount = num;
                    Log.d("TTTT", "--mFristString-22-=" + firstAmount);
                    firstAmountEdit.setText(formatAmount(firstAmount));
                    if (endsWithDot(firstAmount)) {
                        return;
                    }
                }
            } else {
                // In the normal case the key is appended to the raw string and the edit shows the
                // grouped form.
                firstAmount = firstAmount + num;
                Log.d("TTTT", "--mFristString-33-=" + firstAmount);
                firstAmountEdit.setText(formatAmount(firstAmount));
                // The other rows are not converted while the amount ends in a dot.
                if (endsWithDot(firstAmount)) {
                    return;
                }
            }
            // The active row's own hidden result is not updated. Only the other two rows are.
            countryNum2.setText(formatNumber(rateRepository.convert(currencyCodes.get(0), currencyCodes.get(1), Double.valueOf(firstAmount))));
            countryNum3.setText(formatNumber(rateRepository.convert(currencyCodes.get(0), currencyCodes.get(2), Double.valueOf(firstAmount))));
            return;
        }

        // second currency is selected
        else if (secondSelected) {
            // Row two applies the same limits and zero handling as row one, converting from index
            // 1.
            if (secondAmount.contains(".")) {
                if ((secondAmount.substring((secondAmount.indexOf(".")))).length() + num.length() >= 6) {
                    return;
                }
            } else if (secondAmount.length() + num.length() >= 13) {
                if (!num.equals(".")) {
                    return;
                }
            }
            if (secondAmount.contains(".") && num.equals(".")) {
                return;
            }
            if (secondAmountEdit.getText().toString().equals("0") || secondAmountEdit.getText().toString().equals("00")) {
                if (num.equals(".")) {
                    secondAmount = "0" + num;
                    secondAmountEdit.setText(formatAmount(secondAmount));
                    return;
                } else if (num.equals("0")) {
                    return;
                } else {
                    secondAmount = num;
                    secondAmountEdit.setText(formatAmount(secondAmount));
                    if (endsWithDot(secondAmount)) {
                        return;
                    }
                }
            } else {
                secondAmount = secondAmount + num;
                secondAmountEdit.setText(formatAmount(secondAmount));
                if (endsWithDot(secondAmount)) {
                    return;
                }
            }
            countryNum1.setText(formatNumber(rateRepository.convert(currencyCodes.get(1), currencyCodes.get(0), Double.valueOf(secondAmount))));
            countryNum3.setText(formatNumber(rateRepository.convert(currencyCodes.get(1), currencyCodes.get(2), Double.valueOf(secondAmount))));
            return;
        }

        // third currency is selected
        else if (thirdSelected) {
            // Row three applies the same limits and zero handling as row one, converting from
            // index 2.
            if (thirdAmount.contains(".")) {
                if ((thirdAmount.substring((thirdAmount.indexOf(".")))).length() + num.length() >= 6) {
                    return;
                }
            } else if (thirdAmount.length() + num.length() >= 13) {
                if (!num.equals(".")) {
                    return;
                }
            }
            if (thirdAmount.contains(".") && num.equals(".")) {
                return;
            }
            if (thirdAmountEdit.getText().toString().equals("0") || thirdAmountEdit.getText().toString().equals("00")) {
                if (num.equals(".")) {
                    thirdAmount = "0" + num;
                    thirdAmountEdit.setText(formatAmount(thirdAmount));
                    return;
                } else if (num.equals("0")) {
                    return;
                } else {
                    thirdAmount = num;
                    thirdAmountEdit.setText(formatAmount(thirdAmount));
                    if (endsWithDot(thirdAmount)) {
                        return;
                    }
                }
            } else {
                thirdAmount = thirdAmount + num;
                thirdAmountEdit.setText(formatAmount(thirdAmount));
                if (endsWithDot(thirdAmount)) {
                    return;
                }
            }

            countryNum1.setText(formatNumber(rateRepository.convert(currencyCodes.get(2), currencyCodes.get(0), Double.valueOf(thirdAmount))));
            countryNum2.setText(formatNumber(rateRepository.convert(currencyCodes.get(2), currencyCodes.get(1), Double.valueOf(thirdAmount))));
            return;
        }
    }

    /**
     * Shows and focuses row one's edit and hides its result view, while showing the other rows'
     * results. updateInputFocus reads this visibility to pick the active row, and the next two
     * methods do the same for rows two and three.
     */
    public void focusFirstEdit() {
        firstAmountEdit.setCursorVisible(true);
        firstAmountEdit.requestFocus();
        firstAmountEdit.setVisibility(View.VISIBLE);
        secondAmountEdit.clearFocus();
        secondAmountEdit.setVisibility(View.GONE);
        thirdAmountEdit.clearFocus();
        thirdAmountEdit.setVisibility(View.GONE);
        countryNum1.setVisibility(View.GONE);
        countryNum2.setVisibility(View.VISIBLE);
        countryNum3.setVisibility(View.VISIBLE);
    }

    public void focusSecondEdit() {
        firstAmountEdit.clearFocus();
        secondAmountEdit.setCursorVisible(true);
        secondAmountEdit.requestFocus();
        firstAmountEdit.setVisibility(View.GONE);
        secondAmountEdit.setVisibility(View.VISIBLE);
        thirdAmountEdit.setVisibility(View.GONE);
        thirdAmountEdit.clearFocus();
        countryNum1.setVisibility(View.VISIBLE);
        countryNum2.setVisibility(View.GONE);
        countryNum3.setVisibility(View.VISIBLE);
    }

    public void focusThirdEdit() {
        firstAmountEdit.clearFocus();
        secondAmountEdit.clearFocus();
        thirdAmountEdit.setCursorVisible(true);
        thirdAmountEdit.requestFocus();
        firstAmountEdit.setVisibility(View.GONE);
        secondAmountEdit.setVisibility(View.GONE);
        thirdAmountEdit.setVisibility(View.VISIBLE);
        countryNum1.setVisibility(View.VISIBLE);
        countryNum2.setVisibility(View.VISIBLE);
        countryNum3.setVisibility(View.GONE);
    }

    /**
     * Turns the three edits into display-only fields that take input from the keypad. The edits
     * must already be found, so it runs after initViews.
     */
    public void disableSoftKeyboard() {
        if (firstAmountEdit == null) {
            return;
        }
        try {
            // setShowSoftInputOnFocus(false) stops focus from raising the soft keyboard. It is
            // called by reflection, and a failure is printed while the setup below still runs.
            final Method setShowSoftInputOnFocus = EditText.class.getMethod(
                    "setShowSoftInputOnFocus", new Class[]{Boolean.TYPE});
            setShowSoftInputOnFocus.setAccessible(true);
            setShowSoftInputOnFocus.invoke(firstAmountEdit, new Object[]{Boolean.FALSE});
            setShowSoftInputOnFocus.invoke(secondAmountEdit, new Object[]{Boolean.FALSE});
            setShowSoftInputOnFocus.invoke(thirdAmountEdit, new Object[]{Boolean.FALSE});
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Long press and selection are disabled, so the edits never enter text selection.
        firstAmountEdit.setLongClickable(false);
        firstAmountEdit.setTextIsSelectable(false);
        secondAmountEdit.setLongClickable(false);
        secondAmountEdit.setTextIsSelectable(false);
        thirdAmountEdit.setLongClickable(false);
        thirdAmountEdit.setTextIsSelectable(false);
        // When firstAmountEdit is null, the early return above also skips installing the watchers.
        addTextWatchers();
    }


    /**
     * Only builds the dialog. The menu refresh shows it.
     */
    public void showLoadingDialog() {
        final PromptDialog.Builder builder = new PromptDialog.Builder(this);
        builder.setContentLayout(R.layout.custom_load_dialog);
        loadingDialog = builder.create();
    }

    /**
     * Sizes the keypad, reads the selected codes, may start an automatic fetch, finds and wires
     * every view, and finally makes row one active with an amount of 1.
     */
    public void initViews() {
        numericPad = findViewById(R.id.pad_numeric);
        acPad = findViewById(R.id.pad_ac);

        if (numericPad != null && acPad != null) {
            // The pads split the screen width into four columns: three for digits and one for AC
            // and back. Both are 8/9 of the screen width tall. For example, a width of 1080 gives
            // 810 and 270 wide, 960 tall. The casts need both pads to sit in a LinearLayout.
            int itemWidth = (DimensionUtils.getScreenWidth() / 4);
            LinearLayout.LayoutParams numericParams =
                    (LinearLayout.LayoutParams) numericPad.getLayoutParams();
            numericParams.bottomMargin = DeviceUtils.hasNavigationBar(this.getBaseContext())
                    ? DimensionUtils.dpToPx(8.0F) : 0;
            numericParams.width = itemWidth * 3;
            numericParams.height = (int) ((float) DimensionUtils.getScreenWidth() * 8.0 / 9.0);
            numericPad.setLayoutParams(numericParams);

            LinearLayout.LayoutParams acParams = (LinearLayout.LayoutParams) acPad.getLayoutParams();
            acParams.width = itemWidth;
            acParams.height = (int) ((float) DimensionUtils.getScreenWidth() * 8.0 / 9.0);
            acParams.bottomMargin = DeviceUtils.hasNavigationBar(this.getBaseContext())
                    ? DimensionUtils.dpToPx(8.0F) : 0;
            acPad.setLayoutParams(acParams);
        }

        // The dialog is built before any fetch can start, so handler codes 4 and 5 can dismiss it.
        showLoadingDialog();

        initializing = true;

        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        rateItems = new ArrayList<ExchangeRateManager.CurrencyItem>();
        // Codes longer than three characters have "#" removed and the clean code written back to
        // the manager. The list is then read again so it matches what the manager stores.
        currencyCodes = rateRepository.getSelectedCodes();
        String currencyItem = null;
        for (int i = 0; i < currencyCodes.size(); i++) {
            currencyItem = currencyCodes.get(i);
            if (currencyItem.length() > 3) {
                currencyItem = currencyItem.replace("#", "");
                rateRepository.setSelectedCode(i, currencyItem);
            }
        }
        currencyCodes = rateRepository.getSelectedCodes();
        // The automatic fetch runs only when there is a network and the manager allows an update.
        // Its handler messages are processed after initViews returns, so the views found below
        // exist by then.
        if (isNetworkAvailable(this)) {
            if (rateRepository.canRequestUpdate()) {
                // Each refresh path passes its own value to the tracker: 3 here, 1 for the pull, 2
                // for the menu.
                TrackerUtils.getInstance().trackRefresh(3);
                fetchRates("USD", "USD,EUR,CNY,HKD,JPY,GBP,NGN,GHS,KES,TZS,XAF,UGX,GNF,ETB,SLL,ZAR,MWK,ZMW,GMD,ZWL,LRD,MUR,BWP,RWF,CDF,SDG,BIF,MRO,MZN,SOS,AOA,DJF,MGA,EGP,DZD,MAD,TND,COP,VEF,CRC,MXN,PAB,ARS,BRL,PEN,HTG,ECS,PYG,VND,THB,IDR,MYR,PHP,INR,PKR,MMK,BDT,NPR,IRR,AED,OMR,QAR,SAR,TRY,LBP,DKK,RUB,JOD,UAH,LKR");
            }
        }
        digit0Button = findViewById(R.id.btn_0);
        digit1Button = findViewById(R.id.btn_1);
        digit2Button = findViewById(R.id.btn_2);
        digit3Button = findViewById(R.id.btn_3);
        digit4Button = findViewById(R.id.btn_4);
        digit5Button = findViewById(R.id.btn_5);
        digit6Button = findViewById(R.id.btn_6);
        digit7Button = findViewById(R.id.btn_7);
        digit8Button = findViewById(R.id.btn_8);
        digit9Button = findViewById(R.id.btn_9);
        doubleZeroButton = findViewById(R.id.btn_00);
        firstAmountEdit = findViewById(R.id.currency_edit);
        secondAmountEdit = findViewById(R.id.currency_edit2);
        thirdAmountEdit = findViewById(R.id.currency_edit3);
        pointButton = findViewById(R.id.btn_point);
        backImage = findViewById(R.id.img_back);
        acImage = findViewById(R.id.img_ac);
        countryNumLayout1 = findViewById(R.id.country_num_layout);
        countryNumLayout2 = findViewById(R.id.country_num_layout2);
        countryNumLayout3 = findViewById(R.id.country_num_layout3);
        icClickLayout = findViewById(R.id.ic_click_icon_layout);
        icClickLayout2 = findViewById(R.id.ic_click_icon_layout2);
        icClickLayout3 = findViewById(R.id.ic_click_icon_layout3);
        countryIcon1 = findViewById(R.id.country_icon);
        countryIcon2 = findViewById(R.id.country_icon2);
        countryIcon3 = findViewById(R.id.country_icon3);
        countryName1 = findViewById(R.id.country_name);
        countryName2 = findViewById(R.id.country_name2);
        countryName3 = findViewById(R.id.country_name3);
        countryNum1 = findViewById(R.id.country_num);
        countryNum2 = findViewById(R.id.country_num2);
        countryNum3 = findViewById(R.id.country_num3);
        codeLogo1 = findViewById(R.id.code_logo);
        codeLogo2 = findViewById(R.id.code_logo2);
        codeLogo3 = findViewById(R.id.code_logo3);
        currencyCode1 = findViewById(R.id.country_currency);
        // The code labels are set straight from indexes 0 to 2, before the handler's first redraw
        // fills in names and icons.
        currencyCode1.setText(currencyCodes.get(0));
        currencyCode2 = findViewById(R.id.country_currency2);
        currencyCode2.setText(currencyCodes.get(1));
        currencyCode3 = findViewById(R.id.country_currency3);
        currencyCode3.setText(currencyCodes.get(2));
        refreshLayout = findViewById(R.id.refresh_layout);
        updateStatusText = findViewById(R.id.logo_text);
        // A stored update time above 0 shows the formatted time; otherwise a generic prompt is
        // shown.
        if (rateRepository != null && rateRepository.getUpdateTime() > 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd   HH:mm");
            updateStatusText.setText(getResources().getString(R.string.update_succ_text, format.format(new Date(rateRepository.getUpdateTime()))));
        } else {
            updateStatusText.setText(R.string.update_currency_text);
        }
        logoImage = findViewById(R.id.img_logo);


        // Same logo rule as handler code 4: the server icon when one is set, otherwise the bundled
        // drawable.
        if (serverInfo != null && !TextUtils.isEmpty(serverInfo.iconUrl)) {
            try {
                DrawableTypeRequest<?> drawableTypeRequest = Glide.with(this).load(serverInfo.iconUrl);
                drawableTypeRequest.placeholder(R.drawable.ic_xcurrency_h_en_rgb);
                drawableTypeRequest.into(logoImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                DrawableTypeRequest<?> drawableTypeRequest = Glide.with(this).load(Integer.valueOf(R.drawable.ic_xcurrency_h_en_rgb));
                drawableTypeRequest.placeholder(R.drawable.ic_xcurrency_h_en_rgb);
                drawableTypeRequest.into(logoImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Of the three edits, only row one's gets a click listener. Rows two and three are
        // selected through their result layouts.
        firstAmountEdit.setOnClickListener(this);
        countryNumLayout1.setOnClickListener(this);
        countryNumLayout2.setOnClickListener(this);
        countryNumLayout3.setOnClickListener(this);
        icClickLayout.setOnClickListener(this);
        icClickLayout2.setOnClickListener(this);
        icClickLayout3.setOnClickListener(this);
        digit0Button.setOnClickListener(this);
        digit1Button.setOnClickListener(this);
        digit2Button.setOnClickListener(this);
        digit3Button.setOnClickListener(this);
        digit4Button.setOnClickListener(this);
        digit5Button.setOnClickListener(this);
        digit6Button.setOnClickListener(this);
        digit7Button.setOnClickListener(this);
        digit8Button.setOnClickListener(this);
        digit9Button.setOnClickListener(this);
        doubleZeroButton.setOnClickListener(this);
        pointButton.setOnClickListener(this);
        backImage.setOnClickListener(this);
        acImage.setOnClickListener(this);
        // Posted rather than called, so names, icons and results are drawn after the activity
        // finishes setting up.
        updateHandler.sendEmptyMessage(0);

        firstAmountEdit.setTextSize(maxTextSize);
        secondAmountEdit.setTextSize(maxTextSize);
        thirdAmountEdit.setTextSize(maxTextSize);
        countryNum1.setTextSize(maxTextSize);
        countryNum2.setTextSize(maxTextSize);
        countryNum3.setTextSize(maxTextSize);

        // The spinner uses the theme's activated color and moves down to 100 pixels when pulled.
        refreshLayout.setColorSchemeColors(ColorUtils.INSTANCE.getActivatedColor(this));
        refreshLayout.setProgressViewEndTarget(true, 100);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Marks this refresh as the pull's, so the handler stops the spinner when the
                // result arrives. Unlike the automatic fetch, it does not check canRequestUpdate.
                refreshing = true;
                TrackerUtils.getInstance().trackRefresh(1);
                if (isNetworkAvailable(CurrencyActivity.this)) {
                    Log.d("TTTT", "--mExchangeRateUtils.requestUpdatePermission()--=" + rateRepository.canRequestUpdate());
                    fetchRates("USD", "USD,EUR,CNY,HKD,JPY,GBP,NGN,GHS,KES,TZS,XAF,UGX,GNF,ETB,SLL,ZAR,MWK,ZMW,GMD,ZWL,LRD,MUR,BWP,RWF,CDF,SDG,BIF,MRO,MZN,SOS,AOA,DJF,MGA,EGP,DZD,MAD,TND,COP,VEF,CRC,MXN,PAB,ARS,BRL,PEN,HTG,ECS,PYG,VND,THB,IDR,MYR,PHP,INR,PKR,MMK,BDT,NPR,IRR,AED,OMR,QAR,SAR,TRY,LBP,DKK,RUB,JOD,UAH,LKR");
                } else {
                    // Offline pulls go through handler code 6 after 150 ms instead of fetching.
                    updateHandler.sendEmptyMessageDelayed(6, 150);
                }
            }
        });

        currentTextSize = maxTextSize;
        // Makes row one active with an amount of 1 and clears initializing, which the method
        // relies on.
        resetFirstCurrency();

        setupIcons();
    }

    /**
     * Returns true only when both fine and coarse location are denied. Having either one counts as
     * having permission.
     */
    public boolean lacksLocationPermission() {

        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Makes row one active and shows 1 in it, with the other rows showing the conversion of 1. The
     * next digit replaces the "1".
     */
    public void resetFirstCurrency() {
        Log.d("TTTT", "--isInit--=" + initializing);
        firstSelected = true;
        secondSelected = false;
        thirdSelected = false;

        firstAmount = "1";
        clearInputOnNextDigit = true;
        focusFirstEdit();
        // On the initial call only, firstSelected is left false, so the first tap on row one is
        // not ignored by onClick. appendDigit and refreshCountries restore the flag from
        // visibility before they use it.
        if (initializing) {
            Log.d("TTTT", "--isFristSelect--=" + firstSelected);
            initializing = false;
            firstSelected = false;
        }
        focusFirstEdit();
        firstAmountEdit.setText(formatAmount(firstAmount));
        // Conversions use 1.0 directly, matching the "1" shown in the edit.
        countryNum2.setText(formatNumber(rateRepository.convert(currencyCodes.get(0), currencyCodes.get(1), 1.0)));
        countryNum3.setText(formatNumber(rateRepository.convert(currencyCodes.get(0), currencyCodes.get(2), 1.0)));
    }

    /**
     * Same as resetFirstCurrency for row two, with no initialization case, converting from index
     * 1.
     */
    public void resetSecondCurrency() {
        firstSelected = false;
        secondSelected = true;
        thirdSelected = false;
        secondAmount = "1";
        clearInputOnNextDigit = true;
        focusSecondEdit();
        countryNum1.setText(formatNumber(rateRepository.convert(currencyCodes.get(1), currencyCodes.get(0), 1.0)));
        secondAmountEdit.setText(formatAmount(secondAmount));
        countryNum3.setText(formatNumber(rateRepository.convert(currencyCodes.get(1), currencyCodes.get(2), 1.0)));
        focusSecondEdit();
    }

    /**
     * Same as resetFirstCurrency for row three, converting from index 2.
     */
    public void resetThirdCurrency() {
        firstSelected = false;
        secondSelected = false;
        thirdSelected = true;
        focusThirdEdit();
        thirdAmount = "1";
        clearInputOnNextDigit = true;
        countryNum1.setText(formatNumber(rateRepository.convert(currencyCodes.get(2), currencyCodes.get(0), 1.0)));
        thirdAmountEdit.setText(formatAmount(thirdAmount));
        countryNum2.setText(formatNumber(rateRepository.convert(currencyCodes.get(2), currencyCodes.get(1), 1.0)));
        focusThirdEdit();
    }

    /**
     * Installs, on each edit, a watcher that fits the text size to the edit's width and keeps the
     * cursor at the end, plus a selection callback that blocks copy and paste.
     */
    public void addTextWatchers() {
        firstAmountEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Measures the whole displayed string with the edit's current paint to compare it
                // with the view's width.
                float textLen = firstAmountEdit.getPaint().measureText(firstAmountEdit.getText()
                        .toString());
                // A width of 0 means the edit has not been laid out yet, so no shrinking happens.
                if (firstAmountEdit.getWidth() != 0 && textLen >
                        firstAmountEdit.getWidth()) {
                    // Each text change moves the size one step only: down by 3 when the text
                    // overflows, or up by 1 toward maxTextSize when it fits. For example, 21
                    // overflowing gives 18, then 15, and fitting text then gives 16.
                    currentTextSize = currentTextSize - 3;
                } else {
                    // At maxTextSize, fitting text leaves the size unchanged and returns before
                    // setTextSize.
                    if (currentTextSize < maxTextSize) {
                        currentTextSize++;
                    } else {
                        return;
                    }
                }
                firstAmountEdit.setTextSize(currentTextSize);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Moving the cursor to the end keeps new keypad digits visually appended, since
            // setText would otherwise leave it elsewhere.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                firstAmountEdit.setSelection(s.toString().length());
            }
        });
        secondAmountEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                float textLen = secondAmountEdit.getPaint().measureText(secondAmountEdit.getText()
                        .toString());
                if (secondAmountEdit.getWidth() != 0 && textLen >
                        secondAmountEdit.getWidth()) {
                    currentTextSize = currentTextSize - 3;
                } else {
                    if (currentTextSize < maxTextSize) {
                        currentTextSize++;
                    } else {
                        return;
                    }
                }
                secondAmountEdit.setTextSize(currentTextSize);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                secondAmountEdit.setSelection(s.toString().length());
            }
        });
        thirdAmountEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                float textLen = thirdAmountEdit.getPaint().measureText(thirdAmountEdit.getText()
                        .toString());
                if (thirdAmountEdit.getWidth() != 0 && textLen >
                        thirdAmountEdit.getWidth()) {
                    currentTextSize = currentTextSize - 3;
                } else {
                    if (currentTextSize < maxTextSize) {
                        currentTextSize++;
                    } else {
                        return;
                    }
                }
                thirdAmountEdit.setTextSize(currentTextSize);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                thirdAmountEdit.setSelection(s.toString().length());
            }
        });

        // Returning false from onCreateActionMode stops the selection action mode from starting,
        // so no copy or paste menu appears. Rows two and three use the same callback.
        firstAmountEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false; // Return false if nothing is done
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        secondAmountEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false; // Return false if nothing is done
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        thirdAmountEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false; // Return false if nothing is done
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    /**
     * Takes the code picked in the search screen and writes it into the slot of the row that
     * opened it. It then posts handler code 0 to redraw and recompute. The request and result
     * codes are not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing or empty "click_data" extra changes no codes; only the picking flags are
        // reset.
        if (data != null && data.getStringExtra("click_data") != null &&
                !data.getStringExtra("click_data").equals("")) {
            Log.d("TTTT", "--data.getStringExtra(click_data)--=" + data.getStringExtra("click_data"));
            String currencyItem = data.getStringExtra("click_data");
            // As in initViews, codes longer than three characters have "#" removed.
            if (currencyItem.length() > 3) {
                currencyItem = currencyItem.replace("#", "");
            }
            // Row one's flag is checked first. If neither flag is set, the pick goes to slot 2,
            // which is how row three's tap, which sets no flag, is handled.
            if (pickingForIcon1) {
                TrackerUtils.getInstance().trackRowCurrency(1, currencyItem);
                rateRepository.setSelectedCode(0, currencyItem);
            } else if (pickingForIcon2) {
                TrackerUtils.getInstance().trackRowCurrency(2, currencyItem);
                rateRepository.setSelectedCode(1, currencyItem);
            } else {
                TrackerUtils.getInstance().trackRowCurrency(3, currencyItem);
                rateRepository.setSelectedCode(2, currencyItem);
            }
            // Flags are cleared on every result, so the next pick starts with no row marked.
            pickingForIcon1 = false;
            pickingForIcon2 = false;
            currencyCodes = rateRepository.getSelectedCodes();
            updateHandler.sendEmptyMessage(0);
        } else {
            pickingForIcon1 = false;
            pickingForIcon2 = false;
        }
    }

    /**
     * Routes keypad keys to appendDigit or deleteDigit, resets all rows on AC, switches the active
     * row on a result-row tap, and opens the currency search on an icon tap.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_1:
                appendDigit("1");
                break;
            case R.id.btn_2:
                appendDigit("2");
                break;
            case R.id.btn_3:
                appendDigit("3");
                break;
            case R.id.btn_4:
                appendDigit("4");
                break;
            case R.id.btn_5:
                appendDigit("5");
                break;
            case R.id.btn_6:
                appendDigit("6");
                break;

            case R.id.btn_7:
                appendDigit("7");
                break;
            case R.id.btn_8:
                appendDigit("8");
                break;

            case R.id.btn_9:
                appendDigit("9");
                break;

            case R.id.btn_0:
                appendDigit("0");
                break;

            case R.id.btn_point:
                appendDigit(".");
                break;
            case R.id.btn_00:
                appendDigit("00");
                break;
            // AC sets every raw amount, edit and result to "0" and resets the text sizes. It
            // leaves the active row and clearInputOnNextDigit unchanged.
            case R.id.img_ac:
                EditText mAmountEdit = firstAmountEdit;
                // Like the keypad methods, AC does nothing when no edit is visible.
                if (mAmountEdit != null && mAmountEdit.getVisibility() != View.VISIBLE
                        && secondAmountEdit.getVisibility() != View.VISIBLE
                        && thirdAmountEdit.getVisibility() != View.VISIBLE) {
                    return;
                }
                setTextColors();
                currentTextSize = maxTextSize;
                firstAmount = "0";
                firstAmountEdit.setText(formatAmount(firstAmount));
                countryNum1.setText(firstAmount);
                secondAmount = "0";
                secondAmountEdit.setText(formatAmount(secondAmount));
                countryNum2.setText(secondAmount);
                thirdAmount = "0";
                thirdAmountEdit.setText(formatAmount(thirdAmount));
                countryNum3.setText(thirdAmount);
                firstAmountEdit.setTextSize(maxTextSize);
                secondAmountEdit.setTextSize(maxTextSize);
                thirdAmountEdit.setTextSize(maxTextSize);
                countryNum1.setTextSize(maxTextSize);
                countryNum2.setTextSize(maxTextSize);
                countryNum3.setTextSize(maxTextSize);
                break;
            case R.id.img_back:
                deleteDigit();
                break;
            // A tap on the row already active is ignored, because switching would reset its amount
            // to 1.
            case R.id.currency_edit:
                if (firstSelected) {
                    return;
                }
                currentTextSize = maxTextSize;
                resetFirstCurrency();
                break;
            case R.id.country_num_layout:
                Log.d("TTTT", "--isFristSelect--=" + firstSelected);
                if (firstSelected) {
                    return;
                }
                currentTextSize = maxTextSize;
                resetFirstCurrency();
                break;
            case R.id.country_num_layout2:
                if (secondSelected) {
                    return;
                }
                currentTextSize = maxTextSize;
                resetSecondCurrency();
                break;
            case R.id.country_num_layout3:
                if (thirdSelected) {
                    return;
                }
                currentTextSize = maxTextSize;
                resetThirdCurrency();
                break;
            // Each icon tap opens the search screen with request code 10, which onActivityResult
            // does not check. Row three sets no flag and relies on the fallback there.
            case R.id.ic_click_icon_layout:
                pickingForIcon1 = true;
                startActivityForResult(new Intent(this, CurrencySearchActivity.class), 10);
                break;
            case R.id.ic_click_icon_layout2:
                pickingForIcon2 = true;
                startActivityForResult(new Intent(this, CurrencySearchActivity.class), 10);
                break;
            case R.id.ic_click_icon_layout3:
                startActivityForResult(new Intent(this, CurrencySearchActivity.class), 10);
                break;
            default:
                break;
        }
    }


    /**
     * Sets the theme and layout, prepares the manager and finishes early if there are no selected
     * codes. It then starts location where allowed, builds the views and makes the edits
     * keypad-only.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is chosen from three styles for the device theme. It is applied before
        // super.onCreate and setContentView, so the inflated views use it.
        DeviceUtils.applyTheme(this,
                R.style.Theme_Calculator_currency_hios_port,
                R.style.Theme_Calculator_currency_xos_port,
                R.style.Theme_Calculator_currency_itelos_port);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.currency_layout);
        // Keeps the soft keyboard hidden when the window opens. disableSoftKeyboard stops it
        // appearing on focus later.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setupActionBar();
        rateRepository = ExchangeRateManager.getInstance();
        // Today's manager reads its data on initialize, where the older one read it when first got.
        rateRepository.initialize(getApplicationContext());
        // The activity finishes if there are no selected codes or reading them throws, before any
        // view code reads indexes 0 to 2.
        try {
            if (rateRepository.getSelectedCodes().size() <= 0) {
                finish();
                return;
            }
        } catch (Exception e) {
            Log.d("TTTT", "--exception init fail--");
            finish();
            return;
        }
        rateRepository.refreshData();
        // The server config is read before initViews, which uses it for the logo and the request
        // URL.
        serverInfo = rateRepository.getServerConfig();
        // With either location permission, location starts only if the manager asks for it.
        // Otherwise both permissions are requested with code 10, and onRequestPermissionsResult
        // checks again.
        if (!lacksLocationPermission()) {
            if (rateRepository.shouldLocate()) {
                rateRepository.startLocation();
            }
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 10);
        }

        // initViews finds the edits that disableSoftKeyboard then configures, so this order must
        // stay.
        initViews();
        disableSoftKeyboard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed is dismissed so its window is not
        // left attached. Errors are printed.
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Home closes the activity and the refresh item fetches rates. true is returned for every
     * item, including unknown ones.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // A menu refresh always fetches when online, showing the loading dialog until handler
            // code 4 or 5 dismisses it.
            case R.id.refresh:
                TrackerUtils.getInstance().trackRefresh(2);
                if (isNetworkAvailable(this)) {
                    if (loadingDialog != null) {
                        loadingDialog.show();
                    }
                    fetchRates("USD", "USD,EUR,CNY,HKD,JPY,GBP,NGN,GHS,KES,TZS,XAF,UGX,GNF,ETB,SLL,ZAR,MWK,ZMW,GMD,ZWL,LRD,MUR,BWP,RWF,CDF,SDG,BIF,MRO,MZN,SOS,AOA,DJF,MGA,EGP,DZD,MAD,TND,COP,VEF,CRC,MXN,PAB,ARS,BRL,PEN,HTG,ECS,PYG,VND,THB,IDR,MYR,PHP,INR,PKR,MMK,BDT,NPR,IRR,AED,OMR,QAR,SAR,TRY,LBP,DKK,RUB,JOD,UAH,LKR");
                } else {
                    updateStatusText.setText(getResources().getString(R.string.update_currency_text));
                    if (rateRepository != null) {
                        rateRepository.resetUpdateTime();
                    }
                    ToastUtils.showToast(R.string.currency_update_fail);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The menu is cleared and inflated again each time it is prepared, so items are not added
     * twice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.clear();
        MenuInflater inflater = new MenuInflater(getApplicationContext());
        inflater.inflate(R.menu.menu_currency, menu);
        return true;
    }

    /**
     * Ignores the request code and the result arrays and checks the permissions directly. Location
     * starts only when both fine and coarse are granted and the manager asks for it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
                && rateRepository.shouldLocate()) {
            rateRepository.startLocation();
        }
    }
}
