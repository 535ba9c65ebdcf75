package com.transsion.calculator;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The image view of the converter's logo.
 */
public class ColorFilterImageView extends AppCompatImageView {
    public ColorFilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
