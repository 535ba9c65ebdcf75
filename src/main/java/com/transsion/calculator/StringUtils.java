/*
 * String helpers: grouping digits with commas, matching a prefix while ignoring one character, and
 * small repeat and parse utilities.
 */
package com.transsion.calculator;

import android.text.TextUtils;
import android.util.Log;

public class StringUtils {
   public static String formatWithCommas(String text, int start, int end) {
      StringBuilder builder = new StringBuilder();

      int index;
      // Leading '-' and ' ' characters are copied unchanged and never grouped.
      for(index = start; index < end && (text.charAt(index) == '-' || text.charAt(index) == ' '); ++index) {
      }

      builder.append(text, start, index);

      while(index < end) {
         builder.append(text.charAt(index));
         ++index;
         int remaining = end - index;
         // A comma follows a digit when the number of digits left is a nonzero multiple of three.
         // Example: "-1234567" over 0..8 keeps "-", then places commas after 1 and 4, giving
         // "-1,234,567".
         if (remaining % 3 == 0 && end != index) {
            builder.append(',');
         }
      }

      return builder.toString();
   }

   /**
    * Walks the same loop as formatWithCommas without building any text, so it returns how many
    * commas that method inserts for the same range. "-1234567" gives 2.
    */
   public static int countCommas(String text, int start, int end) {
      int index;
      for(index = start; index < end && (text.charAt(index) == '-' || text.charAt(index) == ' '); ++index) {
      }

      int count = 0;
      while(index < end) {
         ++index;
         int remaining = end - index;
         if (remaining % 3 == 0 && end != index) {
            ++count;
         }
      }

      return count;
   }

   // Strips prefix from text, ignoring skipChar in both; returns null if text does not start with prefix
   public static CharSequence stripMatchingPrefix(CharSequence text, CharSequence prefix, char skipChar) {
      int textLength = text.length();
      int prefixLength = prefix.length();
      int prefixIndex = 0;
      int textIndex = 0;

      while(true) {
         // Example with skipChar ',': text "1,234+5" and prefix "1234" match digit by digit, the
         // comma in the text is stepped over, and "+5" is returned.
         if (prefixIndex < prefixLength && prefix.charAt(prefixIndex) == skipChar) {
            ++prefixIndex;
            continue;
         }

         for(; textIndex < textLength && text.charAt(textIndex) == skipChar; ++textIndex) {
         }

         if (prefixIndex == prefixLength) {
            while(textIndex < textLength && text.charAt(textIndex) == skipChar) {
               ++textIndex;
            }

            return text.subSequence(textIndex, textLength);
         }

         if (textIndex == textLength || text.charAt(textIndex) != prefix.charAt(prefixIndex)) {
            // If the text runs out before the prefix does, or any character differs, there is no
            // match.
            return null;
         }

         ++prefixIndex;
         ++textIndex;
      }
   }

   public static String repeatChar(char character, int count) {
      StringBuilder builder = new StringBuilder();

      // A count of zero or less gives an empty string.
      for(int index = 0; index < count; ++index) {
         builder.append(character);
      }

      return builder.toString();
   }

   public static int safeParseInt(String text) {
      boolean empty = TextUtils.isEmpty(text);
      int result = 0;
      if (empty) {
         return 0;
      } else {
         try {
            result = Integer.parseInt(text);
         } catch (Exception e) {
            Log.e("StringUtils", e.toString());
         }

         return result;
      }
   }
}
