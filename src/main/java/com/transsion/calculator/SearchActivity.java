/*
 * Lets the user search currency codes from the action bar and hands the picked code back to the
 * caller through setResult under the extra "click_data". Each edit in the search field runs a
 * TextWatcher. It switches between the result list and the recent-search list, records the text in
 * history, and starts CurrencyFilter. The filter's publishResults replaces the shared names array,
 * which CurrencyAdapter draws and which item clicks index into. History is kept in listHistory and
 * drawn by HistoryAdapter. It is stored as a JSON array string in the "history" preferences,
 * loaded in onCreate, and saved when an item is picked and in onDestroy.
 */
package com.transsion.calculator;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

import device.DeviceUtils;

public class SearchActivity extends Activity
  implements View.OnClickListener
{
  public TextView clearHistoryText;
  /**
   * Last list published by CurrencyFilter; names is rebuilt from it as an array in the same step.
   */
  private List<String> filteredList = new ArrayList();
  private ListView historyListView;
  public SharedPreferences historyPrefs;
  /**
   * Replaced in onCreate by the manager's name-to-code map; CurrencyFilter looks up the trimmed
   * query here only when the substring search found nothing.
   */
  private HashMap<String, String> mapAbbreviation = new HashMap();
  public TextView emptyText;
  public ExchangeRateManager mgr;
  public ImageView emptyIcon;
  public View divider;
  private CurrencyAdapter adapter;
  /**
   * Recent queries, newest first, shared by the text watcher, HistoryAdapter, history clicks, the
   * clear action and the load/save pair.
   */
  private  List<String> listHistory = new ArrayList<>();
  private ListView listView;
  private AutoCompleteTextView searchView;
  private HistoryAdapter historyAdapter;
  private ImageView imageView;
  /**
   * Codes currently shown: starts as the full code array and is swapped for each filter result, so
   * a list position always indexes the array the user sees at click time.
   */
  private String[] names = CurrencyData.currencyCodes;

  /**
   * Returns true when the empty state should show, meaning nothing matches. A blank query gives
   * true. For "usd", "USD" is contained in some code, so it gives false. For "xyz", with no code
   * containing it and no key in either name map, it gives true.
   */
  private boolean isMatchList(String keyWord)
  {
    if(TextUtils.isEmpty(keyWord))return true;
    String keyWords = keyWord.trim();
    boolean result = true;
    if(TextUtils.isEmpty(keyWords))return result;
    String upperKeyWords = keyWords.trim().toUpperCase();
    String[] complete = CurrencyData.currencyCodes;
    for(int i=0;i<complete.length;i++){
        if(complete[i].contains(upperKeyWords)){
            result = false;
            break;
        }
    }

      // Both map lookups use the trimmed text in its typed case, unlike the uppercased code check,
      // so a name only counts if it equals a map key exactly.
      if(!TextUtils.isEmpty(ExchangeRateManager.getInstance().getNameToCodeMap().get(keyWords))){
          return false;
      }
      if(!TextUtils.isEmpty(ExchangeRateManager.getInstance().getLocalizedNames().get(keyWords))){
          return false;
      }
    return result ;
  }

  private void initActionBar()
  {
    // Only the custom search view stays visible in the bar.
    getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
        ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
    getActionBar().setDisplayHomeAsUpEnabled(true);

    getActionBar().setCustomView(R.layout.os_actionbar_title_search_layout);

    // The field and the delete icon exist only inside the custom view, so they can be looked up
    // only after setCustomView.
    searchView = getActionBar().getCustomView().findViewById(R.id.text_search);
    imageView = getActionBar().getCustomView().findViewById(R.id.img_delete_all);
    searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
    // The watcher uses views and adapters that onCreate assigns after initActionBar returns, so it
    // relies on no text change firing before they are set.
    searchView.addTextChangedListener(new TextWatcher()
    {
      public void afterTextChanged(Editable editable)
      {
      }

      public void beforeTextChanged(CharSequence text, int start, int count, int after)
      {
      }

      public void onTextChanged(CharSequence text, int start, int before, int count)
      {
        if ((count >= 0) && (text.toString().trim().length() > 0))
        {
          SearchActivity.this.imageView
                  .setVisibility(View.VISIBLE);
        }
        else
        {
          SearchActivity.this.imageView
                  .setVisibility(View.GONE);
        }

        // Non-blank text shows the result list and hides history; blank text shows history if
        // there is any, otherwise the empty state.
        String kw = text.toString().trim();

        if((kw.length()>0) && (!kw.equals(" "))){
          SearchActivity.this.listView.setVisibility(View.VISIBLE);

          if(isMatchList(kw)){
            emptyIcon.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
          }else{
            emptyIcon.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
          }

          SearchActivity.this.historyListView.setVisibility(View.GONE);
          SearchActivity.this.divider.setVisibility(View.GONE);
          SearchActivity.this.clearHistoryText.setVisibility(View.GONE);

          // History holds at most 5 distinct entries, newest first. A new entry goes to the front;
          // at 5 the oldest, at index 4, is dropped first.
          if (!SearchActivity.this.listHistory.contains(kw)){
            // Every keystroke that gives new text is recorded. Typing "eur" letter by letter
            // stores "e", "eu" and "eur", with "eur" at index 0. Text already in the list, such as
            // a tapped history entry, is left where it is.
            if(SearchActivity.this.listHistory.size() < 5){
              SearchActivity.this.listHistory.add(0,kw);
            }else{
              SearchActivity.this.listHistory.remove(4);
              SearchActivity.this.listHistory.add(0,kw);
            }
              SearchActivity.this.historyAdapter.notifyDataSetChanged();
            }
        }else{
          SearchActivity.this.listView.setVisibility(View.GONE);
          if(SearchActivity.this.listHistory.size() > 0){
            emptyIcon.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);

            SearchActivity.this.historyListView.setVisibility(View.VISIBLE);
            SearchActivity.this.divider.setVisibility(View.VISIBLE);
            SearchActivity.this.clearHistoryText.setVisibility(View.VISIBLE);

            SearchActivity.this.historyAdapter.notifyDataSetChanged();
          }else{
            emptyIcon.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
          }
        }

        // Filtering runs off the UI thread and its result arrives later in publishResults, so
        // names may still hold the previous result when this method returns.
        if(adapter != null){
          adapter.getFilter().filter(text);
        }
        // Keeps the cursor at the end after each change, including text set from a history tap.
        SearchActivity.this.searchView.setSelection(text.toString().length());
      }
    });
    this.imageView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // setText("") re-enters onTextChanged with blank text, which hides the results and shows
        // history or the empty state.
        SearchActivity.this.searchView.setText("");
        SearchActivity.this.imageView.setVisibility(View.GONE);
        if (SearchActivity.this.searchView.getText().toString().length() > 0)
        {
          SearchActivity.this.searchView.setText("");
          SearchActivity.this.listHistory.clear();
          if(SearchActivity.this.listHistory.size() <= 0){
            SearchActivity.this.clearHistoryText.setVisibility(View.GONE);
            SearchActivity.this.historyListView.setVisibility(View.GONE);
            SearchActivity.this.divider.setVisibility(View.GONE);

            SearchActivity.this.emptyIcon.setVisibility(View.VISIBLE);
            SearchActivity.this.emptyText.setVisibility(View.VISIBLE);
          }
          SearchActivity.this.historyAdapter.notifyDataSetChanged();
        }
      }
    });
  }

  /**
   * Parses the stored string (default "[]", so a first run yields nothing) and appends each entry
   * to the existing listHistory in stored order, returning that same list object. A parse error is
   * printed, and entries added before the error stay in the list.
   */
  public List<String> loadHistory()
  {
    try
    {
      JSONArray jsonArray = new JSONArray(this.historyPrefs
              .getString("historytext", "[]"));
      for (int i = 0; i < jsonArray.length(); i++)
      {
        String str = jsonArray.getString(i);
        this.listHistory.add(str);
      }
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
    return this.listHistory;
  }

  /**
   * Writes listHistory in its current order, newest first, as a JSON array string under
   * "historytext". commit blocks until the value is written.
   */
  public void saveHistory()
  {
    JSONArray jsonArray = new JSONArray();
    Iterator iterator = this.listHistory.iterator();
    while (iterator.hasNext())
    {
      String str = (String)iterator.next();
      jsonArray.put(str);
    }
    try
    {
      SharedPreferences.Editor editor = this.historyPrefs.edit();
      editor.putString("historytext", jsonArray.toString());
      editor.commit();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Clearing empties only the in-memory list; the stored copy changes at the next saveHistory, on
   * item pick or destroy.
   */
  public void onClick(View view)
  {
    if (view.getId() == R.id.clear_history_text)
    {
      this.listHistory.clear();
      this.clearHistoryText.setVisibility(View.GONE);
      this.historyListView.setVisibility(View.GONE);
      this.divider.setVisibility(View.GONE);

      this.emptyIcon.setVisibility(View.VISIBLE);
      this.emptyText.setVisibility(View.VISIBLE);

      this.historyAdapter.notifyDataSetChanged();
    }
  }

  public void onCreate(Bundle savedInstanceState)
  {
    // Runs before super.onCreate and setContentView, so any theme it sets is in place when the
    // layout inflates.
    DeviceUtils.applyTheme(this, R.style.Theme_Calculator_currency_hios, R.style.Theme_Calculator_currency_xos, R.style.Theme_Calculator_currency_itelos);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.search_layout);
    initActionBar();
    mgr = ExchangeRateManager.getInstance();
    // Today's manager reads its data on initialize, where the older one read it when first got.
    mgr.initialize(getApplicationContext());
    // If the manager reports no selected codes, or reading them throws, the screen closes before
    // any list or history is set up.
    try{
      List<String> listConv = mgr.getSelectedCodes();
      if(listConv.size() <= 0){
        finish();
        return;
      }
    }catch (Exception e){
      Log.d("TTTT","--exception init fail--");
      finish();
      return;
    }
    mapAbbreviation = mgr.getNameToCodeMap();
    // Mode 0 is MODE_PRIVATE.
    historyPrefs = SearchActivity.this.getSharedPreferences("history",
            0);
    // History is read before the views are set up because its size decides the starting visibility
    // below.
    listHistory = loadHistory();
    this.divider = findViewById(R.id.search_diver2);
    emptyIcon = findViewById(R.id.currency_empty_icon);
    int  osType =  CalculatorUtils.getOsType();
    int icon_res = R.drawable.ic_empty_icon_xos;
    // Icon choice by OS type: 0 gives itelos, 1 gives hios, any other value keeps xos.
    if(osType==0){
      icon_res = R.drawable.ic_empty_icon_itelos;
    }else if(osType ==1){
      icon_res = R.drawable.ic_empty_icon_hios;
    }
    emptyIcon.setImageResource(icon_res);
    emptyText = findViewById(R.id.currency_empty_text);
    clearHistoryText = findViewById(R.id.clear_history_text);
    adapter = new CurrencyAdapter(this, new ResultCallback()
    {
      public void onResult(List<String> result)
      {
        Log.e("TAG", "接口回调成功");
        Log.e("TAG", result.toString());
      }
    });
    this.historyAdapter = new HistoryAdapter(this);
    this.listView = findViewById(R.id.listView1);
    this.historyListView = findViewById(R.id.listView2);
    if (this.listHistory.size() > 0)
    {
      this.divider.setVisibility(View.VISIBLE);
      this.historyListView.setVisibility(View.VISIBLE);
      this.clearHistoryText.setVisibility(View.VISIBLE);
        emptyIcon.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);

    }
    else
    {
      this.historyListView.setVisibility(View.GONE);
      this.divider.setVisibility(View.GONE);
        this.clearHistoryText.setVisibility(View.GONE);

        this.emptyIcon.setVisibility(View.VISIBLE);
        this.emptyText.setVisibility(View.VISIBLE);
    }
    this.historyListView.setAdapter(this.historyAdapter);
    // Results stay hidden until text is typed; the watcher shows them.
    this.listView.setVisibility(View.GONE);
    this.listView.setAdapter(this.adapter);
    this.clearHistoryText.setOnClickListener(this);
    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        Intent intent = new Intent(SearchActivity.this,
                CurrencySearchActivity.class);
        // names is the current filtered array, so the position picks the code on screen. For
        // example, when "eur" has narrowed the list to one row, position 0 is that code.
        intent.putExtra("click_data", SearchActivity.this.names[position]);
        // History is saved before finish() so the search just made is kept.
        SearchActivity.this.setResult(RESULT_OK, intent);
        TrackerUtils.getInstance().trackSearch(SearchActivity.this.searchView.getText().toString(), SearchActivity.this.names[position]);
        SearchActivity.this.saveHistory();
        SearchActivity.this.finish();
      }
    });
    this.historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // setText fires onTextChanged, which hides history, shows results and filters by the
        // tapped entry.
        SearchActivity.this.searchView.setText(SearchActivity.this.listHistory.get(position));
      }
    });
    this.searchView.setFocusable(true);
    this.searchView.setFocusableInTouchMode(true);
    this.searchView.setCursorVisible(true);
    this.searchView.requestFocus();
    this.searchView.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
      {
        boolean handled = false;
        // Toggling with HIDE_NOT_ALWAYS closes the keyboard that the focused field opened.
        if (actionId == EditorInfo.IME_ACTION_SEARCH)
        {
          InputMethodManager inputMethodManager = (InputMethodManager)SearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
          inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
          SearchActivity.this.searchView.clearFocus();
          handled = true;
        }
        // Returns true only for the search action; any other action is left to the default
        // handling.
        return handled;
      }
    });
  }

  protected void onDestroy()
  {
    super.onDestroy();
    // Runs on every destroy, including back and the up arrow, so the history changes made in this
    // visit are stored.
    saveHistory();
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = super.onOptionsItemSelected(item);
    // The up arrow finishes. The return value is still the super result.
    if (item.getItemId() == android.R.id.home)
      finish();
    return handled;
  }

  /**
   * Draws the names array. getFilter is its only route to filtering, and the callback receives
   * each published result list.
   */
  private class CurrencyAdapter extends BaseAdapter implements Filterable
  {
    private SearchActivity.CurrencyFilter filter = null;
    private ResultCallback callback = null;
    public CurrencyAdapter(Context context,ResultCallback cb)
    {
        callback = cb;
    }

    public int getCount()
    {
      return SearchActivity.this.names.length;
    }

    /**
     * Created on first use, while names still holds the full code array. The cached filter keeps
     * that list, so every later query searches all codes, not the previous result.
     */
    public Filter getFilter()
    {
      if (this.filter == null)
        this.filter = new SearchActivity.CurrencyFilter(Arrays.asList(SearchActivity.this.names));
      return this.filter;
    }

    public Object getItem(int position)
    {
      return SearchActivity.this.names[position];
    }

    public long getItemId(int position)
    {
      return 0L;
    }

    /**
     * Each row shows the code as its main text. It adds the manager's name string and flag when
     * their resource ids are positive, and a check icon when the code is among the selected codes.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
      CurrencyViewHolder holder = null;
      String str = SearchActivity.this.names[position];
      if (convertView == null)
      {
        holder = new CurrencyViewHolder();
        convertView = getLayoutInflater().inflate(R.layout.search_item_layout, null);
        holder.checkIcon = convertView.findViewById(R.id.ic_select);
        holder.flagIcon = convertView.findViewById(R.id.country_icon);
        holder.nameText = convertView.findViewById(R.id.textView1);
        holder.codeText = convertView.findViewById(R.id.codename);
        convertView.setTag(holder);
      }
      else
      {
        holder = (CurrencyViewHolder)convertView.getTag();
      }
      holder.nameText.setText(str);

      int countryResId = mgr.getCodeNameResId(str);
      int countryIconId = mgr.getCodeIconResId(str);

      if(holder.codeText != null && countryResId > 0)
        holder.codeText.setText(countryResId);

      if(holder.flagIcon != null && countryIconId > 0)
        holder.flagIcon.setImageResource(countryIconId);

        // The manager's selected list is queried again for every row that is bound.
        if(mgr.getSelectedCodes().contains(str)){
            holder.checkIcon.setVisibility(View.VISIBLE);
        }else{
            holder.checkIcon.setVisibility(View.GONE);
        }

      return convertView;
    }

    // Single-character entries cannot be selected.
    @Override
    public boolean isEnabled(int position) {
        if (names[position].length() == 1) {
            return false;
        }
        return super.isEnabled(position);
    }

    public class CurrencyViewHolder
    {
      TextView codeText;
      TextView nameText;
      ImageView checkIcon;
      ImageView flagIcon;
      public CurrencyViewHolder()
      {
      }
    }
  }

  /**
   * Works on a fixed item list given at construction and publishes into the activity's names,
   * filteredList and empty-state views.
   */
  class CurrencyFilter extends Filter
  {
    private List<String> items = new ArrayList();

    public CurrencyFilter(List<String> list)
    {
      this.items = list;
    }

    /**
     * An empty constraint returns every item. Otherwise each trimmed item is compared
     * case-insensitively against the trimmed query, so "us" keeps every code containing "US". Only
     * when that finds nothing is the trimmed query looked up as a whole name, first in
     * mapAbbreviation, then in the manager's localized map. A code is added only if the earlier
     * step found none.
     */
    protected Filter.FilterResults performFiltering(CharSequence constraint)
    {
      Filter.FilterResults results = new Filter.FilterResults();
      if (TextUtils.isEmpty(constraint))
      {
        results.values = this.items;
        results.count = this.items.size();
      }
      else
      {
        ArrayList matches = new ArrayList();
        Iterator iterator = this.items.iterator();
        while (iterator.hasNext())
        {
          CharSequence item = (CharSequence)iterator.next();
          if (item.toString().trim().toLowerCase().contains(constraint.toString().trim().toLowerCase()))
            matches.add(item.toString());
        }
        // results.values already points at matches, so a code added by the fallback below still
        // reaches publishResults through values; count keeps the size taken here.
        results.values = matches;
        results.count = matches.size();

        try
        {
          if (matches.size() <= 0)
          {
            String abbreviation = mapAbbreviation.get(constraint.toString().trim());
            Log.d("TTTT", "--code--=" + abbreviation);;
            if (abbreviation != null && !abbreviation.equals(""))
            {
              matches.add(abbreviation);
            }
          }
          if(matches.size()<=0){
            // Reached only when neither the substring search nor mapAbbreviation gave a code.
            String name = mgr.localizedNameToCode.get(constraint.toString().trim());
            if (name != null && !name.equals(""))
            {
              matches.add(name);
            }
          }
        }catch (Exception e){
          Log.d("TTTT","--e--="+e);
        }
      }
      return results;
    }

    /**
     * Runs on the UI thread. It replaces names with the result array and passes the list to the
     * callback. It shows the empty state only when there are no rows and the field holds text,
     * then redraws the list.
     */
    protected void publishResults(CharSequence constraint, Filter.FilterResults results)
    {
      SearchActivity.this.filteredList = (List)results.values;
      SearchActivity.this.names = ((String[])SearchActivity.this.filteredList.toArray(new String[SearchActivity.this.filteredList.size()]));
      if(SearchActivity.this.adapter.callback != null){
          SearchActivity.this.adapter.callback.onResult(filteredList);
      }
      if ((SearchActivity.this.names.length <= 0) && (SearchActivity.this.searchView != null) && (!SearchActivity.this.searchView.getText().equals(" ")) && (SearchActivity.this.searchView.getText().length() > 0))
      {
          SearchActivity.this.emptyIcon.setVisibility(View.VISIBLE);
          SearchActivity.this.emptyText.setVisibility(View.VISIBLE);
      }
      else
      {
          SearchActivity.this.emptyIcon.setVisibility(View.GONE);
          SearchActivity.this.emptyText.setVisibility(View.GONE);

      }
      SearchActivity.this.adapter.notifyDataSetChanged();
    }
  }

  /**
   * Reads listHistory directly with no copy, so whoever changes that list must call
   * notifyDataSetChanged afterwards.
   */
  private class HistoryAdapter extends BaseAdapter
  {
    public HistoryAdapter(Context context)
    {
    }

    public int getCount()
    {
      return SearchActivity.this.listHistory.size();
    }

    public Object getItem(int position)
    {
      return SearchActivity.this.listHistory.get(position);
    }

    public long getItemId(int position)
    {
      return 0L;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
		String kw = SearchActivity.this.listHistory.get(position);

		HistoryViewHolder holder = null;
		
		if (convertView == null)
		{
			holder = new HistoryViewHolder();
			convertView = getLayoutInflater().inflate(R.layout.search_item_history_layout, null);
			ImageView iconView = convertView.findViewById(R.id.history_icon);
			ImageView deleteView = convertView.findViewById(R.id.history_delete);
			TextView textView = convertView.findViewById(R.id.history_text);
			holder.deleteButton = deleteView;
			holder.text = textView;
			convertView.setTag(holder);
		}
		else
		{
			holder = (HistoryViewHolder)convertView.getTag();
		}
      // The listener is set again on every bind because rows are recycled; the captured position
      // belongs to this bind.
      final int itemPosition = position;
      holder.deleteButton
        .setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          // Removing the last entry hides the whole history section and shows the empty state.
          SearchActivity.this.listHistory.remove(itemPosition);
          if(SearchActivity.this.listHistory.size() <= 0){
            SearchActivity.this.clearHistoryText.setVisibility(View.GONE);
            SearchActivity.this.historyListView.setVisibility(View.GONE);
            SearchActivity.this.divider.setVisibility(View.GONE);

            SearchActivity.this.emptyIcon.setVisibility(View.VISIBLE);
            SearchActivity.this.emptyText.setVisibility(View.VISIBLE);
          }
          SearchActivity.this.historyAdapter.notifyDataSetChanged();
        }
      });
      holder.text.setText(kw);
      return convertView;
    }

    public class HistoryViewHolder
    {
      ImageView deleteButton;
      TextView text;
    }
  }
}
