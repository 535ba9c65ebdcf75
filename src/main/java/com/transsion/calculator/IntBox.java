/*
 * Wraps one mutable int so code can share and update it by reference.
 */
package com.transsion.calculator;

public final class IntBox {
   public int value;

   public IntBox(int value) {
      this.value = value;
   }
}
