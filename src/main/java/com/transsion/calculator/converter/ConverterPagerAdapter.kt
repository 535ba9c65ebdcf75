/*
 * Backs a ViewPager2 with a prebuilt list of fragments: each page position maps directly to that
 * list's index, and the page count is the list size.
 */
package com.transsion.calculator.converter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class ConverterPagerAdapter(fragmentActivity: FragmentActivity, dataList: List<Fragment>
) : FragmentStateAdapter(fragmentActivity) {
    val fragments = dataList

    override fun createFragment(position: Int): Fragment {
        return fragments[position]
    }

    override fun getItemCount(): Int {
        return fragments.size
    }
}
