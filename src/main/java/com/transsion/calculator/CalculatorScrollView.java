package com.transsion.calculator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Scrolls the formula sideways when it is wider than the display.
 */
public class CalculatorScrollView extends HorizontalScrollView {
    public CalculatorScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
    }
}
