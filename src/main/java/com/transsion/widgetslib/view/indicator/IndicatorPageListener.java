/*
 * Empty ViewPager2 page-change callback overriding none of the inherited page events.
 */
package com.transsion.widgetslib.view.indicator;

import androidx.viewpager2.widget.ViewPager2;

class IndicatorPageListener extends ViewPager2.OnPageChangeCallback {
}
