/*
 * Keeps an EditText's text tight against its padded edges by trimming two bands from the vertical
 * padding: the space between the font ascent and the top of a capital H, and the space taken by
 * the descent. onMeasure works out both trims from the current paint and stores them, and the
 * compound-padding getters subtract them wherever the base class lays out text. The view also
 * keeps the soft keyboard from showing and passes selection indexes through clampValue.
 */
package com.transsion.calculator;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

public class AlignedEditText extends AppCompatEditText {
   private final Rect textBounds;
   private int extraTop;
   private int extraBottom;

   public AlignedEditText(Context context, AttributeSet attrs) {
      this(context, attrs, android.R.attr.editTextStyle);
   }

   public AlignedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      this.textBounds = new Rect();
      // Font padding is off so that the ascent and descent used in onMeasure are the only vertical
      // space there is to trim.
      this.setInputType(this.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      this.setShowSoftInputOnFocus(false);
      this.setIncludeFontPadding(false);
   }

   public int getCompoundPaddingBottom() {
      return super.getCompoundPaddingBottom() - this.extraBottom;
   }

   public int getCompoundPaddingTop() {
      return super.getCompoundPaddingTop() - this.extraTop;
   }

   protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
      Log.d("AlignedEditText", "onFocusChanged, focused = " + focused);
      InputMethodManager inputManager = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      // This runs both when focus is gained and when it is lost, so the keyboard is dismissed
      // whenever it is shown for this view.
      if (inputManager != null && inputManager.isActive(this)) {
         inputManager.hideSoftInputFromWindow(this.getApplicationWindowToken(), 0);
      }

   }

   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      Paint paint = this.getPaint();
      paint.getTextBounds("H", 0, 1, this.textBounds);
      // Example: an ascent of -30 and an H top of -22 give ceil(8) = 8, which is the gap above the
      // cap. The min keeps the trim within the real top padding. Both trims are set before
      // super.onMeasure because it reads the compound paddings.
      this.extraTop = Math.min(this.getPaddingTop(), (int)Math.ceil((double)((float)this.textBounds.top - paint.ascent())));
      this.extraBottom = Math.min(this.getPaddingBottom(), (int)Math.ceil((double)paint.descent()));
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }

   public void onWindowFocusChanged(boolean hasWindowFocus) {
      super.onWindowFocusChanged(hasWindowFocus);
      Log.d("AlignedEditText", "onWindowFocusChanged, hasWindowFocus = " + hasWindowFocus);
   }

   public void selectAll() {
      super.selectAll();
   }

   public void setSelection(int index) {
      super.setSelection(CalculatorUtils.clampValue(index, 0, this.length()));
   }

   public void setSelection(int start, int stop) {
      // The end's lower limit is the start after adjustment, so a reversed pair such as (3, 1)
      // asks clampValue to keep 1 within 3..length() instead of swapping the ends.
      start = CalculatorUtils.clampValue(start, 0, this.length());
      super.setSelection(start, CalculatorUtils.clampValue(stop, start, this.length()));
   }
}
