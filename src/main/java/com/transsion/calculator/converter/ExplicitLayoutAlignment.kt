package com.transsion.calculator.converter

/** Where a text's lines sit, whatever their paragraph direction: MIXED when they differ. */
enum class ExplicitLayoutAlignment {
    LEFT, RIGHT, CENTER, MIXED
}
