/*
 * Shows one unit-conversion category as a list of editable unit rows, lets the user swap a row's
 * unit through a drop-down list, and keeps which units are shown. onCreateView derives the
 * category index and preference key from the arguments. onActivityCreated reads the saved unit
 * ids, builds the UnitConverterAdapter and the popup, and wires the row and focus callbacks.
 * Number-pad input reaches the adapter through the listener installed in onResume. The value,
 * focused row and source unit pass through the instance-state bundle, and onDestroy writes the
 * shown unit ids back under the same key.
 */
package com.transsion.calculator.converter

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.transsion.calculator.CalculatorUtils
import com.transsion.calculator.DimensionUtils
import com.transsion.calculator.R
import com.transsion.calculator.ScreenUtils
import com.transsion.calculator.TrackerUtils
import com.transsion.calculator.utils.PreferenceUtils
import app.binding.CategoryFragmentLayoutBinding
import org.json.JSONArray
import ui.RecyclerViewUtils

class CategoryFragment : Fragment() {

    private lateinit var categoryAdapter: UnitConverterAdapter
    private lateinit var collections: Array<CategoryNames>
    private val sp by lazy {
        PreferenceUtils.getPreferences("unit_converter")
    }
    /**
     * Id of the focused row's unit, passed to the adapter's setValue as the source unit.
     */
    private var unitIndex = 0
    /**
     * Row position of the focused row; the popup callback compares against it to decide whether
     * the source unit changes.
     */
    private var selectedPosition = 0
    private var collectionName = ""
    private lateinit var unitCollection: CategoryNames
    private var categoryIndex = 0
    private var prefsKey = "unit_category"
    private var zeroValue = "0"
    private var defaultValue = "1"
    private var currentValueKey = "currentvalue"
    private var focusKey = "currentFocus"
    private var unitIndexKey = "currentUnitIndex"
    private lateinit var binding: CategoryFragmentLayoutBinding
    private var screenWidth = 0
    /**
     * Value handed to the adapter constructor and refreshed from the adapter before state is
     * saved.
     */
    private var currentValue = defaultValue
    private lateinit var popupWindow: PopupWindow
    private var popupOffset = 30
    private lateinit var popupRecyclerviewAdapter: UnitPopupAdapter
    /**
     * Dp amounts subtracted from the popup's vertical offset in thunderback windows.
     */
    private var landscapeSize = 60
    private var portraitSize = 39
    private var itemSize = 30
    /**
     * Number of rows shown, and number of ids read from and written to preferences.
     */
    private var visibleCount = 3
    private lateinit var recyclerView: RecyclerView
    /**
     * Set by onViewStateRestored and consumed once by focusCurrentItem.
     */
    private var pendingRestore = false

    /**
     * Rows shown by the adapter; the popup callback replaces entries in place so the adapter
     * rebinds the changed row.
     */
    private val units: ArrayList<ConverterUnit> = ArrayList()
    private lateinit var mContext: Context
    private lateinit var mActivity: Activity
    /**
     * Names of every unit in the category, in collection order, shown by the popup list.
     */
    private val unitNames: ArrayList<String> = ArrayList()

    private fun clearSelection() {
        categoryAdapter.clearViewCaches()
    }

    /**
     * True only from the third row on (position >= 2), in a wide thunderback window on a
     * non-foldable device; updatePopupHeight then caps the list at 5 or 6 items.
     */
    private fun shouldUseWideLayout(position: Int): Boolean {
        return position >= 2 && CalculatorUtils.isThunderbackWindow(context) && isWideScreen()
            && !CalculatorUtils.supportsFoldableScreen
    }

    private fun isThunderSplitWindow(): Boolean {
        return CalculatorUtils.isThunderbackWindow(context) && !isWideScreen()
    }

    /**
     * True from the third row on in landscape on foldable devices; updatePopupHeight then caps the
     * list at 6 items.
     */
    private fun isLandscapeMultiColumn(position: Int): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
            CalculatorUtils.supportsFoldableScreen &&
            position >= 2
    }

    /**
     * Measures the activity's default display rather than the fragment's resources.
     */
    private fun isWideScreen(): Boolean {
        val outMetrics = DisplayMetrics()
        mActivity.windowManager.defaultDisplay.getMetrics(outMetrics)
        return CalculatorUtils.isWideAspectRatio(outMetrics.widthPixels, outMetrics.heightPixels)
    }

    /**
     * Returns a resource id, not a number; callers resolve it with resources.getInteger.
     */
    private fun getMultiColumnCount(): Int {
        return if (CalculatorUtils.isVersion1501OrAbove()) {
            R.integer.general_dplit_multi_recompact_1501
        } else {
            R.integer.general_dplit_multi_recompact
        }
    }

    /**
     * Needs mContext, unitCollection and unitNames to be set, so it is called from
     * onActivityCreated after they are filled.
     */
    private fun initPopup() {
        val popupView: View = LayoutInflater.from(context)
            .inflate(R.layout.popup_recyclerview, null)
        recyclerView = popupView.findViewById(R.id.rv_pw)
        popupRecyclerviewAdapter = UnitPopupAdapter(mContext, unitNames)
        popupRecyclerviewAdapter
            .popupItemCallBack = LayoutChangeListener { index, unitId ->
                val unitNameId = unitId % unitCollection.getUnits().size
                val unitName = unitCollection.getUnits()[unitId % unitCollection.getUnits().size]
                units[index] = unitName.copy()
                categoryAdapter.notifyItemChanged(index, index.toString())
                // When the changed row is the focused one, the source unit changes too and
                // setValue gets the value the adapter already holds.
                if (selectedPosition == index) {
                    unitIndex = unitNameId
                    categoryAdapter.setValue(unitIndex, categoryAdapter.currentValue)
                }
                popupWindow.dismiss()
            }
        recyclerView.adapter = popupRecyclerviewAdapter
        RecyclerViewUtils.setup(recyclerView, 0)
        popupWindow = PopupWindow(mContext, null, 0, R.style.CategoryPopupWindowStyle)
        popupWindow.contentView = popupView
        popupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // A focusable popup takes key input, including back, while shown.
        popupWindow.isFocusable = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Throws if the fragment was created without arguments.
        categoryIndex = requireArguments().getInt("category")
        // Each category gets its own key, e.g. category 2 reads "unit_category2", however often the
        // view is made again.
        prefsKey = "unit_category$categoryIndex"
        binding = CategoryFragmentLayoutBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d(TAG, "onActivityCreated: ")
        // The category index selects the collection; its first name becomes collectionName.
        collections = CategoryNames.getCollections(mContext)
        collectionName = collections[categoryIndex].getNames()[0]
        unitCollection = collections[categoryIndex]
        unitNames.clear()
        screenWidth = resources.displayMetrics.widthPixels
        // Defaults to ids 0, 1, 2, so the first three units show when nothing is saved.
        val displayedUnitIds = IntArray(visibleCount)
        for (i in 0 until visibleCount) {
            displayedUnitIds[i] = i
        }
        // The preference holds an array such as "[4,0,1]". The default "[]" makes getInt(0) throw,
        // which is caught and keeps all defaults; a saved "[4,0]" sets the first two ids and
        // leaves the third at 2.
        try {
            val savedIds = sp.getString(prefsKey, "[]")
            val jsonArray = JSONArray(savedIds)
            for (i in 0 until visibleCount) {
                displayedUnitIds[i] = jsonArray.getInt(i)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        // Rows are added only in the first visibleCount iterations, so a category with fewer units
        // shows fewer rows, while every name goes into unitNames.
        for (i in 0 until unitCollection.getUnits().size) {
            if (i < visibleCount) {
                units.add(unitCollection.getUnits()[displayedUnitIds[i]].copy())
            }
            unitNames.add(unitCollection.getUnits()[i].name)
        }
        // units is never cleared here, so if this runs again on the same instance the new rows are
        // appended; trimming the front keeps only the last three, e.g. 6 entries lose the first 3.
        if (units.size > visibleCount) {
            units.subList(0, units.size - visibleCount).clear()
        }
        // The first row's unit becomes the source unit, reset to 0 if its id is beyond the
        // collection.
        unitIndex = units[0].id
        initPopup()
        if (unitIndex >= unitCollection.getUnits().size) {
            unitIndex = 0
        }
        categoryAdapter =
            UnitConverterAdapter(
                units, mContext, categoryIndex, currentValue, unitIndex
            )
        binding.rvList.layoutManager = LinearLayoutManager(mContext)
        binding.rvList.adapter = categoryAdapter
        // Tapping a row's unit label toggles the popup: a second tap while it shows only dismisses
        // it.
        categoryAdapter.itemCallBack = setItemCallback@{ singleUnit, textCalculatorView, position ->
            if (popupWindow.isShowing) {
                popupWindow.dismiss()
                return@setItemCallback
            }
            popupRecyclerviewAdapter.setCurrentUnit(singleUnit, position)
            // Height of the rows below the tapped one, e.g. 3 children and position 0 give 2 row
            // heights; it lifts the drop-down from under the list up to the row.
            val itemViewHeight =
                binding.rvList[0].height * (binding.rvList.childCount - 1 - position)
            DimensionUtils.dpToPx(context, itemSize)
            recyclerView.scrollToPosition(singleUnit.id)
            // Short thunderback windows lift by landscapeSize dp, thunderback windows on OS 14 or
            // above by portraitSize dp, and others not at all.
            val shortThunderWindow = (resources.configuration.screenHeightDp < resources.getInteger(R.integer.general_dplit_multi_recompact)
                    && CalculatorUtils.isThunderbackWindow(context))
            val adjustHeight: Int = if (shortThunderWindow) {
                DimensionUtils.dpToPx(context, landscapeSize)
            } else {
                if (CalculatorUtils.isOsVersion14OrAbove() && CalculatorUtils.isThunderbackWindow(context)) {
                    DimensionUtils.dpToPx(context, portraitSize)
                } else {
                    0
                }
            }
            // Measures only while the width is still WRAP_CONTENT; the width is set right after,
            // so later shows reuse the first measurement.
            if (popupWindow.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                popupWindow.contentView.measure(
                    View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED
                )
            }
            var measuredWidth = popupWindow.contentView.measuredWidth
            val popWidth = measuredWidth
            popupWindow.width = measuredWidth
            updatePopupHeight(recyclerView, unitNames.size, position)
            // Reused as the usable width: screen width minus both start margins.
            measuredWidth =
                (screenWidth) - mContext.resources.getDimensionPixelSize(R.dimen.unit_startmargin_pority) * 2
            // Shift the popup back so it stays within the horizontal margins
            val offset: Int
            // LTR example: usable width 1000, popup 400, label right edge 700; 1100 > 1000, so the
            // offset is 700 - 100 = 600 and the popup ends at 1000. In RTL the offset starts at
            // minus the label width and moves right by any overflow.
            if (ScreenUtils.isRtl(mContext)) {
                offset = if (popWidth + textCalculatorView.width > measuredWidth) {
                    -textCalculatorView.width + (popWidth + textCalculatorView.width - measuredWidth)
                } else {
                    -textCalculatorView.width
                }
            } else if (textCalculatorView.right + popWidth > measuredWidth) {
                offset = textCalculatorView.right - (textCalculatorView.right + popWidth - measuredWidth)
            } else {
                offset = textCalculatorView.right
            }
            if (binding.rvList != null) {
                // A failed show is only logged; the popup stays hidden.
                try {
                    popupWindow.showAsDropDown(
                        binding.rvList,
                        offset,
                        -itemViewHeight - textCalculatorView.top - adjustHeight
                    )
                } catch (e: Exception) {
                    Log.d(TAG, "showAsDropDown error: " + e.message)
                }
            }
        }
        // Compact mode applies in thunderback windows shorter than the resource threshold;
        // onConfigurationChanged recomputes it.
        categoryAdapter.setCompactMode(CalculatorUtils.isThunderbackWindow(context)
            && resources.configuration.screenHeightDp < resources.getInteger(
            getMultiColumnCount()
        ))
        // Focusing a row makes it the source: the adapter value resets to defaultValue, the cursor
        // goes to 0, and the field is set to zeroValue.
        categoryAdapter.itemFocusCallBack = { singleUnit, textCalculatorView, position ->
            currentValue = zeroValue
            unitIndex = units[position].id
            selectedPosition = position
            categoryAdapter.setSelectedIndex(position)
            categoryAdapter.notifyItemChanged(position, position.toString())
            categoryAdapter.setValue(unitIndex, defaultValue)
            categoryAdapter.updateCursorOffset(0)
        }
        Log.d(TAG, "onActivityCreated: end")
    }

    /**
     * Caps how many popup rows are visible. Example: a thunder split window, tapped row 1, 10
     * units: maxSize 7, last = 7 - 2 = 5, so the list is 5 items high; with no more units than
     * last it uses currentSize.
     */
    private fun updatePopupHeight(
        recyclerView: RecyclerView,
        currentSize: Int,
        index: Int
    ) {
        val maxSize : Int
        if (shouldUseWideLayout(index)) {
            maxSize = if (CalculatorUtils.isOsVersion14OrAbove()) 5 else 6
        } else if (isLandscapeMultiColumn(index)) {
            maxSize = 6
        } else {
            maxSize = 7
        }
        var last = maxSize
        if (isThunderSplitWindow()) {
            last = maxSize - (index + 1)
        }
        Log.d(TAG, "maxSize, last = $last")
        val itemHeight: Int = mContext.resources.getDimension(R.dimen.item_popup_height).toInt()
        val maxcurrSize = if (unitNames.size > last) last else currentSize
        ScreenUtils.setViewHeight(recyclerView, maxcurrSize * itemHeight)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // Throws ClassCastException if the host is not a UnitConverterActivity.
        mActivity = context as UnitConverterActivity
    }

    /**
     * After a restore with a non-default value or unit, input is enabled and all rows rebind
     * instead of requesting focus, once. Nothing happens to focus if the focused row has no
     * laid-out view holder.
     */
    fun focusCurrentItem() {
        Log.d(TAG, "getFocusedPosition = ${categoryAdapter.selectedIndex}")

        val holder = binding.rvList.findViewHolderForAdapterPosition(categoryAdapter.selectedIndex)
        var shouldSkipFocus = false
        if (pendingRestore) {
            pendingRestore = false
            if (currentValue != defaultValue || unitIndex != 0) {
                categoryAdapter.enableInput()
                categoryAdapter.notifyDataSetChanged()
                shouldSkipFocus = true
            }
        }
        if (holder is UnitConverterAdapter.UnitViewHolder) {
            val editText = holder.numEditView
            if (!shouldSkipFocus) {
                editText.requestFocus()
            }
            editText.requestLayout()

        }
    }

    /**
     * Returns false if the adapter is not set yet, since the lateinit access throws and is caught.
     */
    fun isInputPending(): Boolean {
        var ret = false
        try {
            ret = categoryAdapter.hasContent()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ret
    }

    /**
     * Dismisses the popup so it does not outlive the paused page.
     */
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause: ")
        if (popupWindow.isShowing) {
            popupWindow.dismiss()
        }
        clearSelection()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume: ")
        val tracker = TrackerUtils.getInstance()
        // The tracker gets a 1-based category number.
        tracker.trackChangeDimCl(categoryIndex + 1)
        val converterActivity = activity as UnitConverterActivity
        // The shared number pad keeps one listener, so it feeds whichever category fragment
        // resumed last.
        converterActivity.binding.numberPad.valueChangedListener = valueListener
    }

    private val valueListener: NumberPadView.ValueChangedListener = object : NumberPadView.ValueChangedListener {
        override fun onValueChanged(value: String) {
            categoryAdapter.appendKey(value)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d(TAG, "onConfigurationChanged: ")
        categoryAdapter.setCompactMode(CalculatorUtils.isThunderbackWindow(context)
            && newConfig.screenHeightDp < resources.getInteger(getMultiColumnCount()))
    }

    /**
     * Writes the row ids in order, e.g. "[4,0,1]", under the key onActivityCreated reads; apply
     * writes them in the background.
     */
    override fun onDestroy() {
        val jsonArray = JSONArray()
        for (unit in units) {
            jsonArray.put(unit.id)
        }
        sp.edit().putString(prefsKey, jsonArray.toString()).apply()
        super.onDestroy()
        Log.d(TAG, "onDestroy: ")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.d(TAG, "onSaveInstanceState: ")
        // Takes the adapter's live value, since the field is not updated as the user types.
        currentValue = categoryAdapter.currentValue
        val focusedPosition = categoryAdapter.selectedIndex
        outState.putString(currentValueKey, currentValue)
        outState.putInt(focusKey, focusedPosition)
        outState.putInt(unitIndexKey, unitIndex)
    }

    /**
     * Runs after onActivityCreated, so the adapter exists. A missing bundle changes nothing; any
     * failure is only logged.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        Log.d(TAG, "onViewStateRestored, savedInstanceState = ${savedInstanceState != null}")
        try {
            if (savedInstanceState != null) {
                currentValue = savedInstanceState.getString(currentValueKey, defaultValue)
                unitIndex = savedInstanceState.getInt(unitIndexKey, 0)
                val focusedPosition = savedInstanceState.getInt(focusKey, 0)
                categoryAdapter.setSelectedIndex(focusedPosition)
                selectedPosition = focusedPosition
                categoryAdapter.setValue(unitIndex, currentValue)
                pendingRestore = true
            }
        } catch (e: Exception) {
            Log.e(TAG, "onViewStateRestored exception: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "CategoryFragment"
    }
}
