/*
 * Holds a fixed table of eight converter categories and serves it two ways. getCollections
 * resolves each category's title and unit names through a Context and wraps them as CategoryNames
 * objects. convert reads the static table directly and goes through the base unit. Both use a
 * category's position in CATEGORIES as its index, and UnitConverterActivity passes that position
 * to each page as "category", so the table order sets the tab order and the meaning of every
 * category and unit index.
 */
package com.transsion.calculator.converter

import android.content.Context
import com.transsion.calculator.R

/**
 * A category of the unit converter: its names ([0] is its title) and its units. A unit's id is its
 * index. A value in a unit is value × rate + baseRate in the category's base unit (the metre, the square
 * metre, the litre, the kilogram, the degree Celsius, the metre per second, the second, the byte).
 */
class CategoryNames(private val names: List<String>, private val units: List<ConverterUnit>) {
    /**
     * getCollections builds this list with one element only, the localized title.
     */
    fun getNames(): List<String> = names

    /**
     * Units come in table order, and each unit's id equals its position in this list.
     */
    fun getUnits(): List<ConverterUnit> = units

    companion object {
        /** Title, then each unit's name, rate and offset. */
        private val CATEGORIES = arrayOf(
            Category(R.string.category_length, arrayOf(
                UnitData(R.string.unit_kilometer, 1000.0), UnitData(R.string.unit_meter, 1.0),
                UnitData(R.string.unit_centimeter, 0.01), UnitData(R.string.unit_millimeter, 0.001),
                UnitData(R.string.unit_micrometer, 1e-6), UnitData(R.string.unit_nanometer, 1e-9),
                UnitData(R.string.unit_mile, 1609.344), UnitData(R.string.unit_yard, 0.9144),
                UnitData(R.string.unit_foot, 0.3048), UnitData(R.string.unit_inch, 0.0254),
                UnitData(R.string.unit_nautical_mile, 1852.0))),
            Category(R.string.category_area, arrayOf(
                UnitData(R.string.unit_square_kilometer, 1e6), UnitData(R.string.unit_hectare, 1e4),
                UnitData(R.string.unit_square_meter, 1.0), UnitData(R.string.unit_square_centimeter, 1e-4),
                UnitData(R.string.unit_square_millimeter, 1e-6), UnitData(R.string.unit_square_mile, 2589988.110336),
                UnitData(R.string.unit_acre, 4046.8564224), UnitData(R.string.unit_square_yard, 0.83612736),
                UnitData(R.string.unit_square_foot, 0.09290304), UnitData(R.string.unit_square_inch, 0.00064516))),
            Category(R.string.category_volume, arrayOf(
                UnitData(R.string.unit_cubic_meter, 1000.0), UnitData(R.string.unit_liter, 1.0),
                UnitData(R.string.unit_milliliter, 0.001), UnitData(R.string.unit_us_gallon, 3.785411784),
                UnitData(R.string.unit_us_quart, 0.946352946), UnitData(R.string.unit_us_pint, 0.473176473),
                UnitData(R.string.unit_us_cup, 0.2365882365), UnitData(R.string.unit_us_fluid_ounce, 0.0295735295625),
                UnitData(R.string.unit_imperial_gallon, 4.54609), UnitData(R.string.unit_cubic_foot, 28.316846592),
                UnitData(R.string.unit_cubic_inch, 0.016387064))),
            Category(R.string.category_mass, arrayOf(
                UnitData(R.string.unit_tonne, 1000.0), UnitData(R.string.unit_kilogram, 1.0),
                UnitData(R.string.unit_gram, 0.001), UnitData(R.string.unit_milligram, 1e-6),
                UnitData(R.string.unit_microgram, 1e-9), UnitData(R.string.unit_pound, 0.45359237),
                UnitData(R.string.unit_ounce, 0.028349523125), UnitData(R.string.unit_stone, 6.35029318),
                UnitData(R.string.unit_carat, 0.0002))),
            Category(R.string.category_temperature, arrayOf(
                UnitData(R.string.unit_celsius, 1.0), UnitData(R.string.unit_fahrenheit, 5.0 / 9, -160.0 / 9),
                UnitData(R.string.unit_kelvin, 1.0, -273.15))),
            Category(R.string.category_speed, arrayOf(
                UnitData(R.string.unit_meter_per_second, 1.0), UnitData(R.string.unit_kilometer_per_hour, 1 / 3.6),
                UnitData(R.string.unit_mile_per_hour, 0.44704), UnitData(R.string.unit_knot, 1852.0 / 3600),
                UnitData(R.string.unit_foot_per_second, 0.3048))),
            Category(R.string.category_time, arrayOf(
                UnitData(R.string.unit_year, 31536000.0), UnitData(R.string.unit_week, 604800.0),
                UnitData(R.string.unit_day, 86400.0), UnitData(R.string.unit_hour, 3600.0),
                UnitData(R.string.unit_minute, 60.0), UnitData(R.string.unit_second, 1.0),
                UnitData(R.string.unit_millisecond, 0.001), UnitData(R.string.unit_microsecond, 1e-6))),
            Category(R.string.category_data, arrayOf(
                UnitData(R.string.unit_bit, 0.125), UnitData(R.string.unit_byte, 1.0),
                UnitData(R.string.unit_kilobyte, 1024.0), UnitData(R.string.unit_megabyte, 1048576.0),
                UnitData(R.string.unit_gigabyte, 1073741824.0), UnitData(R.string.unit_terabyte, 1099511627776.0),
                UnitData(R.string.unit_petabyte, 1125899906842624.0))),
        )

        /**
         * Builds new objects on each call; names are resolved through the given context, so they
         * follow its locale at the time of the call.
         */
        @JvmStatic
        fun getCollections(context: Context): Array<CategoryNames> = Array(CATEGORIES.size) { index ->
            val category = CATEGORIES[index]
            // mapIndexed gives ids 0 to n−1, the same indexes convert takes as fromId and toId.
            CategoryNames(listOf(context.getString(category.title)), category.units.mapIndexed { id, unit ->
                ConverterUnit(id, context.getString(unit.name), unit.rate, unit.baseRate)
            })
        }

        /** A value given as text ("12.5") in unit fromId, in unit toId of the same category. */
        @JvmStatic
        fun convert(context: Context, category: Int, fromId: Int, toId: Int, value: String): Double {
            // The context is not used; category, fromId and toId index arrays directly, so an
            // out-of-range value throws ArrayIndexOutOfBoundsException.
            val units = CATEGORIES[category].units
            // Text that is not a plain number ("", "abc", "12,5") counts as 0.0. For 100
            // Fahrenheit: 100 × 5/9 − 160/9 = 340/9 ≈ 37.78 degrees Celsius.
            val base = (value.toDoubleOrNull() ?: 0.0) * units[fromId].rate + units[fromId].baseRate
            // Inverts the same formula for the target unit. The 37.78 °C above in Kelvin is (37.78
            // + 273.15) / 1 = 310.93; 1 mile in kilometres is (1609.344 − 0) / 1000 = 1.609344.
            return (base - units[toId].baseRate) / units[toId].rate
        }
    }

    /**
     * title is a string resource id, resolved only in getCollections.
     */
    private class Category(val title: Int, val units: Array<UnitData>)

    /**
     * baseRate defaults to 0, so only the Fahrenheit and Kelvin entries give an offset.
     */
    private class UnitData(val name: Int, val rate: Double, val baseRate: Double = 0.0)
}
