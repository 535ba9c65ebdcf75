/*
 * Packs a length and a canSplit flag into one int field.
 */
package com.transsion.calculator;

public class TokenSpan {
   // Bit 30 holds the canSplit flag, the remaining bits the length
   public int value;

   public TokenSpan(boolean canSplit, int length) {
      this.value = length;
      if (canSplit) {
         this.value = length | 1073741824;
      }

   }

   public boolean canSplit() {
      boolean result;
      if ((this.value & 1073741824) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public int getLength() {
      // The mask keeps every bit except bit 30, so 1073741829 (the flag plus 5) reads back as
      // length 5.
      return this.value & -1073741825;
   }

   public String toString() {
      return "TokenLen{canSplit=" + this.canSplit() + ", len=" + this.getLength() + '}';
   }
}
