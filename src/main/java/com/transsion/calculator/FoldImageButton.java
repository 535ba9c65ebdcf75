/*
 * Draws a raised button shape behind an ImageButton's image and gives it press feedback. onLayout
 * shrinks the view's bounds by insetPx on each side and stores the result in width and height.
 * onDraw uses those to pick a rounded rectangle, a horizontal pill or a vertical pill, drawing up
 * to five offset shadow strokes before the fill and the image last. A touch swaps the fill to a
 * pressed color and fades alpha. On release an animator set fades out and back in, and its
 * listener restores the idle fill color. The static useDefaultTheme flag picks the colors, the
 * radius rules and whether the rectangle gets shadows.
 */
package com.transsion.calculator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewPropertyAnimator;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.transsion.calculator.utils.AnimationConstants;

public class FoldImageButton extends ImageButton {
    /**
     * Base offset for the five shadow layers: onDraw passes shadowStep*k for layer k, and in the
     * vertical pill this moves each shadow circle down by 1 to 5 px.
     */
    private static int shadowStep = 1;
    /**
     * Margin kept on every side: onLayout subtracts it from each edge, and onDraw shifts every
     * shape right and down by it, leaving insetPx of free space all round for the shadows.
     */
    private static int insetPx = DimensionUtils.dpToPx(7.0f);
    /**
     * Full opacity for Paint.setAlpha, used for the fill and the outer shadow paint.
     */
    protected static int maxAlpha = 255;
    /**
     * Alphas for shadowPaint1 through shadowPaint5. They fall as the shadow offset grows, so the
     * farthest layer is the faintest.
     */
    private static int shadowAlphaOuter = 214;
    private static int shadowAlphaMid = 171;
    private static int shadowAlphaInner = 127;
    private static int shadowAlphaDeep = 84;
    private static int shadowAlphaDeepest = 42;
    /**
     * Drawable height and width once the inset is removed. Both stay 0 until the first onLayout.
     */
    private int height = 0;
    private int bottom;
    /**
     * Corner radius in pixels for the rounded rectangle outside the default theme. It is halved
     * when the shape is at least twice as wide as tall.
     */
    private int defaultCornerRadius = 36;
    /**
     * Radius chosen by the last onDraw. The pills use half of the shorter side.
     */
    private int cornerRadius = 0;
    private int largeDivisor;
    private int left;
    /**
     * smallDivisor is set to 4 in the constructor. It divides the shorter side for the
     * default-theme radius when needRect is off and the shape is less than twice as wide as tall.
     */
    private int smallDivisor;
    /**
     * When true, onDraw always uses the rounded rectangle, and the default-theme radius divides by
     * 3. onDraw unboxes it, so it must stay non-null.
     */
    private Boolean needRect = Boolean.FALSE;
    /**
     * Gates all touch feedback in onTouchEvent, though super.onTouchEvent still runs when it is
     * false. It is unboxed, so keep it non-null.
     */
    private Boolean touchable = Boolean.TRUE;
    private int right;
    /**
     * Chooses between the two non-default fill colors. It has no effect on the fill when
     * useDefaultTheme is set.
     */
    private boolean originalShadow = false;
    private int top;
    private int width = 0;
    /**
     * While true, touches skip the pressed color and both fade animations.
     */
    protected boolean pressLocked = false;
    /**
     * fillPaint fills the button shape, and shadowPaint1 to shadowPaint5 draw the stacked shadow
     * strokes.
     */
    Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint outerShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint shadowPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint shadowPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint shadowPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint shadowPaint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint shadowPaint5 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Boolean useDefaultTheme = CalculatorUtils.isHios;
    private static final Boolean useAltTheme = CalculatorUtils.isXos;
    /**
     * First half of the release effect: fades alpha to 0.5 over 90 ms. Its end listener restores
     * the idle fill color.
     */
    ObjectAnimator pressAnimator = ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0.5f).setDuration(90L);
    /**
     * Brings alpha back to 1 over 10 ms. It runs only after pressAnimator ends.
     */
    ObjectAnimator releaseAnimator = ObjectAnimator.ofFloat(this, "alpha", 0.5f, 1.0f).setDuration(10L);
    AnimatorSet pressAnimatorSet = new AnimatorSet();
    /**
     * Attached only to pressAnimator, so the idle color comes back at the dimmest point of the
     * fade, before releaseAnimator brightens the button.
     */
    Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationEnd(Animator animator) {
            FoldImageButton.this.updateFillColor();
            FoldImageButton.this.invalidate();
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }
    };

    public FoldImageButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.smallDivisor = 4;
        this.largeDivisor = 8;
        // originalShadow is still false here, so outside the default theme the fill always starts
        // as the plain background color. setOriginalShadow can change it later.
        this.fillPaint.setColor(ContextCompat.getColor(getContext(), useDefaultTheme ? R.color.fold_button_contain_default : this.originalShadow ? R.color.calculator_background_xos_original_shadow : R.color.calculator_background_xos));
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setAlpha(maxAlpha);
        this.fillPaint.setAntiAlias(true);
        // outerShadowPaint is a 3 px stroke. The five layered paints below are 2 px strokes in the
        // same shadow color, with alphas running from shadowAlphaOuter down to shadowAlphaDeepest.
        this.outerShadowPaint.setStyle(Paint.Style.STROKE);
        this.outerShadowPaint.setAntiAlias(true);
        this.outerShadowPaint.setColor(ContextCompat.getColor(getContext(), R.color.fold_button_shadow_default));
        this.outerShadowPaint.setAlpha(maxAlpha);
        this.outerShadowPaint.setStrokeWidth(3.0f);
        this.outerShadowPaint.setStrokeJoin(Paint.Join.MITER);
        this.shadowPaint1.setStyle(Paint.Style.STROKE);
        this.shadowPaint1.setAntiAlias(true);
        this.shadowPaint1.setColor(ContextCompat.getColor(getContext(), R.color.fold_button_shadow_default));
        this.shadowPaint1.setAlpha(shadowAlphaOuter);
        this.shadowPaint1.setStrokeWidth(2.0f);
        this.shadowPaint1.setStrokeJoin(Paint.Join.MITER);
        this.shadowPaint2.setStyle(Paint.Style.STROKE);
        this.shadowPaint2.setAntiAlias(true);
        this.shadowPaint2.setColor(ContextCompat.getColor(getContext(), R.color.fold_button_shadow_default));
        this.shadowPaint2.setAlpha(shadowAlphaMid);
        this.shadowPaint2.setStrokeWidth(2.0f);
        this.shadowPaint2.setStrokeJoin(Paint.Join.MITER);
        this.shadowPaint3.setStyle(Paint.Style.STROKE);
        this.shadowPaint3.setAntiAlias(true);
        this.shadowPaint3.setColor(ContextCompat.getColor(getContext(), R.color.fold_button_shadow_default));
        this.shadowPaint3.setAlpha(shadowAlphaInner);
        this.shadowPaint3.setStrokeWidth(2.0f);
        this.shadowPaint3.setStrokeJoin(Paint.Join.MITER);
        this.shadowPaint4.setStyle(Paint.Style.STROKE);
        this.shadowPaint4.setAntiAlias(true);
        this.shadowPaint4.setColor(ContextCompat.getColor(getContext(), R.color.fold_button_shadow_default));
        this.shadowPaint4.setAlpha(shadowAlphaDeep);
        this.shadowPaint4.setStrokeWidth(2.0f);
        this.shadowPaint4.setStrokeJoin(Paint.Join.MITER);
        this.shadowPaint5.setStyle(Paint.Style.STROKE);
        this.shadowPaint5.setAntiAlias(true);
        this.shadowPaint5.setColor(ContextCompat.getColor(getContext(), R.color.fold_button_shadow_default));
        this.shadowPaint5.setAlpha(shadowAlphaDeepest);
        this.shadowPaint5.setStrokeWidth(2.0f);
        this.shadowPaint5.setStrokeJoin(Paint.Join.MITER);
        // The listener goes on pressAnimator and not on the set, so the fill color is reset
        // between the two fades.
        this.pressAnimator.addListener(this.animatorListener);
        // Plays the fade-out, then the fade-in. onTouchEvent restarts this set on each release.
        this.pressAnimatorSet.playSequentially(this.pressAnimator, this.releaseAnimator);
    }

    /**
     * Restores the idle fill color chosen from the theme flag and originalShadow. Callers must
     * invalidate for it to show.
     */
    protected void updateFillColor() {
        int colorRes;
        Paint paint = this.fillPaint;
        Resources resources = getResources();
        if (useDefaultTheme) {
            colorRes = R.color.fold_button_contain_default;
        } else {
            colorRes = this.originalShadow ? R.color.calculator_background_xos_original_shadow : R.color.calculator_background_xos;
        }
        paint.setColor(resources.getColor(colorRes));
    }

    public void setTouchable(Boolean bool) {
        this.touchable = bool;
    }

    public void setNeedRect(Boolean bool) {
        this.needRect = bool;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int radius;
        int h = this.height;
        // In the default theme, a button only becomes a rectangle if both sides are above 300 px
        // or needRect is set. Smaller default-theme buttons become pills.
        if ((h > 300 && this.width > 300) || this.needRect || !useDefaultTheme) {
            // Large buttons, forced rectangles and non-default themes use a rounded rectangle
            if (useDefaultTheme) {
                // Divides the shorter side by 4, or by 3 when needRect is set or width/height in
                // integer division is 2 or more. Example: width 400 and height 320 give 400/320 =
                // 1, so the radius is 320/4 = 80. Width 700 gives 2, so the radius is 320/3 = 106.
                radius = Math.min(h, this.width) / (!this.needRect && this.width / h < 2 ? this.smallDivisor : 3);
            } else if (this.width / h >= 2) {
                // Wide shapes outside the default theme get half the fixed radius: 36/2 = 18.
                radius = this.defaultCornerRadius / 2;
            } else {
                radius = this.defaultCornerRadius;
            }
            this.cornerRadius = radius;
            if (useDefaultTheme) {
                // Shadows are drawn before the fill so the fill covers their inner part. Outside
                // the default theme the rectangle has no shadow.
                FoldButton.drawShadowStack(canvas, this.width, h, insetPx, this.cornerRadius, shadowStep, this.shadowPaint1, this.shadowPaint2, this.shadowPaint3, this.shadowPaint4, this.shadowPaint5);
            }
            int inset = insetPx;
            // The shape spans insetPx to insetPx+width. Because width already had 2*insetPx
            // removed, insetPx is left free on the right and bottom as well.
            canvas.drawRoundRect(inset, inset, inset + this.width, inset + h, this.cornerRadius, this.cornerRadius, this.fillPaint);
        } else if (h <= this.width) {
            // Horizontal pill: half circles on the left and right joined by a rectangle
            this.cornerRadius = h / 2;
            // Five shadow bars at 1 to 5 times shadowStep, each with a fainter paint than the
            // last.
            FoldButton.drawRoundedBar(canvas, this.width, h, insetPx, this.cornerRadius, shadowStep, this.shadowPaint1);
            FoldButton.drawRoundedBar(canvas, this.width, this.height, insetPx, this.cornerRadius, shadowStep * 2, this.shadowPaint2);
            FoldButton.drawRoundedBar(canvas, this.width, this.height, insetPx, this.cornerRadius, shadowStep * 3, this.shadowPaint3);
            FoldButton.drawRoundedBar(canvas, this.width, this.height, insetPx, this.cornerRadius, shadowStep * 4, this.shadowPaint4);
            FoldButton.drawRoundedBar(canvas, this.width, this.height, insetPx, this.cornerRadius, shadowStep * 5, this.shadowPaint5);
            // Start 90 with sweep 180 runs clockwise from the bottom through the left to the top,
            // which gives the left half circle. The right arc below sweeps -180 to give the right
            // half.
            canvas.drawArc(insetPx, insetPx, insetPx + this.height, insetPx + this.height, 90.0f, 180.0f, true, this.fillPaint);
            // Fills the space between the two half circles, starting one radius in from each end.
            canvas.drawRect(insetPx + this.cornerRadius, insetPx, (insetPx + this.width) - this.cornerRadius, insetPx + this.height, this.fillPaint);
            canvas.drawArc((insetPx + this.width) - this.height, insetPx, insetPx + this.width, insetPx + this.height, 90.0f, -180.0f, true, this.fillPaint);
        } else {
            // Vertical pill: shadow circles below, then half circles on top and bottom joined by a rectangle
            this.cornerRadius = this.width / 2;
            // Full circles the size of the bottom cap, each pushed down by k*shadowStep. The fill
            // drawn afterwards covers them, so only their lower rims show.
            canvas.drawArc(insetPx, ((insetPx + h) - this.width) + shadowStep, insetPx + this.width, insetPx + h + shadowStep, 0.0f, 360.0f, true, this.shadowPaint1);
            canvas.drawArc(insetPx, ((insetPx + this.height) - this.width) + (shadowStep * 2), insetPx + this.width, insetPx + this.height + (shadowStep * 2), 0.0f, 360.0f, true, this.shadowPaint2);
            canvas.drawArc(insetPx, ((insetPx + this.height) - this.width) + (shadowStep * 3), insetPx + this.width, insetPx + this.height + (shadowStep * 3), 0.0f, 360.0f, true, this.shadowPaint3);
            canvas.drawArc(insetPx, ((insetPx + this.height) - this.width) + (shadowStep * 4), insetPx + this.width, insetPx + this.height + (shadowStep * 4), 0.0f, 360.0f, true, this.shadowPaint4);
            canvas.drawArc(insetPx, ((insetPx + this.height) - this.width) + (shadowStep * 5), insetPx + this.width, insetPx + this.height + (shadowStep * 5), 0.0f, 360.0f, true, this.shadowPaint5);
            // Start 0 with sweep -180 runs counterclockwise from the right over the top to the
            // left, which gives the top half circle. The bottom arc uses +180 for the lower half.
            canvas.drawArc(insetPx, insetPx, insetPx + this.width, insetPx + this.width, 0.0f, -180.0f, true, this.fillPaint);
            canvas.drawRect(insetPx, insetPx + this.cornerRadius, insetPx + this.width, (insetPx + this.height) - this.cornerRadius, this.fillPaint);
            canvas.drawArc(insetPx, (insetPx + this.height) - this.width, insetPx + this.width, insetPx + this.height, 0.0f, 180.0f, true, this.fillPaint);
        }
        // The image is drawn last so it sits over the shape.
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // l, t, r and b are in the parent's coordinates, but width and height depend only on their
        // differences: width = (r - l) - 2*insetPx. Example: a 200 px wide view with insetPx 20
        // gives width 160.
        this.left = l + insetPx;
        this.right = r - insetPx;
        this.top = t + insetPx;
        this.bottom = b - insetPx;
        this.height = this.bottom - this.top;
        this.width = this.right - this.left;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int colorRes;
        if (this.touchable) {
            int action = motionEvent.getAction();
            // Pressed look: switch to the pressed fill and drop alpha to 0.5, then animate back to
            // 1 after a tinyDuration delay, over tinyDuration.
            if (action == MotionEvent.ACTION_DOWN) {
                if (!this.pressLocked) {
                    if (useDefaultTheme || !this.originalShadow) {
                        colorRes = R.color.fold_button_contain_default_press;
                    } else {
                        colorRes = R.color.calculator_background_xos_shadow;
                    }
                    this.fillPaint.setColor(ContextCompat.getColor(getContext(), colorRes));
                    setAlpha(0.5f);
                    ViewPropertyAnimator animator = animate();
                    Long delay = AnimationConstants.tinyDuration;
                    animator.setStartDelay(delay).setDuration(delay).alpha(1.0f).start();
                    invalidate();
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Cancel first so a quick second tap restarts the fade from the beginning instead
                // of overlapping the running one.
                this.pressAnimatorSet.cancel();
                if (!this.pressLocked) {
                    this.pressAnimatorSet.start();
                    invalidate();
                }
            }
        }
        // Always delegates, so click handling runs whatever the values of touchable and
        // pressLocked.
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Stores the flag and picks the idle fill color at once. The view repaints with the new color
     * on its next draw.
     */
    public void setOriginalShadow(boolean originalShadow) {
        int colorRes;
        this.originalShadow = originalShadow;
        if (useDefaultTheme) {
            colorRes = R.color.fold_button_contain_default;
        } else {
            colorRes = originalShadow ? R.color.calculator_background_xos_original_shadow : R.color.calculator_background_xos;
        }
        this.fillPaint.setColor(ContextCompat.getColor(getContext(), colorRes));
    }
}
