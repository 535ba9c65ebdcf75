/*
 * Lists unit names in a popup and marks the row whose text equals the current unit's name with the
 * activated color and a visible icon. setCurrentUnit must be called before the first bind, because
 * currentUnit is lateinit. It also stores the selected index and rebinds every row. A row tap
 * reports that stored index with the tapped position to popupItemCallBack, which must be assigned
 * before any tap.
 */
package com.transsion.calculator.converter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.transsion.calculator.R
import com.transsion.calculator.utils.ColorUtils

class UnitPopupAdapter(private val context: Context, private val items: List<String>) :
    RecyclerView.Adapter<CategoryViewHolder>() {
    private var layoutInflater = LayoutInflater.from(context)
    private var selectedIndex = 0
    lateinit var popupItemCallBack: LayoutChangeListener
    private lateinit var currentUnit: ConverterUnit

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        // Highlight the currently selected unit and show its marker icon
        when (items[position]) {
            currentUnit.name -> {
                holder.nameView.setTextColor(ColorUtils.getActivatedColor(context))
                holder.iconView.visibility = View.VISIBLE
            }
            else -> {
                holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.os_text_primary_color))
                // INVISIBLE rather than GONE keeps the icon's space, so names stay aligned across
                // rows.
                holder.iconView.visibility = View.INVISIBLE
            }
        }
        holder.nameView.text = items[position]
        holder.itemView.setOnClickListener {
            // Sends the stored selection alongside the tapped row, so the listener gets both the
            // old and the new position.
            popupItemCallBack.onLayoutChanged(selectedIndex, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): CategoryViewHolder {
        val view = layoutInflater.inflate(R.layout.converter_popwindow_item, parent, false)
        return CategoryViewHolder(view)
    }

    fun setCurrentUnit(singleUnit: ConverterUnit, index: Int) {
        selectedIndex = index
        currentUnit = singleUnit
        notifyDataSetChanged()
    }
}
