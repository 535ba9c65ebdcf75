/*
 * Turns the inherited fold key into the "=" key by recoloring the paints it gets from
 * FoldImageButton. The fill uses the platform color or the activated accent color, chosen by
 * CalculatorUtils.isPlatformColorTheme. The five shadow layers use the eql shadow color with their
 * own fading alphas. On touch the inherited handler runs first, then a press sets a pressed fill
 * and a darken filter, and a release resets the filter and the fill color. Drawing and layout are
 * left entirely to the parent.
 */
package com.transsion.calculator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.transsion.calculator.utils.ColorUtils;

import theme.DeviceUtils;

/**
 * "=" button
 */
public class FoldEqlButton extends FoldImageButton {
    // Shadow alphas
    private static int eqlAlphaFull = 255;
    /**
     * Alphas for shadow layers one to five, from opaque down to nearly invisible, replacing the
     * parent's values set in the constructor.
     */
    private static int eqlAlphaHigh = 153;
    private static int eqlAlphaMid = 102;
    private static int eqlAlphaLow = 38;
    private static int eqlAlphaFaint = 15;

    private static final Boolean usePlatformColor = CalculatorUtils.isPlatformColorTheme;

    public FoldEqlButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Runs after the parent constructor, so these settings override the paints it configured.
        fillPaint.setColor(resolveButtonColor());
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAlpha(maxAlpha);
        fillPaint.setAntiAlias(true);

        shadowPaint1.setColor(getResources().getColor(R.color.fold_button_shadow_eql));
        shadowPaint1.setAlpha(eqlAlphaFull);

        shadowPaint2.setColor(getResources().getColor(R.color.fold_button_shadow_eql));
        shadowPaint2.setAlpha(eqlAlphaHigh);

        shadowPaint3.setColor(getResources().getColor(R.color.fold_button_shadow_eql));
        shadowPaint3.setAlpha(eqlAlphaMid);

        shadowPaint4.setColor(getResources().getColor(R.color.fold_button_shadow_eql));
        shadowPaint4.setAlpha(eqlAlphaLow);

        shadowPaint5.setColor(getResources().getColor(R.color.fold_button_shadow_eql));
        shadowPaint5.setAlpha(eqlAlphaFaint);
    }

    /**
     * Reads the theme flag on every call, so the fill follows the current value of
     * CalculatorUtils.isPlatformColorTheme.
     */
    private int resolveButtonColor() {
        return CalculatorUtils.isPlatformColorTheme ? getPlatformColor()
                : ColorUtils.INSTANCE.getActivatedColor(getContext());
    }

    /**
     * A DARKEN filter keeps, per channel, the darker of the paint color and the given color, so
     * pressing shades the fill without replacing it.
     */
    private ColorFilter darkenFilterFor(int colorRes) {
        return new PorterDuffColorFilter(getResources().getColor(colorRes), PorterDuff.Mode.DARKEN);
    }

    private int getPlatformColor() {
        Context context = getContext();
        return DeviceUtils.getAttrColor(R.attr.os_platform_basic_color
                , context.getColor(R.color.os_platform_basic_color_hios), context);
    }

    /**
     * Called on release to put back the resting fill color after a press.
     */
    @Override
    protected void updateFillColor() {
        fillPaint.setColor(resolveButtonColor());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Set before delegating so the inherited touch handling sees it for this event.
        pressLocked = true;

        boolean result = super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                int color = ColorUtils.INSTANCE.getActivatedColor(getContext());
                int pressedColor;
                // On the platform theme the pressed fill is the platform color with its alpha
                // forced to 102 of 255, about 40 percent; otherwise it is the activated color.
                if (CalculatorUtils.isPlatformColorTheme) {
                    int platformColor = getPlatformColor();
                    pressedColor = Color.argb(102,
                            Color.red(platformColor), Color.green(platformColor), Color.blue(platformColor));
                } else {
                    pressedColor = color;
                }
                int pressedRes = CalculatorUtils.isPlatformColorTheme ? R.color.calculator_background_transparent : R.color.os_press_secondary_color_hios;

                // Set color state
                fillPaint.setColor(CalculatorUtils.isPlatformColorTheme ? pressedColor : color);
                // The filter color depends on the theme, so the two themes darken the press
                // differently.
                fillPaint.setColorFilter(darkenFilterFor(pressedRes));
            } break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Clear pressed state
                fillPaint.setColorFilter(darkenFilterFor(R.color.calculator_background_transparent));
                updateFillColor();
            } break;

            // Other actions such as moves return at once, so only press, release and cancel
            // trigger a redraw.
            default:
                return result;
        }

        invalidate();


        return result;
    }
}
