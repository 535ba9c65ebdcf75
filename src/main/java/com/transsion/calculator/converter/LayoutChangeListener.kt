package com.transsion.calculator.converter

/** A unit picked in the popup: the row it is for, and the unit's position in the category. */
fun interface LayoutChangeListener {
    fun onLayoutChanged(rowIndex: Int, unitPosition: Int)
}
