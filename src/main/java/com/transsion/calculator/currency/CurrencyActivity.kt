/*
 * Pairs three row bindings with the view model's three entries, by index, and sends each number
 * pad key into the amount of the focused row. The focused and replaceAmount fields are shared by
 * focus, type and onSaveInstanceState: focus resets both, and type clears replaceAmount after the
 * first key. Rates are refreshed when the activity is created, when the network state changes, and
 * from the toolbar's refresh item. A currency picked in the search activity comes back through
 * onActivityResult and is set on the row whose index travelled with the request.
 */
package com.transsion.calculator.currency

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import app.binding.CurrencyFragmentBinding
import app.binding.FoldActivityBinding
import com.transsion.calculator.BaseActivity
import com.transsion.calculator.ExchangeRateManager
import com.transsion.calculator.R
import com.transsion.calculator.converter.NumberPadView
import com.transsion.calculator.currency.search.CurrencySearchActivity
import com.transsion.calculator.utils.KeyBoardInputProcess
import com.transsion.calculator.utils.stripStars

/**
 * The currency converter: three rows, each a currency and an amount. The amount typed on the number pad
 * goes into the focused row, and the other two show it converted. A row's currency is picked in the
 * search sheet; rates come from the rate server, and the last ones are kept for when it cannot be reached.
 */
class CurrencyActivity : BaseActivity() {
    private lateinit var binding: FoldActivityBinding
    /**
     * Index i always goes with viewModel.entries[i]. The list is assigned in onCreate, so focus
     * and type must not run before it.
     */
    private lateinit var rows: List<CurrencyFragmentBinding>
    private val viewModel: CurrencyViewModel by viewModels()
    private val preferences by lazy { PreferenceManager.getDefaultSharedPreferences(this) }
    /**
     * Non-null only between onResume and onPause.
     */
    private var connectivityReceiver: NetworkChangeReceiver? = null
    /**
     * Row index from 0 to 2, saved under KEY_FOCUS.
     */
    private var focused = 0
    /** The first key after a row is picked replaces its amount. */
    private var replaceAmount = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // The view model reads the manager as it is created.
        ExchangeRateManager.getInstance().initialize(applicationContext)
        super.onCreate(savedInstanceState)
        binding = FoldActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.setViewModel(viewModel)
        // Without a lifecycle owner, LiveData changes would not reach the bound views.
        binding.lifecycleOwner = this
        rows = listOf(binding.firstCountryItem, binding.secondCountryItem, binding.thirdCountryItem)
        // Tapping either currency text of a row focuses that row.
        rows.forEachIndexed { index, row ->
            row.setActivity(this)
            row.setCurrencyEntry(viewModel.entries[index])
            row.setViewModel(viewModel.entries[index].currencyInfo)
            row.currencyTextSet.setOnClickListener { focus(index) }
            row.currencyText.setOnClickListener { focus(index) }
        }
        // The toolbar binding may be null, in which case there is no back button, title or refresh
        // item.
        binding.toolbarBinding?.apply {
            backButton.setOnClickListener { finish() }
            titleText.setText(R.string.currency_title)
            moreMenu.menu.add(R.string.refresh).apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                setOnMenuItemClickListener {
                    // The refresh item calls refreshExchangeData directly with true, while
                    // creation and network changes go through refreshExchangeDataIfAllowed with
                    // false.
                    viewModel.refreshExchangeData(this@CurrencyActivity, true)
                    true
                }
            }
        }
        binding.currencyPadNumeric.valueChangedListener = object : NumberPadView.ValueChangedListener {
            override fun onValueChanged(value: String) {
                type(value)
            }
        }
        // Currencies are initialized only on a fresh start; after a recreation with saved state,
        // the entries the view model holds are shown unchanged.
        if (savedInstanceState == null) {
            viewModel.initCurrencyInfo(this)
        }
        // focus also resets replaceAmount and converts once, so the restored row shows its
        // conversions right away.
        focus(savedInstanceState?.getInt(KEY_FOCUS) ?: 0)
        // Only statuses 2 and 3 show a toast; other values are ignored.
        viewModel.requestStatus.observe(this) { status ->
            when (status) {
                2 -> Toast.makeText(this, R.string.currency_update_ok, Toast.LENGTH_SHORT).show()
                3 -> Toast.makeText(this, R.string.currency_update_fail, Toast.LENGTH_SHORT).show()
            }
        }
        viewModel.locationChecked.observe(this) { changed ->
            if (changed) {
                viewModel.locationChanged(this)
            }
        }
        // The view model itself is the preference listener; it is unregistered in onDestroy.
        preferences.registerOnSharedPreferenceChangeListener(viewModel)
        viewModel.mayUpdateLocation()
        viewModel.refreshExchangeDataIfAllowed(this, false)
    }

    override fun onResume() {
        super.onResume()
        // A new receiver is registered on each resume and removed on each pause, so it listens
        // only while the activity is in front.
        connectivityReceiver = NetworkChangeReceiver().also {
            registerReceiver(it, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
        }
    }

    override fun onPause() {
        super.onPause()
        connectivityReceiver?.let { unregisterReceiver(it) }
        connectivityReceiver = null
    }

    override fun onNetworkStateChanged(networkState: Int) {
        super.onNetworkStateChanged(networkState)
        viewModel.refreshExchangeDataIfAllowed(this, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_FOCUS, focused)
    }

    override fun onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(viewModel)
        super.onDestroy()
    }

    /** Types into this row from now on: it shows the editable amount, the others their conversions. */
    private fun focus(index: Int) {
        focused = index
        replaceAmount = true
        rows.forEachIndexed { i, row ->
            viewModel.entries[i].focus.value = i == index
            row.countryNumLayout.visibility = if (i == index) View.VISIBLE else View.GONE
            row.currencyTextSet.visibility = if (i == index) View.GONE else View.VISIBLE
        }
        rows[index].numberInput.apply {
            // The cursor goes to the end, so keys typed next are appended unless the user moves
            // the selection.
            requestFocus()
            setSelection(length())
        }
        convert()
    }

    /** Sets the focused amount again, so that the other rows convert it anew. */
    private fun convert() {
        val entry = viewModel.entries[focused]
        // Setting a LiveData value notifies its observers even when it is equal to the current
        // one.
        entry.currencyNum.value = entry.currencyNum.value
    }

    private fun type(key: String) {
        val input = rows[focused].numberInput
        val text = input.text.toString()
        // appendInput gets the current text, the selection range and replaceAmount, so the first
        // key after a focus change replaces the amount.
        viewModel.entries[focused].currencyNum.value = KeyBoardInputProcess.appendInput(
            text, input.selectionStart, input.selectionEnd, key, true, replaceAmount)
        replaceAmount = false
        // Bindings are applied at once, so the next key reads the updated text and selection
        // instead of stale ones.
        binding.executePendingBindings()
    }

    fun openCurrencySearch(view: View, index: Int) {
        // The row index travels as "icon_num" and comes back in the result read by
        // onActivityResult.
        startActivityForResult(Intent(this, CurrencySearchActivity::class.java).putExtra("icon_num", index), REQUEST_SEARCH)
    }

    @Deprecated("The search sheet answers through the activity result.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without "click_data" returns here, before the request and result codes are
        // checked.
        val picked = data?.getStringExtra("click_data") ?: return
        if (requestCode != REQUEST_SEARCH || resultCode != Activity.RESULT_OK) {
            return
        }
        // A missing index falls back to the first row.
        val index = data.getIntExtra("icon_num", 0)
        // The picked text passes through stripStars before it is used as the code.
        val code = picked.stripStars()
        viewModel.entries[index].currencyInfo.code.value = code
        viewModel.setRateData(index, code)
        // Runs after setRateData, so the other rows convert with the new row's rate.
        convert()
    }

    companion object {
        private const val REQUEST_SEARCH = 1
        private const val KEY_FOCUS = "focused_row"
    }
}
