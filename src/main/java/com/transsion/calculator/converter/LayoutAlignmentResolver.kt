/*
 * Reduces a text Layout to one ExplicitLayoutAlignment. Each line's paragraph alignment is
 * resolved against that paragraph's direction, and the distinct results decide the answer: MIXED
 * when they differ, LEFT when there are none.
 */
package com.transsion.calculator.converter

import android.text.Layout

fun getLayoutAlignment(layout: Layout): ExplicitLayoutAlignment {
    return resolveLayoutAlignment(layout)
}

private fun resolveLayoutAlignment(layout: Layout): ExplicitLayoutAlignment {
    // A layout with no lines has nothing to inspect and defaults to LEFT.
    if (layout.lineCount == 0) return ExplicitLayoutAlignment.LEFT

    return (0 until layout.lineCount)
        .mapNotNull { resolveParagraphAlignment(layout, it) }
        .distinct()
        .let(
            fun(list: List<ExplicitLayoutAlignment>): ExplicitLayoutAlignment {
                return when {
                    // Two paragraphs, one ALIGN_NORMAL in left-to-right text (LEFT) and one
                    // ALIGN_CENTER, leave two distinct values and give MIXED.
                    list.size > 1 -> ExplicitLayoutAlignment.MIXED
                    else -> list.firstOrNull() ?: ExplicitLayoutAlignment.LEFT
                }
            }
        )
}


private fun resolveParagraphAlignment(
    layout: Layout,
    lineIndex: Int,
): ExplicitLayoutAlignment? {
    // An index outside the layout's lines yields null, which the caller's mapNotNull drops.
    if (lineIndex !in 0 until layout.lineCount) return null
    val isLtr = layout.getParagraphDirection(lineIndex) == Layout.DIR_LEFT_TO_RIGHT
    val alignment = layout.getParagraphAlignment(lineIndex)
    // ALIGN_LEFT and ALIGN_RIGHT are hidden from the SDK, so they are matched by name
    return when {
        alignment.name == "ALIGN_RIGHT" -> ExplicitLayoutAlignment.RIGHT
        alignment.name == "ALIGN_LEFT" -> ExplicitLayoutAlignment.LEFT
        alignment == Layout.Alignment.ALIGN_CENTER -> ExplicitLayoutAlignment.CENTER
        // Relative alignments flip with direction: NORMAL is LEFT in left-to-right text and RIGHT
        // otherwise, and OPPOSITE is the reverse.
        alignment == Layout.Alignment.ALIGN_NORMAL ->
            if (isLtr) ExplicitLayoutAlignment.LEFT else ExplicitLayoutAlignment.RIGHT

        alignment == Layout.Alignment.ALIGN_OPPOSITE ->
            if (isLtr) ExplicitLayoutAlignment.RIGHT else ExplicitLayoutAlignment.LEFT

        else -> ExplicitLayoutAlignment.LEFT
    }
}
