/*
 * Backs a RecyclerView of the units in one converter category. The row at selectedIndex shows the
 * raw currentValue in an editable CurrencyEditText, and every other row shows that value converted
 * through CategoryNames.convert in a read-only CurrencyTextView. Keystrokes arrive through
 * appendKey, which edits currentValue at the focused edit view's selection. Pastes and edits in a
 * text view go through updateValue. Both paths rebind the rows so every conversion refreshes.
 * State shared across binds carries over between them: cursorOffset keeps the cursor's distance
 * from the end, and inputEntered picks the text color and is passed negated to
 * KeyBoardInputProcess.appendInput.
 */
package com.transsion.calculator.converter

import android.content.Context
import android.text.Spanned
import android.util.Log
import android.util.TypedValue
import android.view.DragEvent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.transsion.calculator.CurrencyEditText
import com.transsion.calculator.CurrencyTextView
import com.transsion.calculator.R
import com.transsion.calculator.ScreenUtils
import com.transsion.calculator.CalculatorUtils
import com.transsion.calculator.utils.KeyBoardInputProcess
import com.transsion.calculator.utils.limitDigits
import richtext.ColorResolver
import java.math.BigDecimal
import java.math.MathContext
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs

class UnitConverterAdapter(
    private val units: List<ConverterUnit>,
    private val context: Context,
    private val categoryIndex: Int,
    currentValue: String,
    currentUnitIndex: Int
) : RecyclerView.Adapter<UnitConverterAdapter.UnitViewHolder>() {
    private val zeroText = "0"
    private val decimalSeparator = "."
    private val exponentMarker = "E"
    /**
     * Holds the unlocalized number string; it is localized only when shown or when handed to
     * appendInput.
     */
    var currentValue: String = currentValue
        private set
    private var currentUnitIndex: Int = currentUnitIndex
    /**
     * Both callbacks are lateinit and are read only when a row's name or number is clicked, so
     * they must be set before rows can be clicked.
     */
    lateinit var itemCallBack: (ConverterUnit, View, Int) -> Unit
    lateinit var itemFocusCallBack: (ConverterUnit, View, Int) -> Unit
    var selectedIndex = 0
        private set
    private var cursorOffset = 0
    /**
     * Starts false. setSelectedIndex resets it to false, and any input sets it to true. While
     * false, numbers use the tertiary color and appendKey resets the cursor to the end.
     */
    private var inputEntered = false
    private val layoutInflater = LayoutInflater.from(context)
    private var compactMode = false
    private val exponentFormat = DecimalFormat("#.#########E0", DecimalFormatSymbols(Locale.US))
    /**
     * Set only when the selected row is bound; appendKey dereferences it with !!, so keys must not
     * arrive before that bind.
     */
    private var focusedEditView: CurrencyEditText? = null
    private val dragListener = View.OnDragListener { view, event -> onDrag(view, event) }
    /**
     * Keyed by adapter position and overwritten on each rebind, so these hold the views last bound
     * at each position until clearViewCaches runs.
     */
    private val editViews = mutableMapOf<Int, CurrencyEditText>()
    private val textViews = mutableMapOf<Int, CurrencyTextView>()

    /**
     * Compact mode takes priority; the os14 height applies only when the OS check and the
     * thunderback-window check both pass.
     */
    private fun getItemHeightRes(): Int {
        return if (compactMode) R.dimen.converter_viewpager_item_height_needrecompact
        else if (CalculatorUtils.isOsVersion14OrAbove() && CalculatorUtils.isThunderbackWindow(
                context
            )
        ) R.dimen.converter_viewpager_item_height_os14
        else R.dimen.converter_viewpager_item_height
    }

    private fun getCompactCategoryTextSizeRes(): Int {
        return if (compactMode) R.dimen.category_name_nano_textsize_compact
        else if (CalculatorUtils.isOsVersion14OrAbove() && CalculatorUtils.isThunderbackWindow(
                context
            )
        ) R.dimen.category_name_textsize_compact_thunder
        else R.dimen.category_name_textsize_compact
    }

    private fun getCategoryTextSizeRes(): Int {
        return if (compactMode) R.dimen.category_name_nano_textsize
        else if (CalculatorUtils.isOsVersion14OrAbove() && CalculatorUtils.isThunderbackWindow(
                context
            )
        ) R.dimen.category_name_textsize_thunder
        else R.dimen.category_name_textsize
    }

    inner class UnitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootLayout: ConstraintLayout = itemView.findViewById(R.id.converter_item_root)
        val nameView: LengthAdaptiveView = itemView.findViewById(R.id.tv_name)
        val numView: CurrencyTextView = itemView.findViewById(R.id.tv_num)
        val numEditView: CurrencyEditText = itemView.findViewById(R.id.tv_num_edit)
        val iconView: ImageView = itemView.findViewById(R.id.im_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnitViewHolder =
        UnitViewHolder(layoutInflater.inflate(R.layout.item_category_layout, parent, false))

    override fun onBindViewHolder(holder: UnitViewHolder, position: Int) {
        holder.rootLayout.layoutParams = holder.rootLayout.layoutParams.apply {
            height = context.resources.getDimension(getItemHeightRes()).toInt()
        }
        holder.nameView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context.resources.getDimension(getCategoryTextSizeRes())
        )
        val unit = units[position]
        holder.nameView.text = unit.name
        // The name first gets the regular size and switches to the compact size only if its
        // measured width exceeds maxWidth.
        if (holder.nameView.paint.measureText(holder.nameView.text.toString()) > holder.nameView.maxWidth) {
            holder.nameView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.resources.getDimension(getCompactCategoryTextSizeRes())
            )
        }
        // The selected row ignores this converted value and shows currentValue itself; only the
        // other rows display it.
        val formattedValue = CategoryNames.convert(
            context, categoryIndex, currentUnitIndex, unit.id, currentValue
        )
        editViews[position] = holder.numEditView
        textViews[position] = holder.numView
        if (position == selectedIndex) {
            holder.numEditView.gravity =
                if (ScreenUtils.isRtl(context)) Gravity.START else Gravity.END
            focusedEditView = holder.numEditView
            holder.numEditView.visibility = View.VISIBLE
            holder.numView.visibility = View.GONE
            holder.numEditView.requestFocus()
            holder.numEditView.setOnDragListener(dragListener)
            holder.numEditView.setTextColor(
                context.resources.getColor(if (!inputEntered) R.color.num_currency_text_tertiary_color else R.color.general_button_textcolor)
            )
            val localizedText = CalculatorUtils.localizeNumberString(currentValue, false)
            holder.numEditView.setText(localizedText)
            // cursorOffset counts characters from the end, so the cursor keeps its distance from
            // the end after commas are reinserted; "1,234" with offset 1 puts it at 4. A deletion
            // that also drops a comma can leave the offset past the start, which puts it at 0.
            holder.numEditView.setSelection((localizedText.length - cursorOffset).coerceAtLeast(0))
            holder.numEditView.setOnPasteListener(object : CurrencyEditText.OnPasteListener {
                override fun onPaste(v: CurrencyEditText, s: String?): Boolean {
                    // Null or empty pasted text becomes "0". So does text that filterDigitsOnly
                    // empties, through the check below.
                    var updated = s?.let {
                        if (it.isNotEmpty()) CalculatorUtils.filterDigitsOnly(
                            it
                        ) else zeroText
                    } ?: zeroText
                    if (updated.isEmpty()) updated = zeroText
                    // An offset of zero puts the cursor at the end of the rebuilt text.
                    cursorOffset = 0
                    inputEntered = true
                    updateValue(unit.id, updated, true)
                    return true
                }
            })
        } else {
            holder.numEditView.clearFocus()
            holder.numEditView.visibility = View.GONE
            holder.numView.visibility = View.VISIBLE
            holder.numView.setOnDragListener(dragListener)
            holder.numView.setTextColor(
                context.resources.getColor(if (!inputEntered) R.color.num_currency_text_tertiary_color else R.color.general_button_textcolor)
            )
            holder.numView.text = toSpanned(formattedValue)
            val gravity = if (ScreenUtils.isRtl(context)) {
                // In right-to-left layouts, exponent-notation results align to the start and plain
                // numbers to the end; left-to-right always aligns to the end.
                if (holder.numView.text.contains(exponentMarker)) Gravity.CENTER_VERTICAL or Gravity.START
                else Gravity.CENTER_VERTICAL or Gravity.END
            } else Gravity.CENTER_VERTICAL or Gravity.END
            holder.numView.gravity = gravity
            holder.numView.setOnTextViewListener(object : CurrencyTextView.OnTextViewListener {
                override fun onFocusChange(v: View, hasFocus: Boolean) {
                }

                override fun onContentChanged(v: View, s: String?) {
                    var updated = s?.let {
                        if (it.isNotEmpty()) CalculatorUtils.filterDigitsOnly(
                            it
                        ) else zeroText
                    } ?: zeroText
                    if (updated.isEmpty()) updated = zeroText
                    cursorOffset = 0
                    // setSelectedIndex clears inputEntered, so it must run before inputEntered is
                    // set true, or the flag would end up false.
                    setSelectedIndex(position)
                    inputEntered = true
                    // unit.id is passed as the unit index, so currentUnitIndex then holds this
                    // unit's id for the next convert call.
                    updateValue(unit.id, updated, true)
                }
            })
        }
        holder.iconView.setOnClickListener { holder.nameView.callOnClick() }
        Log.e(
            "------${
                ColorResolver.toSpanned(unit.name)
            }", "currentCategory=$categoryIndex,currentUnitIndex=$currentUnitIndex,position=$position,currentValue=$currentValue"
        )
        holder.nameView.setOnClickListener { itemCallBack.invoke(unit, it, position) }
        holder.numView.setOnClickListener { itemFocusCallBack.invoke(unit, it, position) }
    }

    override fun getItemCount() = units.size

    /**
     * With keepDecimal a trailing separator is kept visible, so 12.0 formats to "12" and is shown
     * as "12.".
     */
    fun formatSpanned(value: Double, keepDecimal: Boolean): Spanned {
        var formattedValue = formatValue(value)
        try {
            if (keepDecimal) formattedValue += decimalSeparator
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ColorResolver.toSpanned(formattedValue)
    }

    fun toSpanned(value: Double): Spanned {
        return formatSpanned(value, false)
    }

    private fun onDrag(view: View, event: DragEvent): Boolean {
        // Every drag event is reported as handled by the views this listener is attached to.
        return true
    }

    // Very large and very small non-zero values are shown in scientific notation
    private fun formatValue(value: Double): String {
        // Magnitudes above 1E15 or below 0.000001 (excluding zero) use "#.#########E0" with US
        // symbols, so 2.5e-7 gives "2.5E-7". Other values, zero included, are rounded to 15
        // significant digits. For example, 0.1 becomes 0.100000000000000, which stripTrailingZeros
        // turns into "0.1" before it is localized.
        return if (abs(value) > 1E15 || (abs(value) < 0.000001 && abs(value) > 0)) exponentFormat.format(
            value
        ) else CalculatorUtils.localizeNumberString(
            BigDecimal(value).round(MathContext(15)).stripTrailingZeros().toPlainString(), false)
    }

    fun clearViewCaches() {
        editViews.clear()
        textViews.clear()
    }

    fun enableInput() {
        inputEntered = true
    }

    /**
     * Needs a bound focused edit view. The offset is measured on the localized text, so with
     * "1,234" and selectionEnd 3 it becomes 2.
     */
    fun appendKey(input: String) {
        cursorOffset =
            CalculatorUtils.localizeNumberString(currentValue, false).length - focusedEditView!!.selectionEnd
        currentValue = try {
            KeyBoardInputProcess.appendInput(
                CalculatorUtils.localizeNumberString(currentValue, false),
                focusedEditView!!.selectionStart,
                focusedEditView!!.selectionEnd,
                input,
                false,
                !inputEntered
            )
        } catch (e: NumberFormatException) {
            // Input that appendInput rejects with NumberFormatException resets the value to "0".
            zeroText
        }
        // The first key after the input state is reset, and any AC or C key, put the cursor back
        // at the end.
        if (inputEntered) {
            when (input) {
                "AC", "C" -> cursorOffset = 0
            }
        } else cursorOffset = 0
        inputEntered = true
        // The payload is passed, but the adapter does not override the payload bind, so each row
        // gets a full rebind.
        notifyItemRangeChanged(0, units.size, units.size)
    }

    fun setValue(unitIndex: Int, input: String) {
        updateValue(unitIndex, input, false)
    }

    fun updateValue(unitIndex: Int, input: String, fromUser: Boolean) {
        // Only user input is passed through limitDigits; values set with setValue are stored as
        // given.
        currentValue = if (fromUser) input.limitDigits() else input
        currentUnitIndex = unitIndex
        notifyDataSetChanged()
    }

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
        inputEntered = false
    }

    fun setInputEntered(entered: Boolean) {
        inputEntered = entered
    }

    fun setCompactMode(compact: Boolean) {
        compactMode = compact
        notifyDataSetChanged()
    }

    fun updateCursorOffset(offset: Int) {
        cursorOffset = offset
        notifyDataSetChanged()
    }

    /**
     * Reports true if any cached edit view or text view has content. An exception while checking
     * either group returns false at once.
     */
    fun hasContent(): Boolean {
        try {
            if (editViews.values.any { it.hasContent() }) return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        try {
            if (textViews.values.any { it.hasContent() }) return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return false
    }
}
