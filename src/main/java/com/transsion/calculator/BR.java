package com.transsion.calculator;

/**
 * The ids of the data-binding variables, in name order as the data-binding compiler numbers them; 0 stands
 * for every variable.
 */
public class BR {
    public static final int _all = 0;
    public static final int activity = 1;
    public static final int currencyEntry = 2;
    public static final int searchViewModel = 3;
    public static final int viewModel = 4;
}
