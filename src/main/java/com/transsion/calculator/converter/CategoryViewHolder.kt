/*
 * Holds the name text view and icon image view of one category row, looked up once from the
 * inflated item layout.
 */
package com.transsion.calculator.converter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.transsion.calculator.R

class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val nameView: TextView = itemView.findViewById(R.id.item_name)
    val iconView: ImageView = itemView.findViewById(R.id.item_icon)
}
