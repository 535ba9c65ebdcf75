package com.transsion.calculator.converter

import com.transsion.calculator.BaseActivity

class UnitConverterActivity : BaseActivity()
