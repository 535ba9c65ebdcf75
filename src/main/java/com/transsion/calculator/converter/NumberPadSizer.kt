/*
 * Sizes the number pad's buttons for the current window. One width and height pair is chosen for
 * every button in buttonList and a second pair for every button in buttonDualList. Each button's
 * layout params are then rewritten, and buttonList entries also get a text size and fold state.
 * Each size comes from a quarter of buttonGroupWidth on a narrow foldable screen, or otherwise
 * from a dimension resource. That resource is picked by isItelA515W, then thunder with compact,
 * then thunder with a width under 400, then thunder alone.
 */
package com.transsion.calculator.converter

import android.util.TypedValue
import androidx.constraintlayout.widget.ConstraintLayout
import com.transsion.calculator.DimensionUtils
import com.transsion.calculator.FoldButton
import com.transsion.calculator.FoldImageButton
import com.transsion.calculator.R
import com.transsion.calculator.CalculatorUtils

internal fun NumberPadView.applyButtonSizes(thunder: Boolean, compact: Boolean, buttonGroupWidth: Int) {
    val numberWidth = when {
        // With buttonGroupWidth 290 on a foldable screen, integer division gives 72, which is
        // handed to DimensionUtils.dpToPx. Width and height use the same value, so the cells come
        // out square.
        buttonGroupWidth < 300 && CalculatorUtils.supportsFoldableScreen ->
            DimensionUtils.dpToPx(context, buttonGroupWidth / 4)
        else -> resources.getDimension(
            when {
                // Branches are tried top to bottom, so isItelA515W wins over thunder, and compact
                // wins over the width test. For example, thunder at width 350 without compact
                // picks the thunder_default dimension.
                CalculatorUtils.isItelA515W() -> R.dimen.general_button_width_needrecompact_515
                thunder && compact -> R.dimen.general_button_width_needrecompact
                thunder && buttonGroupWidth < 400 -> R.dimen.general_button_width_thunder_default
                thunder -> R.dimen.general_button_width_thunder
                else -> R.dimen.general_button_width
            }
        ).toInt()
    }
    val numberHeight = when {
        buttonGroupWidth < 300 && CalculatorUtils.supportsFoldableScreen ->
            DimensionUtils.dpToPx(context, buttonGroupWidth / 4)
        else -> resources.getDimension(
            when {
                CalculatorUtils.isItelA515W() -> R.dimen.general_button_height_needrecompact_515
                thunder && compact -> R.dimen.general_button_height_needrecompact
                thunder && buttonGroupWidth < 400 -> R.dimen.general_button_height_thunder_default
                thunder -> R.dimen.general_button_height_thunder
                else -> R.dimen.general_button_height
            }
        ).toInt()
    }

    buttonList.forEach { view ->
        val button = view as FoldButton
        val params = button.layoutParams as ConstraintLayout.LayoutParams
        params.width = numberWidth
        params.height = numberHeight
        // Assigning the params back through setLayoutParams requests a new layout; changing the
        // fields alone would not.
        button.layoutParams = params
        // The pixel size from getDimension is divided by DimensionUtils.density and then applied
        // in dip units.
        val textSize = resources.getDimension(
            if (thunder) R.dimen.calculator_numberpad_textsize_thunder
            else R.dimen.calculator_numberpad_textsize
        ) / DimensionUtils.density
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)
        button.setFoldState(thunder, true)
    }

    val ac0Width = when {
        buttonGroupWidth < 300 && CalculatorUtils.supportsFoldableScreen ->
            DimensionUtils.dpToPx(context, buttonGroupWidth / 4)
        else -> resources.getDimension(
            when {
                CalculatorUtils.isItelA515W() -> R.dimen.general_button_width_ac_needrecompact
                !CalculatorUtils.isItelA515W() && thunder && compact -> R.dimen.general_button_width_ac_needrecompact
                !CalculatorUtils.isItelA515W() && thunder && buttonGroupWidth < 400 -> R.dimen.general_button_width_ac_thunder_default
                !CalculatorUtils.isItelA515W() && thunder -> R.dimen.general_button_width_ac_thunder
                else -> R.dimen.general_button_width_ac
            }
        ).toInt()
    }
    val ac0Height = when {
        // On a narrow foldable screen these buttons are twice as tall as a cell: width 290 gives
        // 72 for the width and 72 * 2 = 144 for the height, both passed to dpToPx.
        buttonGroupWidth < 300 && CalculatorUtils.supportsFoldableScreen ->
            DimensionUtils.dpToPx(context, (buttonGroupWidth / 4) * 2)
        else -> resources.getDimension(
            when {
                CalculatorUtils.isItelA515W() -> R.dimen.general_button_height_ac_needrecompact_515
                thunder && compact -> R.dimen.general_button_height_ac_needrecompact
                thunder && buttonGroupWidth < 400 -> R.dimen.general_button_height_ac_thunder_default
                thunder -> R.dimen.general_button_height_ac_thunder
                else -> R.dimen.general_button_height_ac
            }
        ).toInt()
    }

    buttonDualList.forEach { view ->
        val button = view as FoldImageButton
        val params = button.layoutParams as ConstraintLayout.LayoutParams
        params.width = ac0Width
        params.height = ac0Height
        button.layoutParams = params
        button.setNeedRect(thunder)
    }
}
