/*
 * Draws a notification badge: a filled rounded rectangle that is a circle or a pill, with an
 * optional ring around it and an optional count inside. setRedPointType does all size work. It
 * derives width, height, radius, text metrics and both rects from the type, the current text and
 * the ring flag. onMeasure and onDraw only read those cached values. formatNumber and
 * setBackgroundColor rerun setRedPointType, which then invalidates and requests layout, so any
 * change to text, color or type redraws and re-measures the view.
 */
package com.transsion.widgetslib.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import util.DeviceUtils;
import widgetres.ColorIds;
import widgetres.StyleableIds;
import widgetres.ThemeAttrs;

public class BadgeView extends View {
    private int textSize;
    private int plusTextSize;
    private int textColor;
    private int backgroundColor;
    /**
     * Types 0 to 2 are plain dots with no visible text, and types 3 to 5 are text badges of
     * increasing height.
     */
    private int type;
    private Paint bgPaint;
    private Paint textPaint;
    /**
     * This is the horizontal padding on each side of the text, reduced by the ring width when a
     * ring is drawn.
     */
    private int inset;
    private int width, height;
    /**
     * Half the final height, so both ends of the rectangle are fully rounded.
     */
    private int radius;
    private String text;
    /**
     * Width of the digits at textSize plus, for a trailing '+', the width of that '+' at the
     * smaller plusTextSize.
     */
    private float textWidth;
    private RectF outerRect;
    private RectF innerRect;
    private boolean hasOuterCircle;
    private int outerCircleColor;
    /**
     * Ring thickness of 1 dp, added once on each side of both width and height when hasOuterCircle
     * is set.
     */
    private int outerCircleWidth;
    private Context context;
    /**
     * Width of '+' at plusTextSize, used to right-align the smaller plus sign inside textWidth.
     */
    private float plusWidth;


    /**
     * Uses the system display metrics rather than the view's context and truncates; at density
     * 2.75, 6 dp gives 16.5, stored as 16.
     */
    static int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }


    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textColor = Color.parseColor("#FFFFFF");
        type = 0;
        init(context, attrs);
    }

    /**
     * formatNumber below already calls setRedPointType before the background color and ring values
     * are read, so the last line recomputes the layout with the final attribute values.
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        innerRect = new RectF();
        outerRect = new RectF();
        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        TypedArray redPointStyleable = context.obtainStyledAttributes(attrs, StyleableIds.OSRedPointTextView);
        type = redPointStyleable.getInt(StyleableIds.OSRedPointTextView_osRedPointTextViewType, 0);
        text = formatNumber(redPointStyleable.getInt(StyleableIds.OSRedPointTextView_osRedPointTextViewNum, 0));
        hasOuterCircle = redPointStyleable.getBoolean(StyleableIds.OSRedPointTextView_osRedPointTextViewHaveOuterCircle, false);
        // Reads the theme's primary background attribute, which becomes the ring color when the
        // layout does not set one.
        TypedArray typedArray2 = context.obtainStyledAttributes(new int[]{ThemeAttrs.OsBgPrimary});
        backgroundColor = redPointStyleable.getColor(StyleableIds.OSRedPointTextView_osRedPointTextViewBg, DeviceUtils.getAttrColor(context, ThemeAttrs.os_warning_primary, ColorIds.os_warning_primary_hios));
        outerCircleColor = redPointStyleable.getColor(StyleableIds.OSRedPointTextView_osRedPointTextViewOutCircleBg, typedArray2.getColor(0, context.getColor(ColorIds.os_bg_primary_color)));
        // Both typed arrays are recycled only after every value has been read from them.
        typedArray2.recycle();
        redPointStyleable.recycle();
        outerCircleWidth = DeviceUtils.dpToPx(context, 1);
        setRedPointType(type);
    }

    /**
     * Stores the number as decimal text and shows values above 99 as "99+": 42 gives "42" and 150
     * gives "99+". It changes the text field as a side effect and re-lays out the badge with the
     * current type before returning the text.
     */
    public String formatNumber(int number) {
        text = "" + number;
        if (number > 99) {
            text = "99+";
        }
        setRedPointType(type);
        return text;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getRedPointType() {
        return type;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With a ring, the whole outer rect is filled in the ring color, then the inset inner rect
        // is filled on top. The inner radius shrinks by the ring width so the ring keeps an even
        // thickness around the curve.
        if (hasOuterCircle) {
            bgPaint.setColor(outerCircleColor);
            canvas.drawRoundRect(outerRect, radius, radius, bgPaint);
            bgPaint.setColor(backgroundColor);
            canvas.drawRoundRect(innerRect, radius - outerCircleWidth, radius - outerCircleWidth, bgPaint);
        } else {
            bgPaint.setColor(backgroundColor);
            canvas.drawRoundRect(outerRect, radius, radius, bgPaint);
        }
        // Types 0 to 2 set textSize to 0, so any text there is drawn at zero size.
        if (!TextUtils.isEmpty(text)) {
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // offset from the vertical center to the baseline that centers the text
            float strike = (fontMetrics.bottom - fontMetrics.top) / 2.0f - fontMetrics.bottom;
            // For example, with top -10 and bottom 3, strike is 6.5 - 3 = 3.5; at height 16 the
            // baseline is 8 + 3.5 = 11.5, truncated to 11.
            int baseline = (int) (height / 2 + strike);
            // Centres the measured text block inside the full width, which already includes the
            // insets and the ring.
            int x = (int) ((width - textWidth) / 2.0f);
            // The digits and the trailing '+' are drawn separately. The '+' uses the smaller
            // plusTextSize, its own vertical centring, and sits at the right edge of the text
            // block.
            if (text.contains("+")) {
                canvas.drawText(text.substring(0, text.length() - 1), x, baseline, textPaint);
                textPaint.setTextSize(plusTextSize);
                fontMetrics = textPaint.getFontMetrics();
                strike = (fontMetrics.bottom - fontMetrics.top) / 2.0f - fontMetrics.bottom;
                baseline = (int) (height / 2 + strike);
                canvas.drawText("+", x + (textWidth - plusWidth), baseline, textPaint);
                // Restores the digit size so the next draw and the next measurement start from
                // textSize.
                textPaint.setTextSize(textSize);
            } else {
                canvas.drawText(text, x, baseline, textPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size chosen by super is replaced with the cached badge size, so the parent's measure
        // specs have no effect on the result.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public void setBackgroundColor(int c) {
        backgroundColor = c;
        setRedPointType(this.type);
    }

    /**
     * Gives the dot diameter in dp: 8 for type 1, 12 for type 2, and 6 for every other type,
     * including the text types.
     */
    public static int getSizeForType(int type) {
        switch (type) {
            case 1:
                return 8;
            case 2:
                return 12;
            default:
                return 6;
        }
    }

    /**
     * Recomputes every size for the given type. Paints are recolored first so later drawing uses
     * the current colors.
     */
    public void setRedPointType(int type) {
        bgPaint.setColor(backgroundColor);
        textPaint.setColor(textColor);
        this.type = type;
        switch (type) {
            case 0:
                // Dot types produce a square of the given dp size, which the radius below turns
                // into a circle.
                height = dpToPx(6);
                inset = dpToPx(0);
                textSize = dpToPx(0);
                width = height;
                break;
            case 1:
                height = dpToPx(8);
                inset = dpToPx(0);
                textSize = dpToPx(0);
                width = height;
                break;
            case 2:
                height = dpToPx(12);
                inset = dpToPx(0);
                textSize = dpToPx(0);
                width = height;
                break;
            case 3:
                height = dpToPx(14);
                inset = dpToPx(4);
                if (hasOuterCircle) {
                    // The ring takes space out of the inset. After the two ring widths are added
                    // below, the horizontal size stays textWidth plus 8 dp, while the height grows
                    // by 2 dp.
                    inset = inset - outerCircleWidth;
                }
                textSize = dpToPx(9);
                plusTextSize = dpToPx(6);
                textPaint.setTextSize(textSize);
                if (TextUtils.isEmpty(text)) {
                    width = height;
                } else {
                    // For "99+", the digits "99" are measured at textSize and the '+' at
                    // plusTextSize, and the two widths are summed.
                    if (text.endsWith("+")) {
                        String originText = text.substring(0, text.length() - 1);
                        float originTextWidth = textPaint.measureText(originText);
                        textPaint.setTextSize(plusTextSize);
                        plusWidth = textPaint.measureText("+");
                        textWidth = originTextWidth + plusWidth;
                    } else {
                        textWidth = textPaint.measureText(text);
                    }
                    // For example, a textWidth of 20 px with an inset of 11 px gives a width of 42
                    // px before the ring is added.
                    width = (int) (textWidth + inset * 2);
                }
                break;
            case 4:
                height = dpToPx(16);
                inset = dpToPx(4);
                if (hasOuterCircle) {
                    inset = inset - outerCircleWidth;
                }
                textSize = dpToPx(10);
                plusTextSize = dpToPx(8);
                textPaint.setTextSize(textSize);
                if (TextUtils.isEmpty(text)) {
                    width = height;
                } else {
                    if (text.endsWith("+")) {
                        String originText = text.substring(0, text.length() - 1);
                        float originTextWidth = textPaint.measureText(originText);
                        textPaint.setTextSize(plusTextSize);
                        plusWidth = textPaint.measureText("+");
                        textWidth = originTextWidth + plusWidth;
                    } else {
                        textWidth = textPaint.measureText(text);
                    }
                    width = (int) (textWidth + inset * 2);
                }
                break;
            case 5:
                height = dpToPx(20);
                inset = dpToPx(4);
                if (hasOuterCircle) {
                    inset = inset - outerCircleWidth;
                }
                textSize = dpToPx(12);
                plusTextSize = dpToPx(8);
                textPaint.setTextSize(textSize);
                if (TextUtils.isEmpty(text)) {
                    width = height;
                } else {
                    if (text.endsWith("+")) {
                        String originText = text.substring(0, text.length() - 1);
                        float originTextWidth = textPaint.measureText(originText);
                        textPaint.setTextSize(plusTextSize);
                        plusWidth = textPaint.measureText("+");
                        textWidth = originTextWidth + plusWidth;
                    } else {
                        textWidth = textPaint.measureText(text);
                    }
                    width = (int) (textWidth + inset * 2);
                }
                break;
        }
        // Resets the paint to the digit size after measuring the '+' at plusTextSize.
        textPaint.setTextSize(textSize);
        if (hasOuterCircle) {
            width += outerCircleWidth * 2;
            height += outerCircleWidth * 2;
        }
        // The radius is taken after the ring enlarges the height, so the outer shape stays fully
        // rounded.
        radius = height / 2;
        // A single narrow digit would give a width below the height; clamping makes that badge a
        // circle instead of a tall oval.
        width = Math.max(width, height);
        outerRect.set(0, 0, width, height);
        if (hasOuterCircle) {
            // The inner rect is set only when a ring is drawn, and only onDraw's ring branch reads
            // it.
            innerRect.set(
                    outerCircleWidth,
                    outerCircleWidth,
                    width - outerCircleWidth,
                    height - outerCircleWidth
            );
        }
        // Redraws with the new colors and requests layout so onMeasure reports the new width and
        // height.
        invalidate();
        requestLayout();
    }
}
