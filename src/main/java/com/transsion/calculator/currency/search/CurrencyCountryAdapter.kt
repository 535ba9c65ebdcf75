/*
 * Shows a filterable RecyclerView list of currency entries. Entries of one or two characters
 * render as index headers and longer ones as currency rows. setCurrencyList fills a master list
 * and a displayed copy. setSearchText runs CurrencyFilter, which matches the query against codes
 * and the ExchangeRateManager name maps on the filter's worker thread, then replaces the displayed
 * list on the main thread. Row binding reads names, icons and the local-code flag from
 * ExchangeRateManager, and a row tap passes its entry to the registered listener and to
 * TrackerUtils.
 */
package com.transsion.calculator.currency.search

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import app.binding.CurrencyItemBinding
import app.binding.IndexItemBinding
import com.transsion.calculator.CalculatorUtils
import com.transsion.calculator.ExchangeRateManager
import com.transsion.calculator.R
import com.transsion.calculator.TrackerUtils
import com.transsion.calculator.utils.stripStars
import java.util.Locale

class CurrencyCountryAdapter(private val context: Context) : RecyclerView.Adapter<CurrencyCountryAdapter.ViewHolder>(), Filterable {

    /**
     * Master list of entries. Every filter made by getFilter holds this same list object, so
     * setCurrencyList changes what later filtering searches.
     */
    private val allCurrencyCodes: MutableList<String> = mutableListOf()
    /**
     * Rows the RecyclerView shows; adapter positions index into this list. It is rebuilt by
     * setCurrencyList and by publishResults.
     */
    private var displayedCurrencyCodes: MutableList<String> = mutableListOf()
    private var sortIndex: Int = 0

    /**
     * Picks the location marker drawable by OS type: 0 and 1 each have their own icon, and any
     * other value gets the third.
     */
    private fun getLocationCodeIconRes(): Int {
        return when (CalculatorUtils.getOsType()) {
            0 -> R.drawable.ic_location_code_icon_itelos
            1 -> R.drawable.ic_location_code_icon_hios
            else -> R.drawable.ic_location_code_icon_xos
        }
    }

    private var itemClickListener: OnItemClickListener? = null
    private var searchText: String? = null

    companion object {
        private const val TAG = "CurrencyCountryAdapter"
        private const val VIEW_TYPE_INDEX = 0
        private const val VIEW_TYPE_ITEM = 1
    }

    /**
     * The text is kept so click tracking and the publish log report the query behind the current
     * rows; filter() returns at once and its results arrive later on the main thread.
     */
    fun setSearchText(search: String) {
        this.searchText = search
        filter.filter(search)
    }

    /**
     * Length decides the row type: a header such as "A" (or any two-character entry) is an index
     * row, while a code such as "USD" is a currency row.
     */
    override fun getItemViewType(position: Int): Int =
        if (displayedCurrencyCodes[position].length == 1 || displayedCurrencyCodes[position].length == 2) VIEW_TYPE_INDEX else VIEW_TYPE_ITEM

    override fun getItemCount(): Int = displayedCurrencyCodes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == VIEW_TYPE_INDEX) {
            ViewHolder(IndexItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        } else {
            ViewHolder(CurrencyItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.d(TAG, "onBindViewHolder, position = $position, ${displayedCurrencyCodes.size}")
        // Binding does nothing for an empty list or a position outside it.
        if (displayedCurrencyCodes.isEmpty()) {
            return
        }
        if (position >= 0 && position < displayedCurrencyCodes.size) {
            val currencyCode = displayedCurrencyCodes[position].stripStars()
            val binding = holder.binding
            if (binding is IndexItemBinding) {
                // A header that is empty after stripStars shows the common-use label instead of
                // its own text.
                val displayText = if (currencyCode.isEmpty()) {
                    holder.itemView.context.getText(R.string.currency_common_use)
                } else {
                    currencyCode
                }
                binding.textView.text = displayText
            } else if (binding is CurrencyItemBinding) {
                binding.textView.text = currencyCode
                binding.currencyLocation.setImageResource(getLocationCodeIconRes())
                // The location marker is visible only for the code that ExchangeRateManager
                // reports as local.
                binding.currencyLocation.visibility = if (ExchangeRateManager.getInstance().isLocalCode(currencyCode)) View.VISIBLE else View.GONE

                val codeNameResId = ExchangeRateManager.getInstance().getCodeNameResId(currencyCode)
                val codeIconResId = ExchangeRateManager.getInstance().getCodeIconResId(currencyCode)
                // Name and flag are set only for positive resource ids; a zero or negative id
                // leaves those views untouched.
                if (codeNameResId > 0) {
                    binding.codename.setText(codeNameResId)
                }
                if (codeIconResId > 0) {
                    binding.countryIcon.setImageResource(codeIconResId)
                }

                // The lambda captures the bind-time position, so it re-checks the bounds at tap
                // time in case the list was refiltered since binding. The listener and tracker
                // receive the entry as stored, not its stripStars form.
                binding.containerLayout0.setOnClickListener { _ ->
                    Log.d(TAG, "onBindViewHolder, setOnClickListener, size = ${displayedCurrencyCodes.size}")
                    if (displayedCurrencyCodes.isEmpty()) {
                        return@setOnClickListener
                    }
                    if (position >= 0 && position < displayedCurrencyCodes.size) {
                        itemClickListener?.onItemClick(displayedCurrencyCodes[position])

                        TrackerUtils.getInstance().trackSearch(searchText, displayedCurrencyCodes[position])
                    }
                }
            }
        }
    }

    /**
     * Replaces both lists with copies of the input, which drops any filter result until the next
     * filter run.
     */
    fun setCurrencyList(list: List<String>) {
        allCurrencyCodes.clear()
        allCurrencyCodes.addAll(list)
        displayedCurrencyCodes.clear()
        displayedCurrencyCodes.addAll(allCurrencyCodes)
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        itemClickListener = listener
    }

    fun setSortIndex(index: Int) {
        sortIndex = index
    }

    /**
     * A new filter is made on each call, and every one searches allCurrencyCodes.
     */
    override fun getFilter(): Filter {
        return CurrencyFilter(allCurrencyCodes)
    }

    inner class ViewHolder(val binding: ViewBinding) : RecyclerView.ViewHolder(binding.root)

    inner class CurrencyFilter(private val originalList: List<String>) : Filter() {

        /**
         * Runs on the Filter worker thread. Both branches return a LinkedHashSet, which drops
         * duplicates and keeps first-insertion order: code matches, then currency-name matches,
         * then country matches.
         */
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // Characters up to and including space are trimmed from both ends, so an all-blank
            // query counts as empty and returns every entry.
            val query = constraint.toString().trim { it <= ' ' }
            val results = FilterResults()
            if (TextUtils.isEmpty(query)) {
                // 空搜索，返回原始数据
                val unique = mutableSetOf<String>()
                originalList.forEach { unique.add(it) }
                results.values = unique
                results.count = unique.size
            } else {
                // 支持货币码、国家名称模糊匹配
                val set = mutableSetOf<String>()
                // Query and candidates are both lowercased with the default locale, so matching
                // ignores case; e.g. "us" hits "USD" in the code pass.
                val searchLower = query.lowercase(Locale.getDefault())
                // 匹配货币码
                addCodeMatches(searchLower, set)
                // 匹配货币名称
                addCodeNameMatches(searchLower, set)
                // 匹配国家名称
                addCountryMatches(searchLower, set)
                results.values = set
                results.count = set.size
            }
            return results
        }

        /**
         * Runs on the main thread. A null result, or values that are not a collection, leaves the
         * displayed list empty.
         */
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            displayedCurrencyCodes.clear()
            @Suppress("UNCHECKED_CAST")
            val set = results?.values as? Collection<String>
            if (set != null) {
                displayedCurrencyCodes.addAll(set)
            }
            Log.d(TAG, "publishResults : ${displayedCurrencyCodes.size}  $searchText")
            notifyDataSetChanged()
        }

        private fun addCodeMatches(query: String, set: MutableSet<String>) {
            for (code in originalList) {
                // Only three-character entries count as codes here, so index headers in the master
                // list never match.
                if (code.length == 3 && containsTerm(query, code)) {
                    set.add(code)
                }
            }
        }

        private fun addCodeNameMatches(query: String, set: MutableSet<String>) {
            val localizedNames = ExchangeRateManager.getInstance().localizedNames
            for (entry in localizedNames) {
                // Matches on the name key but adds the mapped value, so a code can appear even
                // when it is absent from originalList.
                if (containsTerm(query, entry.key)) {
                    set.add(entry.value)
                }
            }
        }

        private fun addCountryMatches(query: String, set: MutableSet<String>) {
            val countryNameToCode = ExchangeRateManager.getInstance().nameToCodeMap
            for (entry in countryNameToCode) {
                if (containsTerm(query, entry.key)) {
                    set.add(entry.value)
                }
            }
        }

        /**
         * Substring test on the trimmed, lowercased candidate; the query must already be trimmed
         * and lowercased by the caller.
         */
        private fun containsTerm(query: String, candidateName: String): Boolean {
            return candidateName.trim { it <= ' ' }.lowercase(Locale.getDefault()).contains(query)
        }

    }

    /**
     * Declared as a fun interface, so a Kotlin lambda can be passed to setOnItemClickListener.
     */
    fun interface OnItemClickListener {
        fun onItemClick(currencyCode: String)
    }
}
