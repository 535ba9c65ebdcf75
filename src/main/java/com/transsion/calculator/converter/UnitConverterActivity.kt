package com.transsion.calculator.converter

import android.content.res.Configuration
import android.os.Bundle
import androidx.core.os.bundleOf
import app.binding.ActivityUnitConverterBinding
import com.google.android.material.tabs.TabLayoutMediator
import com.transsion.calculator.BaseActivity
import com.transsion.calculator.CalculatorUtils
import com.transsion.calculator.R

/**
 * The unit converter: a tab and a page per category, each page a CategoryFragment with three unit rows,
 * over the number pad, which the page shown takes for itself.
 */
class UnitConverterActivity : BaseActivity() {
    lateinit var binding: ActivityUnitConverterBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUnitConverterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.backButton.setOnClickListener { finish() }
        binding.toolbar.titleText.setText(R.string.unit_title)
        val categories = CategoryNames.getCollections(this)
        val fragments = categories.indices.map { index ->
            CategoryFragment().apply { arguments = bundleOf("category" to index) }
        }
        binding.viewPager.adapter = ConverterPagerAdapter(this, fragments)
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = categories[position].getNames()[0]
        }.attach()
        sizeNumberPad(resources.configuration)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        sizeNumberPad(newConfig)
    }

    /** Smaller keys in the vendor small window, smaller still when it is short. */
    private fun sizeNumberPad(configuration: Configuration) {
        val thunder = CalculatorUtils.isThunderbackWindow(this)
        val compact = thunder && configuration.screenHeightDp < resources.getInteger(
            if (CalculatorUtils.isVersion1501OrAbove()) R.integer.general_dplit_multi_recompact_1501
            else R.integer.general_dplit_multi_recompact)
        binding.numberPad.applyButtonSizes(thunder, compact, configuration.screenWidthDp)
    }
}
