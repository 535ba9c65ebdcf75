/*
 * One convertible unit with its rates; toString yields just the name, for display lists.
 */
package com.transsion.calculator.converter

data class ConverterUnit(
    val id: Int,
    val name: String,
    val rate: Double,
    val baseRate: Double
) {
    override fun toString() = name
}
