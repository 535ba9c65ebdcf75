package com.transsion.calculator.currency

import android.view.View
import com.transsion.calculator.BaseActivity

class CurrencyActivity : BaseActivity() {
    fun openCurrencySearch(view: View, index: Int) {
    }
}
