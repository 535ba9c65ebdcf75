/*
 * Draws a calculator key whose background shape depends on layout size, theme and fold state, with
 * its text painted on top. onLayout turns the view bounds into an inset width and height, which
 * onDraw reads together with the expanded and animated flags from setFoldState. The expanded
 * state, or a non-themed build, gets a rounded rectangle. A collapsed themed key gets a capsule or
 * a vertical pill, with five fading outline copies stacked one shadowStep lower each. A touch
 * darkens the fill and dims the view, and a release replays a short alpha sequence whose first
 * half restores the normal fill color.
 */
package com.transsion.calculator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.transsion.calculator.utils.AnimationConstants;

public class FoldButton extends TextView {
    /**
     * Read once when the class loads, so this class never sees a later change to
     * CalculatorUtils.isHios.
     */
    private static final Boolean themeFlag = CalculatorUtils.isHios;
    /**
     * Vertical offset in pixels between successive shadow layers, so layer k is drawn k pixels
     * lower and the five layers reach 5 pixels below the shape.
     */
    private static int shadowStep = 1;
    /**
     * Inset on every side of the drawn shape, computed once at class load from
     * DimensionUtils.dpToPx(7.0f) and shared by all instances; onLayout subtracts it from both
     * edges and onDraw starts every shape at this offset.
     */
    private static int padding = DimensionUtils.dpToPx(7.0f);
    private static int fillAlpha = 255;
    /**
     * Alphas for shadow layers one to five, falling in roughly equal steps of about 42 from 214 to
     * 42, so lower layers fade out.
     */
    private static int shadowAlpha2 = 214;
    private static int shadowAlpha3 = 171;
    private static int shadowAlpha4 = 127;
    private static int shadowAlpha5 = 84;
    private static int shadowAlpha6 = 42;

    private static int animationDuration = 300;

    // Actual layout coordinates
    private int buttonHeight = 0;
    /**
     * Drawing width and height, equal to the view size minus padding on both sides; both stay 0
     * until the first onLayout.
     */
    private int buttonWidth = 0;

    /**
     * Edges of the inset area in the parent's coordinates, kept only as inputs to the width and
     * height.
     */
    private int contentLeft = 0;
    private int contentRight = 0;
    private int contentTop = 0;

    private int contentBottom = 0;
    private int cornerRadius = 0;
    /**
     * Rounded-rectangle radius for near-square keys; keys at least twice as wide as tall use half
     * of it.
     */
    private int defaultRadius = 36;

    // Fold state. On / Off
    private Boolean expanded = false;
    /**
     * Only read in the collapsed wide branch of onDraw, where it swaps the capsule fill for a
     * single circle on newer versions.
     */
    private boolean animated = false;

    /**
     * Paints are configured once in the constructor; drawing code only reads them, except that
     * touch handling and the press listener recolor fillPaint.
     */
    Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shadow paints are strokes rather than fills, so each layer shows only as an outline peeking
     * out below the filled shape.
     */
    Paint shadowPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint shadowPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint shadowPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint shadowPaint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint shadowPaint5 = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Press-release sequence: fade to half alpha over 90 ms, then back to full over 10 ms, played
     * in order by pressAnimatorSet.
     */
    ObjectAnimator pressDownAnimator
            = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.5f)
            .setDuration(90L);
    ObjectAnimator pressUpAnimator = ObjectAnimator.ofFloat(this, "alpha", 0.5f, 1f).setDuration(10);
    AnimatorSet pressAnimatorSet = new AnimatorSet();

    /**
     * Sets up all paints, then links the listener and the sequence so the fill color is restored
     * when the fade-down part ends.
     */
    public FoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(),themeFlag?R.color.fold_button_contain_default:R.color.calculator_background_xos));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAlpha(fillAlpha);
        fillPaint.setAntiAlias(true);

        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(),R.color.fold_button_shadow_default));
        outlinePaint.setAlpha(fillAlpha);
        outlinePaint.setStrokeWidth(3);
        outlinePaint.setStrokeJoin(Paint.Join.MITER);

        shadowPaint1.setStyle(Paint.Style.STROKE);
        shadowPaint1.setAntiAlias(true);
        shadowPaint1.setColor(androidx.core.content.ContextCompat.getColor(getContext(),R.color.fold_button_shadow_default));
        shadowPaint1.setAlpha(shadowAlpha2);
        shadowPaint1.setStrokeWidth(2);
        shadowPaint1.setStrokeJoin(Paint.Join.MITER);

        shadowPaint2.setStyle(Paint.Style.STROKE);
        shadowPaint2.setAntiAlias(true);
        shadowPaint2.setColor(androidx.core.content.ContextCompat.getColor(getContext(),R.color.fold_button_shadow_default));
        shadowPaint2.setAlpha(shadowAlpha3);
        shadowPaint2.setStrokeWidth(2);
        shadowPaint2.setStrokeJoin(Paint.Join.MITER);

        shadowPaint3.setStyle(Paint.Style.STROKE);
        shadowPaint3.setAntiAlias(true);
        shadowPaint3.setColor(androidx.core.content.ContextCompat.getColor(getContext(),R.color.fold_button_shadow_default));
        shadowPaint3.setAlpha(shadowAlpha4);
        shadowPaint3.setStrokeWidth(2);
        shadowPaint3.setStrokeJoin(Paint.Join.MITER);

        shadowPaint4.setStyle(Paint.Style.STROKE);
        shadowPaint4.setAntiAlias(true);
        shadowPaint4.setColor(androidx.core.content.ContextCompat.getColor(getContext(),R.color.fold_button_shadow_default));
        shadowPaint4.setAlpha(shadowAlpha5);
        shadowPaint4.setStrokeWidth(2);
        shadowPaint4.setStrokeJoin(Paint.Join.MITER);

        shadowPaint5.setStyle(Paint.Style.STROKE);
        shadowPaint5.setAntiAlias(true);
        shadowPaint5.setColor(androidx.core.content.ContextCompat.getColor(getContext(),R.color.fold_button_shadow_default));
        shadowPaint5.setAlpha(shadowAlpha6);
        shadowPaint5.setStrokeWidth(2);
        shadowPaint5.setStrokeJoin(Paint.Join.MITER);


        pressDownAnimator.addListener(pressAnimatorListener);
        pressAnimatorSet.playSequentially(pressDownAnimator, pressUpAnimator);

        setTypeface(null);
    }

    /**
     * Draws the lower outline of a capsule shifted down by shadowStep: a left half circle of
     * diameter buttonHeight, a mirrored right half circle, and a bottom line between their ends at
     * radius from each side; the top edge is left out, since the fill covers it.
     */
    public static void drawRoundedBar(Canvas canvas
            , int buttonWidth, int buttonHeight, int offset, int radius, int shadowStep, Paint paint) {
        canvas.drawArc(
                offset,
                offset+shadowStep,
                offset+buttonHeight,
                offset+buttonHeight+shadowStep
                ,90,180,false, paint);
        canvas.drawArc(
                offset+buttonWidth-buttonHeight,
                offset+shadowStep,
                offset+buttonWidth,
                offset+buttonHeight+shadowStep
                ,90,-180,false, paint);
        canvas.drawLine(
                offset+radius, offset+buttonHeight+shadowStep,
                offset+buttonWidth-radius, offset+buttonHeight+shadowStep, paint);
    }

    /**
     * Draws five rounded-rectangle outlines of the full key size, each step pixels lower than the
     * last, with p1 the closest and p5 the farthest.
     */
    public static void drawShadowStack(Canvas canvas, int buttonWidth, int buttonHeight,
                                       int offset, int radius, int step,
                                       Paint p1, Paint p2, Paint p3, Paint p4, Paint p5) {
        canvas.drawRoundRect(offset, offset+step, offset+buttonWidth, offset+buttonHeight+step, radius, radius, p1);
        canvas.drawRoundRect(offset, offset+step*2, offset+buttonWidth, offset+buttonHeight+step*2, radius, radius, p2);
        canvas.drawRoundRect(offset, offset+step*3, offset+buttonWidth, offset+buttonHeight+step*3, radius, radius, p3);
        canvas.drawRoundRect(offset, offset+step*4, offset+buttonWidth, offset+buttonHeight+step*4, radius, radius, p4);
        canvas.drawRoundRect(offset, offset+step*5, offset+buttonWidth, offset+buttonHeight+step*5, radius, radius, p5);
    }

    /**
     * Only stores the flags and schedules a redraw; no animation runs here. state must be
     * non-null, because onDraw unboxes it.
     */
    public void setFoldState(Boolean state, boolean animated) {
        expanded = state;
        this.animated = animated;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw our own background.
        if (expanded || !themeFlag) {
            // Themed keys use a third of the longer side; otherwise integer division picks the
            // radius, e.g. 300 by 120 gives 300/120 = 2, so 18, and 230 by 120 gives 1, so 36.
            if (themeFlag) {
                cornerRadius = Math.max(buttonHeight, buttonWidth) / 3;
            } else if (buttonWidth / buttonHeight >= 2) {
                cornerRadius = defaultRadius / 2;
            } else {
                cornerRadius = defaultRadius;
            }

            // Only themed keys get the stacked shadow outlines; they are drawn before the fill so
            // the fill covers their upper parts.
            if (themeFlag) {
                drawShadowStack(
                        canvas, buttonWidth, buttonHeight, padding, cornerRadius, shadowStep
                        , shadowPaint1, shadowPaint2, shadowPaint3, shadowPaint4, shadowPaint5);
            }

            // Fill
            canvas.drawRoundRect(padding, padding,
                    padding+buttonWidth, padding+buttonHeight
                    , cornerRadius, cornerRadius, fillPaint);

        } else {
            // Tall collapsed key: a vertical pill whose end caps are half circles of diameter
            // buttonWidth, with shadows as circle outlines under its bottom cap.
            if (buttonHeight > buttonWidth) {
                cornerRadius = buttonWidth / 2;
                // Shadows

                canvas.drawArc(
                        padding,
                        padding+buttonHeight-buttonWidth+shadowStep,
                        padding+buttonWidth,
                        padding+buttonHeight+shadowStep,
                        0, 360, true, shadowPaint1
                );
                canvas.drawArc(
                        padding,
                        padding+buttonHeight-buttonWidth+shadowStep*2,
                        padding+buttonWidth,
                        padding+buttonHeight+shadowStep*2,
                        0, 360, true, shadowPaint2
                );
                canvas.drawArc(
                        padding,
                        padding+buttonHeight-buttonWidth+shadowStep*3,
                        padding+buttonWidth,
                        padding+buttonHeight+shadowStep*3,
                        0, 360, true, shadowPaint3
                );
                canvas.drawArc(
                        padding,
                        padding+buttonHeight-buttonWidth+shadowStep*4,
                        padding+buttonWidth,
                        padding+buttonHeight+shadowStep*4,
                        0, 360, true, shadowPaint4
                );
                canvas.drawArc(
                        padding,
                        padding+buttonHeight-buttonWidth+shadowStep*5,
                        padding+buttonWidth,
                        padding+buttonHeight+shadowStep*5,
                        0, 360, true, shadowPaint5
                );

                // Fill
                canvas.drawArc(
                        padding,
                        padding,
                        padding+buttonWidth,
                        padding+buttonWidth,
                        0,-180,true, fillPaint);
                // The middle rectangle runs from one cap center to the other, so it joins the top
                // half circle and the bottom half circle.
                canvas.drawRect(padding, padding+cornerRadius,
                        padding+buttonWidth, padding+buttonHeight-cornerRadius
                        , fillPaint);
                canvas.drawArc(
                        padding,
                        padding + buttonHeight - buttonWidth,
                        padding + buttonWidth,
                        padding + buttonHeight,
                        0, 180, true, fillPaint);
            } else {
                // Wide or square collapsed key: a horizontal capsule with end caps of diameter
                // buttonHeight.
                cornerRadius = buttonHeight / 2;

                {
                    // Outer shadow
                    drawRoundedBar(
                            canvas,
                            buttonWidth,
                            buttonHeight,
                            padding,
                            cornerRadius,
                            shadowStep,
                            shadowPaint1);

                    drawRoundedBar(
                            canvas,
                            buttonWidth,
                            buttonHeight,
                            padding,
                            cornerRadius,
                            shadowStep*2,
                            shadowPaint2);

                    drawRoundedBar(
                            canvas,
                            buttonWidth,
                            buttonHeight,
                            padding,
                            cornerRadius,
                            shadowStep*3,
                            shadowPaint3);

                    drawRoundedBar(
                            canvas,
                            buttonWidth,
                            buttonHeight,
                            padding,
                            cornerRadius,
                            shadowStep*4,
                            shadowPaint4);

                    drawRoundedBar(
                            canvas,
                            buttonWidth,
                            buttonHeight,
                            padding,
                            cornerRadius,
                            shadowStep*5,
                            shadowPaint5);


                    // Fill
                    if (animated && CalculatorUtils.isVersion1501OrAbove()) {
                        // Full circle of diameter buttonHeight at the left end only, used instead
                        // of the capsule when animated is set and the version check passes.
                        canvas.drawArc(
                                padding,
                                padding,
                                padding+buttonHeight,
                                padding+buttonHeight,
                                0,
                                360,
                                true,
                                fillPaint
                        );
                    } else {
                        // Capsule fill: left half circle, middle rectangle inset by the radius on
                        // both sides, then right half circle.
                        canvas.drawArc(
                                padding,
                                padding,
                                padding + buttonHeight,
                                padding + buttonHeight,
                                90, 180, true, fillPaint);
                        canvas.drawRect(padding + cornerRadius, padding,
                                padding + buttonWidth - cornerRadius, padding + buttonHeight
                                , fillPaint);
                        canvas.drawArc(
                                padding + buttonWidth - buttonHeight,
                                padding,
                                padding + buttonWidth,
                                padding + buttonHeight,
                                90, -180, true, fillPaint);
                    }

                }
            }
        }
        // Called last so the TextView text is painted over the custom shape.
        super.onDraw(canvas);
    }

    /**
     * Width and height are the bounds minus padding twice, e.g. a 200-pixel-wide view with a
     * padding of 20 gives buttonWidth 160.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        contentLeft = left + padding;
        contentRight = right - padding;
        contentTop = top + padding;
        contentBottom = bottom - padding;

        buttonHeight = contentBottom - contentTop;
        buttonWidth = contentRight - contentLeft;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only the end callback acts, and it is attached to pressDownAnimator alone, so the fill color
     * returns 90 ms into the release sequence.
     */
    Animator.AnimatorListener pressAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Restores the same theme-dependent color the constructor chose, undoing the pressed
            // color set on ACTION_DOWN.
            fillPaint.setColor(getResources().getColor(themeFlag?R.color.fold_button_contain_default:R.color.calculator_background_xos));
            invalidate();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * A touch-down shows the pressed color at half alpha and starts fading back after a short
     * delay; a release or cancel restarts the sequence from its start.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                fillPaint.setColor(getResources().getColor(R.color.fold_button_contain_default_press));
                setAlpha(0.5f);
                animate().setStartDelay(AnimationConstants.tinyDuration).alpha(1.0f).start();
                invalidate();
            } break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Cancelling first lets a quick repeated release restart the sequence instead of
                // overlapping a running one.
                pressAnimatorSet.cancel();
                pressAnimatorSet.start();
                invalidate();
            } break;

        }

        // Returns the TextView result so normal click handling still happens after the visual
        // changes.
        return super.onTouchEvent(event);
    }
}
