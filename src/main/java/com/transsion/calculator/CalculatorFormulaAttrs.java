/*
 * Lists six attribute ids in a fixed array and gives each one an index. Every index constant is
 * that attribute's position in the array, so a value read with this array, such as stepTextSize at
 * index 4, is found through the matching constant.
 */
package com.transsion.calculator;

public final class CalculatorFormulaAttrs {
   public static final int CalculatorFormula_maxTextSize = 0;
   public static final int CalculatorFormula_maxTextSizeThunder = 1;
   public static final int CalculatorFormula_minTextSize = 2;
   public static final int CalculatorFormula_minTextSizeThunder = 3;
   public static final int CalculatorFormula_stepTextSize = 4;
   public static final int CalculatorFormula_stepTextSizeThunder = 5;
   public static final int[] CalculatorFormula = new int[]{R.attr.maxTextSize, R.attr.maxTextSizeThunder, R.attr.minTextSize, R.attr.minTextSizeThunder, R.attr.stepTextSize, R.attr.stepTextSizeThunder};
}
