/*
 * Lets the user pick a currency from an alphabetical list and returns the chosen code to the
 * calling screen as the "click_data" extra. On creation it loads data through the shared
 * ExchangeRateManager, builds the row array with sort(), wraps it in MyAdapter, and draws a
 * 27-letter touch strip in init() that jumps the list to each letter's header row. A search screen
 * opened from the action bar can also supply the result, which onActivityResult passes straight
 * back. The location toggle persists its state in the "history" preferences, drives permission
 * requests and a settings dialog, and decides whether rows for the local currency show a location
 * marker.
 */
package com.transsion.calculator;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import androidx.core.content.ContextCompat;

import com.transsion.widgetslib.dialog.PromptDialog;

import device.DeviceUtils;
import toast.ToastUtils;

/**
 * 选择货币的界面
 */
public class CurrencySearchActivity extends Activity
        implements ExchangeRateManager.ExchangeRateListener {
    /**
     * Opened on the private "history" file in onCreate; saveState and saveSwitch write through it,
     * so neither may run before that.
     */
    public SharedPreferences sharedPreferences;

    // Whether this is the first creation, stored as "createState"
    public boolean isSwitch = true;

    private ImageView searchMenu;

    private ImageView locationMenu;

    private ImageView locationCloseMenu;

    private LinearLayout layout;

    private ListView listView;

    private MyAdapter adapter;

    private TextView tv;

    /**
     * Height in pixels of one letter in the index strip; set in init() and reused by the touch
     * handler to turn a y offset into a letter.
     */
    private int h;

    public ExchangeRateManager mDataManager;

    private List<String> filteredCurrencyList = new ArrayList<>();

    /**
     * Rows the list shows: one-character header rows, "#"-prefixed copies of the selected codes,
     * and plain codes. Built by sort() and replaced by the filter's results.
     */
    private String[] displayItems;

    /**
     * Exactly the letters the index strip draws, in order; "#" comes first because it also sorts
     * first among the rows.
     */
    private final String[] titles =
            new String[] {
                    "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
            };

    /**
     * Starts as the full code table and is replaced in sort() by a copy with three "#"-prefixed
     * entries appended.
     */
    private String[] mItems = CurrencyData.currencyCodes;

    // Whether the location currency is shown, stored as "locationState"
    public boolean isChecked = true;

    private PromptDialog mConfirmDialog;

    // Set when the user was sent to the app settings to grant the location permission
    private boolean mShouldOpenSettings = false;

    /**
     * Maps each index letter to the position of its header row in displayItems; filled once in the
     * MyAdapter constructor and read by the index strip.
     */
    private HashMap<String, Integer> map;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window is created with it.
        int themeHios = R.style.Theme_Calculator_currency_hios;
        int themeXos = R.style.Theme_Calculator_currency_xos;
        int themeItelos = R.style.Theme_Calculator_currency_itelos;
        DeviceUtils.applyTheme(this, themeHios, themeXos, themeItelos);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.currency_search_activity_main);

        // Must run before the location check below, which changes the visibility of menu views
        // this call looks up.
        initActionBar();
        mDataManager = ExchangeRateManager.getInstance();
        // Today's manager reads its data on initialize, where the older one read it when first got.
        mDataManager.initialize(getApplicationContext());
        mDataManager.setListener(this);

        try {
            // An empty name list or any exception while reading it closes the screen at once,
            // before any list is built.
            int listSize = mDataManager.getLocalizedNames().size();

            boolean isMapDataFinished = listSize > 0;
            if (!isMapDataFinished) {
                finish();
                return;
            }
        } catch (Exception e) {
            Log.d("TTTT", "--exception init fail--");
            finish();
            return;
        }

        sharedPreferences = getSharedPreferences("history", Context.MODE_PRIVATE);
        mDataManager.getLocalizedNames();
        isSwitch = sharedPreferences.getBoolean("createState", true);
        isChecked = sharedPreferences.getBoolean("locationState", true);

        // The location marker stays on only when at least one location permission is granted, the
        // manager has location on and the saved toggle is on; otherwise the crossed-out icon
        // replaces it.
        if (!isLocationPermissionDenied() && mDataManager.isLocationEnabled() && isChecked) {
            if (isSwitch)
                ToastUtils.showToast(R.string.location_tips2);
        } else {
            locationMenu.setVisibility(View.GONE);
            locationCloseMenu.setVisibility(View.VISIBLE);
        }

        // The hint toast is meant only for the first creation; storing false here stops it on
        // every later open.
        isSwitch = false;
        saveSwitch(isSwitch);

        layout = findViewById(R.id.layout);
        // sort() must run before MyAdapter is created, since the adapter's constructor reads
        // displayItems to build the letter map.
        sort();

        listView = findViewById(R.id.listView1);

        adapter = new MyAdapter(CurrencySearchActivity.this, new ResultCallback() {
            @Override
            public void onResult(List<String> filtrateList) {
                Log.e("TAG", "接口回调成功");

                Log.e("TAG", filtrateList.toString());
            }
        });
        listView.setAdapter(adapter);

        tv = findViewById(R.id.tv);
        tv.setVisibility(View.INVISIBLE);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CurrencySearchActivity.this,Calculator.class);
                // The row string is returned as it stands, so a pinned row keeps its "#" prefix;
                // header rows never reach here because the adapter disables them.
                intent.putExtra("click_data", displayItems[position]);
                setResult(RESULT_OK, intent);
                finish();
            }

        });
        init();
        updateIcons();
    }

    private void initActionBar() {
        // Shows only the custom view, hiding the title and home logo, then enables the up arrow
        // handled in onOptionsItemSelected.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setCustomView(R.layout.custom_currency_search_activity_action_bar);
        searchMenu = getActionBar().getCustomView().findViewById(R.id.currency_search_menu);
        searchMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CurrencySearchActivity.this, SearchActivity.class);
                // Request code 10; any result carrying "click_data" is relayed by
                // onActivityResult.
                startActivityForResult(intent, 10);
            }
        });

        locationMenu = getActionBar().getCustomView().findViewById(R.id.currency_location_menu);
        locationMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning location off is saved first, then the adapter redraws so location
                // markers disappear from the rows.
                isChecked = false;
                saveState(isChecked);
                locationMenu.setVisibility(View.GONE);
                locationCloseMenu.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                mDataManager.setLocationEnabled(false);

                ToastUtils.showToast(R.string.location_tips);
            }
        });

        locationCloseMenu = getActionBar().getCustomView()
                .findViewById(R.id.currency_location_close_menu);
        locationCloseMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any one granted location permission is enough to switch back on; with neither
                // granted, both are requested and onRequestPermissionsResult decides what follows.
                if (!isLocationPermissionDenied()) {
                    isChecked = true;
                    saveState(isChecked);
                    locationMenu.setVisibility(View.VISIBLE);
                    locationCloseMenu.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    mDataManager.setLocationEnabled(true);
                    ToastUtils.showToast(R.string.location_tips2);
                } else {
                    requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION }, 10);
                }

            }
        });
    }

    /**
     * Opens this app's system details page; a failure to start it is only printed.
     */
    protected void openAppSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after returning from the settings page or while the rationale dialog is still up;
        // if a permission was granted meanwhile, the dialog is dismissed and location is turned
        // on. The flag is cleared either way so later resumes skip this.
        if (mShouldOpenSettings
                || (mConfirmDialog != null && mConfirmDialog.isShowing())) {
            if (!isLocationPermissionDenied()) {
                if ((mConfirmDialog != null && mConfirmDialog.isShowing())) {
                    mConfirmDialog.dismiss();
                }
                onLocationPermissionGranted();
            }
            mShouldOpenSettings = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // The request code and grant array are ignored; both permissions must be granted now, a
        // stricter test than isLocationPermissionDenied, which accepts either one.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            onLocationPermissionGranted();
        } else {
            showPermissionRationale();
        }
    }

    private void onLocationPermissionGranted() {
        // Starts a location lookup only when the manager reports one is needed, then applies the
        // same on-state as the close-menu click.
        if (mDataManager.shouldLocate()) {
            mDataManager.startLocation();
        }
        locationMenu.setVisibility(View.VISIBLE);
        locationCloseMenu.setVisibility(View.GONE);
        isChecked = true;
        saveState(isChecked);
        adapter.notifyDataSetChanged();
        mDataManager.setLocationEnabled(true);
        ToastUtils.showToast(R.string.location_tips2);

    }

    private boolean showPermissionRationale() {
        // If the system would still show its own rationale for both permissions, no dialog is
        // built and false is returned; otherwise a dialog leads to the settings page. The caller
        // ignores the return value.
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
                && shouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            return false;
        }
        final PromptDialog.Builder b = new PromptDialog.Builder(this);
        b.setTitle(getResources().getString(
                        R.string.reminder));
        b.setMessage(getResources().getString(
                        R.string.permissions_message,
                        getResources().getString(
                                R.string.permgrouplab_location)));
        b.setNegativeButton(R.string.cancel, null);
        b.setPositiveButton(
                        getResources().getString(
                                R.string.go_to_settings),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Set before leaving so onResume knows to recheck permissions on
                                // return.
                                mShouldOpenSettings = true;
                                openAppSettings();
                            }
                        });

        mConfirmDialog = b.create();
        mConfirmDialog.setCancelable(true);
        mConfirmDialog.show();
        return true;
    }

    public void init() {
        // Splits a fixed 489 dp strip into 27 rows; at 3 pixels per dp that is 1467 / 27 = 54
        // pixels per letter.
        h = DimensionUtils.dpToPx(489.0F) / titles.length;
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, h);
        layout.removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            TextView letterView = new TextView(this);
            letterView.setLayoutParams(p);
            letterView.setText(titles[i]);
            letterView.setPadding(10, 0, 10, 0);
            letterView.setTextColor(getColor(R.color.os_text_tertiary_color));
            letterView.setTextSize(10);
            layout.addView(letterView);
            // The listener sits on the whole strip, not on each letter, so the touched letter
            // comes from the y position alone; each loop pass installs an equivalent handler.
            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Example with h = 54: y = 120 gives index 2, "B". A small negative y
                    // truncates to 0, and y past the last letter fails the bound check.
                    int index = (int) (event.getY() / h);
                    if (index > -1 && index < titles.length) {
                        String key = titles[index];
                        // Letters with no header row, because no code starts with them, are
                        // skipped and the list does not move.
                        if (map.containsKey(key)) {
                            int pos = map.get(key);
                            // Header views shift adapter positions, so their count is added to
                            // land on the right row.
                            if (listView.getHeaderViewsCount() > 0) {
                                listView.setSelectionFromTop(pos + listView.getHeaderViewsCount(), 0);
                            } else {
                                listView.setSelectionFromTop(pos, 0);
                            }
                            tv.setVisibility(View.VISIBLE);
                            tv.setText(titles[index]);
                        }
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            // The floating letter stays visible while the finger moves and is
                            // hidden on release or cancel; returning true keeps move events
                            // coming.
                            tv.setVisibility(View.INVISIBLE);
                            break;
                    }
                    return true;
                }

            });
        }

    }

    public void saveState(boolean isChecked) {
        // commit() writes synchronously, so the stored toggle matches the field before the next
        // screen reads it.
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("locationState", isChecked);
        edit.commit();
    }

    public void saveSwitch(boolean isSwitched) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("createState", isSwitched);
        edit.commit();
    }

    // True only when neither fine nor coarse location is granted
    public boolean isLocationPermissionDenied() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;
    }

    // Adds the selected currencies marked with "#" and merges the index letters into the sorted list
    public void sort() {
        // The TreeSet keeps one first character per entry, so each letter and "#" gets exactly one
        // header row.
        TreeSet<String> indexSet = new TreeSet<String>();
        List<String> currencies = new ArrayList<String>(mItems.length);
        Collections.addAll(currencies, mItems);
        // Assumes the manager returns at least three selected codes; the "#" prefix pins them
        // above the letter sections.
        currencies.add("#" + mDataManager.getSelectedCodes().get(0));
        currencies.add("#" + mDataManager.getSelectedCodes().get(1));
        currencies.add("#" + mDataManager.getSelectedCodes().get(2));
        mItems = currencies.toArray(new String[currencies.size()]);

        for (String item : mItems) {
            indexSet.add(String.valueOf(item.charAt(0)));
        }

        // Headers and items share one array, sorted case-insensitively; a header sorts before its
        // items because it is a prefix of them, e.g. "#" before "#USD" and "A" before "AED".
        displayItems = new String[mItems.length + indexSet.size()];
        int i = 0;
        for (String c : indexSet) {
            displayItems[i++] = c;
        }
        System.arraycopy(mItems, 0, displayItems, indexSet.size(), mItems.length);
        Arrays.sort(displayItems, String.CASE_INSENSITIVE_ORDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // Only a non-empty "click_data" from the search screen is forwarded, and this screen
            // closes with it as its own result.
            if (data.getStringExtra("click_data") != null && !data.getStringExtra("click_data").equals("")) {
                Intent intent = new Intent(CurrencySearchActivity.this, Calculator.class);
                String code_string =data.getStringExtra("click_data");
                intent.putExtra("click_data", code_string);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    private class MyAdapter extends BaseAdapter implements Filterable {
        private ResultCallback listener = null;

        private MyFilter filter = null;

        public MyAdapter(Context context, ResultCallback listener) {
            this.listener = listener;
            // Builds the shared letter map from the current displayItems; each header occurs once,
            // so each letter gets one position.
            map = new HashMap<String, Integer>();
            for (int j = 0; j < titles.length; j++) {
                for (int i = 0; i < displayItems.length; i++) {
                    if (displayItems[i].equals(titles[j])) {
                        map.put(titles[j], i);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return displayItems.length;
        }

        @Override
        public Object getItem(int position) {
            return displayItems[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Single-character rows are section headers and cannot be clicked.
            if (displayItems[position].length() == 1) {
                return false;
            } else {
                return super.isEnabled(position);
            }
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                // The filter is created once and keeps a view of the rows at that moment, which an
                // empty query later restores.
                filter = new MyFilter(Arrays.asList(displayItems));
            }
            return filter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            String item = displayItems[position];
            boolean isListItem = false;
            // Only pinned entries are longer than three characters ("#" plus a code), so this
            // marks them and strips the prefix for display.
            if (item.length() > 3) {
                isListItem = true;
                item = item.replace("#", "");
            }
            View view;
            boolean isItem = false;
            // A one-character row uses the header layout; every other row uses the item layout
            // with its icons.
            if (item.length() == 1) {
                view = getLayoutInflater().inflate(R.layout.index, null);
                isItem = false;
            } else {
                view = getLayoutInflater().inflate(R.layout.item, null);
                isItem = true;
            }

            TextView mIndexText = null;
            TextView mCodeName = null;
            ImageView mLocationView = null;
            ImageView mCurrencyIcon = null;
            ImageView mCodeIcon = null;

            if (!isItem) {
                mIndexText = view.findViewById(R.id.textView1);
            } else {
                mIndexText = view.findViewById(R.id.textView1);
                mCodeName = view.findViewById(R.id.codename);
                mLocationView = view.findViewById(R.id.ic_select);
                mCodeIcon = view.findViewById(R.id.country_icon);
                mCurrencyIcon = view.findViewById(R.id.currency_location);
            }

            if (!isItem) {
                mIndexText.setText(item);
            } else {
                boolean isLocationItem = false;
                // Name width starts at screen width minus 140 dp and loses 26 dp per shown icon;
                // on a 1080-pixel screen at 3 pixels per dp that is 660, or 504 with both icons.
                int codeWidth = DimensionUtils.getScreenWidth() - DimensionUtils.dpToPx(140f);
                mIndexText.setText(item);
                boolean isSelectedItem = mDataManager.getSelectedCodes().contains(item);

                // The selected mark appears only on pinned copies, not on the same code in its
                // letter section.
                if (isSelectedItem && isListItem) {
                    codeWidth -= DimensionUtils.dpToPx(26);
                    mLocationView.setVisibility(View.VISIBLE);
                } else {
                    mLocationView.setVisibility(View.GONE);
                }

                // OS type 0 and 1 pick their own icon; any other value falls back to the last
                // variant.
                int theme = CalculatorUtils.getOsType();
                if (theme == 0) {
                    mCurrencyIcon.setImageResource(R.drawable.ic_location_code_icon_itelos);
                } else if (theme == 1) {
                    mCurrencyIcon.setImageResource(R.drawable.ic_location_code_icon_hios);
                } else {
                    mCurrencyIcon.setImageResource(R.drawable.ic_location_code_icon_xos);
                }

                boolean isLocationCorrect = mDataManager.isLocalCode(item);
                if (isLocationCorrect) {
                    isLocationItem = true;
                }
                // The local-currency marker needs both a local code and the saved toggle on, so
                // notifyDataSetChanged after a toggle change redraws it.
                if (isLocationItem && isChecked) {
                    codeWidth -= DimensionUtils.dpToPx(26);
                    mCurrencyIcon.setVisibility(View.VISIBLE);
                } else {
                    mCurrencyIcon.setVisibility(View.GONE);
                }
                int resCodeName = mDataManager.getCodeNameResId(item);
                int resCodeIcon = mDataManager.getCodeIconResId(item);
                // A resource id of 0 or less means the manager has no entry, and the view keeps
                // its layout default.
                if (mCodeName != null && resCodeName > 0) {
                    Log.d("WWWW", "--item--=" + item);
                    mCodeName.setText(resCodeName);

                }
                if (mCodeIcon != null && resCodeIcon > 0) {
                    Log.d("WWWW", "--item--=" + item);
                    mCodeIcon.setImageResource(resCodeIcon);
                }

                mCodeName.setMaxWidth(codeWidth);
            }
            return view;
        }

        class MyFilter extends Filter {
            private List<String> cp = new ArrayList<String>();

            public MyFilter(List<String> list) {
                cp = list;
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults fr = new FilterResults();
                // An empty query returns the snapshot list unchanged; otherwise entries are kept
                // when their trimmed, lower-cased text contains the trimmed, lower-cased query, so
                // "us" keeps "USD" and "#USD" but drops header "U".
                if (TextUtils.isEmpty(charSequence)) {
                    List<String> list = cp;
                    fr.values = list;
                    fr.count = list.size();

                } else {
                    List<String> filterList = new ArrayList<String>();
                    for (String items : cp) {
                        if (items.trim().toLowerCase()
                                .contains(charSequence.toString().trim().toLowerCase())) {
                            filterList.add(items);
                        }
                    }
                    fr.values = filterList;
                    fr.count = filterList.size();
                }
                return fr;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults results) {
                // The results replace displayItems, so getCount, getItem and click handling all
                // follow the filtered rows.
                filteredCurrencyList = (List<String>) results.values;
                displayItems = filteredCurrencyList
                        .toArray(new String[filteredCurrencyList.size()]);
                if (MyAdapter.this.listener != null) {
                    MyAdapter.this.listener.onResult(filteredCurrencyList);
                }
                MyAdapter.this.notifyDataSetChanged();
            }
        }
    }

    /**
     * No action is taken when rates update; the list reads names and icons from the manager as
     * rows are drawn.
     */
    @Override
    public void onDataUpdated() {
    }

    @Override
    public void onLocationChanged(String code) {
        // A new location code is only logged; markers update on the next redraw.
        Log.d("TTTT", "--code--=" + code);
    }

    private void updateIcons() {
        // Each call picks one of three drawables by OS type for the given view.
        CalculatorUtils.applyIconResource(
                getBaseContext(),
                searchMenu,
                R.drawable.ic_currency_search_itelos,
                R.drawable.ic_currency_search_hios,
                R.drawable.ic_currency_search_xos);
        CalculatorUtils.applyIconResource(
                getBaseContext(),
                locationMenu,
                R.drawable.ic_location_icon_itelos,
                R.drawable.ic_location_icon_hios,
                R.drawable.ic_location_icon_xos);
        // Defaults to the last variant, matching the fallback used in getView.
        int themeColorID = R.drawable.ic_location_icon_xos;
        int osType = CalculatorUtils.getOsType();
        if (osType == 0) {
            themeColorID = R.drawable.ic_location_icon_itelos;
        } else if (osType == 1) {
            themeColorID = R.drawable.ic_location_icon_hios;
        }
        // The closed-location icon uses the same theme choice as locationMenu, tinted with the
        // secondary fill color.
        locationCloseMenu.setImageResource(themeColorID);
        locationCloseMenu.setImageTintList(getColorStateList(R.color.os_fill_secondary_color));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager is a shared instance, so clearing the listener stops callbacks into this
        // activity after it is gone.
        mDataManager.setListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without setting a result; the super call's return value
        // is passed back unchanged.
        boolean result = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return result;
    }
}
