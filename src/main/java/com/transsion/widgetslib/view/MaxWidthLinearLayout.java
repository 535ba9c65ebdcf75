/*
 * A LinearLayout whose width spec is always replaced with AT_MOST 288 dp before measuring, so its
 * content is capped at that width whatever the parent allows. The height spec passes through
 * unchanged.
 */
package com.transsion.widgetslib.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

public class MaxWidthLinearLayout extends LinearLayout {

    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Converts dp to pixels using system display metrics and truncates the result.
     */
    static int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's width mode and size are discarded, so an EXACTLY spec or a narrower AT_MOST
        // spec still becomes AT_MOST 288 dp.
        super.onMeasure(MeasureSpec.makeMeasureSpec(dpToPx(288), MeasureSpec.AT_MOST), heightMeasureSpec);
    }
}
