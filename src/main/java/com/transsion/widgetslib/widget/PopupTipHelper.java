/*
 * Builds and shows a popup tip attached to an anchor view, with an arrow pointing at the anchor
 * from one of eight placements chosen by the gravity argument. showPopupTip inflates a layout and
 * arranges the arrow and text container with RelativeLayout rules for that gravity. It sizes the
 * window from the measured text, capped by a fraction of the screen width, and shows it at the
 * anchor with a scale-and-fade transition. Final placement happens later, in an outline provider
 * on the text view, which recomputes the window offset, size, arrow shift and animation pivot from
 * the anchor's screen position. rotateDrawable renders the arrow sideways for the start and end
 * placements, and small helpers read cutout insets and the laid-out height of the text lines.
 */
package com.transsion.widgetslib.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.transition.TransitionValues;
import android.transition.Visibility;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.transsion.calculator.R;

import v5.DebugLog;

import z5.DeviceUtils;

public class PopupTipHelper {
    /**
     * Tag passed to every DebugLog call in this class.
     */
    private static final String TAG = "a";

    /**
     * Returns a new ARGB_8888 bitmap holding the drawable turned by degrees about its center,
     * sized to the bounding box of the turned intrinsic rect. The drawable needs a positive
     * intrinsic width and height, because Bitmap.createBitmap rejects zero or negative sizes.
     * Example: a 20x10 drawable at 90 degrees gives a 10x20 bitmap.
     */
    public static Bitmap rotateDrawable(Drawable drawable, float degrees) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        RectF srcRectF = new RectF();
        srcRectF.set(0, 0, width, height);
        // Java's remainder keeps the sign, so -360 and 720 both give 0 here and the drawable is
        // copied unturned and unfiltered.
        boolean needRotate = (degrees % 360) != 0;
        RectF dstRectF = new RectF();
        if (needRotate) {
            Matrix matrix = new Matrix();
            matrix.setRotate(degrees);
            // setRotate turns about the origin, but mapRect only yields the bounding box, whose
            // width and height do not depend on the pivot.
            matrix.mapRect(dstRectF, srcRectF);
        } else {
            dstRectF.set(srcRectF);
        }
        Bitmap bitmap = Bitmap.createBitmap((int) dstRectF.width(), (int) dstRectF.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (needRotate) {
            // Filtering and anti-aliasing smooth the edges that rotation resamples.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            // Turning about the source center leaves that center at (sw/2, sh/2); this shift moves
            // it to the bitmap center. For 20x10 at 90 degrees the shift is (-5, 5), so the turned
            // shape covers x 0..10 and y 0..20. For multiples of 180 the box equals the source, so
            // the shift would be zero and is skipped.
            if (degrees % 180 != 0) {
                canvas.translate((dstRectF.width() - srcRectF.width()) / 2, (dstRectF.height() - srcRectF.height()) / 2);
            }
            canvas.rotate(degrees, srcRectF.centerX(), srcRectF.centerY());
        }
        // Bounds are set to the unturned size because the canvas transform, not the bounds, does
        // the turning.
        drawable.setBounds(0, 0, (int) srcRectF.width(), (int) srcRectF.height());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns null when the view has no display, for example before it is attached; the inset
     * helpers then report 0.
     */
    private static DisplayCutout getDisplayCutout(View view) {
        Display display = view.getDisplay();
        return display != null ? display.getCutout() : null;
    }

    private static int getCutoutSafeInsetLeft(View view) {
        DisplayCutout displayCutout = getDisplayCutout(view);
        if (displayCutout == null) {
            return 0;
        }
        return displayCutout.getSafeInsetLeft();
    }

    private static int getCutoutSafeInsetRight(View view) {
        DisplayCutout displayCutout = getDisplayCutout(view);
        if (displayCutout == null) {
            return 0;
        }
        return displayCutout.getSafeInsetRight();
    }

    /**
     * Sums the vertical padding and the height of every laid-out text line. Before layout
     * getLineCount returns 0, so only the padding is returned. Example: two 40 px lines with 8 px
     * top and bottom padding give 96.
     */
    private static int getTextBlockHeight(TextView textView) {
        int textViewHeight = textView.getPaddingTop() + textView.getPaddingBottom();
        int lineCount = textView.getLineCount();
        Rect bounds = new Rect();
        for (int i = 0; i < lineCount; i++) {
            bounds.setEmpty();
            textView.getLineBounds(i, bounds);
            textViewHeight += bounds.height();
        }
        return textViewHeight;
    }

    /**
     * Returns the shown window, or null when the anchor is null, the arrow drawable cannot be
     * loaded for a side placement, or gravity is not one of the eight exact combinations handled
     * below. xOffset and yOffset are added to every position the window later gets.
     */
    public static PopupWindow showPopupTip(View anchor, String text, int gravity, int xOffset, int yOffset) {
        if (anchor == null) {
            return null;
        }
        boolean rtl = anchor.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        final Context context = anchor.getContext();
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Two width weights: the slide one caps the plain and END placements above or below the
        // anchor; the center one caps the centered and side placements.
        float maxWidthSlideWeight = DeviceUtils.getDimenFloat(context, R.dimen.os_pop_tip_slide_width_weight);
        float maxWidthCenterWeight = DeviceUtils.getDimenFloat(context, R.dimen.os_pop_tip_center_width_weight);
        final int screenWidth;
        // Tablets in landscape size against the real screen width; every other device uses
        // DeviceUtils.getScreenWidth.
        if (DeviceUtils.isTablet(context) && DeviceUtils.isLandscape(context)) {
            screenWidth = DeviceUtils.getRealScreenWidth(context);
        } else {
            screenWidth = DeviceUtils.getScreenWidth(context);
        }
        // Fixed sizes in pixels: a 6 dp gap between anchor and popup, 12 dp used as corner radius
        // and as the least arrow inset, and 8 dp kept from the screen edge. At density 3 these are
        // 18, 36 and 24 px.
        final int edgeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm);
        final int paddingLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm);
        final int sideMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm);
        // Width caps as a fraction of the screen; for example 1080 px with a weight of 0.8 gives
        // 864 px.
        final int maxWidthSpaceCenter = (int) (screenWidth * maxWidthCenterWeight);
        int maxWidth = (int) (screenWidth * maxWidthSlideWeight);
        int popupWidthMax = maxWidth;
        DebugLog.debug(TAG, "show: maxWidthSlideWeight = "
                + maxWidthSlideWeight + " maxWidthCenterWeight = " + maxWidthCenterWeight + " maxWidthSpaceCenter = " + maxWidthSpaceCenter
                + " popupWidthMax = " + popupWidthMax + " screenWidth = " + screenWidth);
        final int finalScreenWidth = screenWidth;
        final View popupView = View.inflate(context, R.layout.os_popup_tip_layout, null);
        final View arrow = popupView.findViewById(R.id.os_popup_tip_arrow);
        final TextView textView = popupView.findViewById(R.id.os_popup_tip_text);
        // The close button may be absent from the layout; it is null-checked before a listener is
        // attached.
        ImageView mCloseBtn = popupView.findViewById(R.id.os_popup_tip_close);
        final RelativeLayout mContentParent = popupView.findViewById(R.id.os_popup_tip_text_father);
        RelativeLayout.LayoutParams rlParams = null;
        // Below-anchor group: content is laid out under the arrow, so the arrow sits on top
        // pointing up. Only the centered variant centers the arrow by rule; the plain and END
        // variants get their arrow position from translation in the outline provider.
        if (gravity == Gravity.BOTTOM || gravity == (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL) || gravity == (Gravity.BOTTOM | Gravity.END)) {
            RelativeLayout.LayoutParams lp = null;
            if (gravity == (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)) {
                lp = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                arrow.setLayoutParams(lp);
                popupWidthMax = maxWidthSpaceCenter;
            }
            rlParams = (RelativeLayout.LayoutParams) mContentParent.getLayoutParams();
            rlParams.addRule(RelativeLayout.BELOW, R.id.os_popup_tip_arrow);
        }

        // Above-anchor group: the arrow moves to the parent bottom and is turned 180 degrees to
        // point down, with the content laid out over it.
        if (gravity == Gravity.TOP || gravity == (Gravity.TOP | Gravity.CENTER_HORIZONTAL) || gravity == (Gravity.TOP | Gravity.END)) {
            final float rotation = 180.0f;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            if (gravity == (Gravity.TOP | Gravity.CENTER_HORIZONTAL)) {
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                popupWidthMax = maxWidthSpaceCenter;
            }
            arrow.setLayoutParams(lp);
            arrow.setRotation(rotation);
            rlParams = (RelativeLayout.LayoutParams) mContentParent.getLayoutParams();
            rlParams.addRule(RelativeLayout.ABOVE, R.id.os_popup_tip_arrow);
        }
        // Popup before the anchor: the arrow sits at the parent end, its width and height dimens
        // are swapped because the image is turned 90 degrees, and its background becomes the
        // turned bitmap.
        if (gravity == (Gravity.START | Gravity.CENTER_VERTICAL)) {
            Drawable arrowImage = ContextCompat.getDrawable(context, R.drawable.os_popup_tip_arrow);
            if (arrowImage == null) {
                return null;
            }
            final float rotation = 90.0f;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_END);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.width = resources.getDimensionPixelOffset(R.dimen.os_popup_tip_arrow_height);
            lp.height = resources.getDimensionPixelOffset(R.dimen.os_popup_tip_arrow_width);
            arrow.setLayoutParams(lp);
            arrow.setBackground(new BitmapDrawable(resources, rotateDrawable(arrowImage, rotation)));
            rlParams = (RelativeLayout.LayoutParams) mContentParent.getLayoutParams();
            rlParams.addRule(RelativeLayout.START_OF, R.id.os_popup_tip_arrow);
            rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
            popupWidthMax = maxWidthSpaceCenter;
        }
        // Mirror of the start case: the arrow is turned -90 degrees and sits at the parent start,
        // with the content after it.
        if (gravity == (Gravity.END | Gravity.CENTER_VERTICAL)) {
            Drawable arrowImage = ContextCompat.getDrawable(context, R.drawable.os_popup_tip_arrow);
            if (arrowImage == null) {
                return null;
            }
            final float rotation = -90.0f;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_START);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.width = resources.getDimensionPixelOffset(R.dimen.os_popup_tip_arrow_height);
            lp.height = resources.getDimensionPixelOffset(R.dimen.os_popup_tip_arrow_width);
            arrow.setLayoutParams(lp);
            arrow.setBackground(new BitmapDrawable(resources, rotateDrawable(arrowImage, rotation)));
            rlParams = (RelativeLayout.LayoutParams) mContentParent.getLayoutParams();
            rlParams.addRule(RelativeLayout.END_OF, R.id.os_popup_tip_arrow);
            rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
            popupWidthMax = maxWidthSpaceCenter;
        }
        // Gravity is compared for exact equality, so any value outside the eight combinations
        // leaves rlParams null and nothing is shown.
        if (rlParams == null) {
            return null;
        }
        mContentParent.setLayoutParams(rlParams);
        textView.setText(text);
        // Width needed to show the text on one line plus horizontal padding, capped by the
        // placement's limit. Example: 72 px padding and 500 px of text give 572; 1000 px of text
        // against an 864 px cap gives 864, and the text wraps.
        int padding = textView.getPaddingStart() + textView.getPaddingEnd();
        int popupWidthTmp = (int) (padding + textView.getPaint().measureText(text));
        int popupWidth = Math.min(popupWidthTmp, popupWidthMax);
        // textRemainSpace is only logged.
        int textRemainSpace = popupWidthMax - textView.getPaddingStart() - textView.getPaddingEnd();
        DebugLog.info(TAG, "showPopupTip, textRemainSpace: "
                + textRemainSpace + ", popupWidthTmp: " + popupWidthTmp + ", popupWidthMax: " + popupWidthMax + ", popupWidth: " + popupWidth);
        final PopupWindow popupWindow = new PopupWindow(popupView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // An empty ColorDrawable gives a transparent background; together with outside touchable,
        // a touch outside the window dismisses it.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setContentView(popupView);
        // With overlap on, the window's y is measured from the anchor's top, which is why later
        // updates add the anchor height for placements below and subtract the popup height for
        // those above.
        popupWindow.setOverlapAnchor(true);
        popupWindow.setOutsideTouchable(true);
        // One transition serves both enter and exit: it scales popupView from 0 to 1 with alpha,
        // or back, over 250 ms about the pivot set in the outline provider, whatever view it is
        // passed.
        Visibility transition = new Visibility() {
            @Override
            public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
                ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(popupView,
                        PropertyValuesHolder.ofFloat(View.SCALE_X, 0, 1.0f),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, 0, 1.0f),
                        PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1.0f));
                oa.setDuration(250);
                oa.setInterpolator(AnimationUtils.loadInterpolator(context, R.interpolator.os_popup_tip_interpolator));
                return oa;
            }

            @Override
            public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
                ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(popupView,
                        PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 0),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 0),
                        PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0));
                oa.setDuration(250);
                oa.setInterpolator(AnimationUtils.loadInterpolator(context, R.interpolator.os_popup_tip_interpolator));
                return oa;
            }
        };
        popupWindow.setEnterTransition(transition);
        popupWindow.setExitTransition(transition);
        // Clipping is off so the window may pass the screen bounds; the code keeps its own side
        // margin instead.
        popupWindow.setClippingEnabled(false);
        // The first show uses only the caller's offsets; the outline provider corrects the
        // position once the outline is computed.
        popupWindow.showAsDropDown(anchor, xOffset, yOffset);
        // Clipping to the outline makes the platform ask the provider below, which rounds the
        // corners and also places the window.
        textView.setClipToOutline(true);
        final int finalPopupWidth = popupWidth;
        // Positions the popup and its arrow each time the outline of the text is requested
        textView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Corners are rounded with the 12 dp radius.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), paddingLeftRight);
                int[] onScreenXy = new int[2];
                // If the anchor starts closer than sideMargin to the left screen edge, the popup
                // shifts right by the shortfall. Example: anchor x 10 and margin 24 give a 14 px
                // shift.
                if (gravity == Gravity.BOTTOM) {
                    anchor.getLocationOnScreen(onScreenXy);

                    int xOffsetBelow = 0;
                    if (onScreenXy[0] < sideMargin) {
                        xOffsetBelow = sideMargin - onScreenXy[0];
                    }

                    popupWindow.update(anchor, xOffset + xOffsetBelow, anchor.getHeight() + edgeMargin + yOffset, finalPopupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

                    int minTranslationX = paddingLeftRight;
                    // Centers the arrow under the anchor, less the shift, with a floor of
                    // paddingLeftRight. Example: anchor 120, arrow 30 and shift 14 give 45 - 14 =
                    // 31, raised to 36 at density 3. RTL flips the sign.
                    int translation = (anchor.getWidth() - arrow.getWidth()) / 2 - xOffsetBelow;
                    if (translation < minTranslationX) {
                        translation = minTranslationX;
                    }
                    if (rtl) {
                        translation = -translation;
                    }
                    arrow.setTranslationX(translation);
                    // The pivot sits at the arrow so the scale grows out of the arrow; pivotY 0
                    // grows it downward from the top edge.
                    popupView.setPivotX(rtl ? arrow.getX() : arrow.getTranslationX() + arrow.getWidth() / 2.f);
                    popupView.setPivotY(0);
                }
                if (gravity == (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)) {
                    // center the popup on the anchor
                    int translation = (int) ((anchor.getWidth() - finalPopupWidth) / 2.f);
                    if (rtl) {
                        translation = -translation;
                    }
                    // Example: a 120 px anchor and 572 px popup give -226, so the popup overhangs
                    // the anchor by 226 px on each side; the pivot is the popup's center.
                    popupWindow.update(anchor, translation + xOffset, anchor.getHeight() + edgeMargin + yOffset, finalPopupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

                    popupView.setPivotX(popupView.getWidth() / 2.f);
                    popupView.setPivotY(0);
                }
                if (gravity == (Gravity.BOTTOM | Gravity.END)) {
                    anchor.getLocationOnScreen(onScreenXy);

                    int xOffsetOverflow = 0;
                    // Outside multi-window mode, overflow is how far the anchor's end plus
                    // sideMargin passes the screen width. Example: screen 1080, anchor x 980,
                    // width 90, margin 24 gives 1094, so overflow is 14.
                    if (onScreenXy[0] + anchor.getWidth() + sideMargin > finalScreenWidth
                            && !DeviceUtils.isMultiWindow(context)) {
                        xOffsetOverflow = onScreenXy[0] + anchor.getWidth() + sideMargin - finalScreenWidth;
                    }
                    // Aligns the popup's end with the anchor's end, pulled in by the overflow.
                    // Continuing: 572 - 90 + 14 = 496, so in LTR the popup starts at 980 - 496 =
                    // 484 and ends at 1056, 24 px from the edge.
                    int xOffsetEnd = finalPopupWidth - anchor.getWidth() + xOffsetOverflow;

                    if (rtl) {
                        popupWindow.update(anchor, xOffset + xOffsetEnd, anchor.getHeight() + edgeMargin + yOffset, finalPopupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                    } else {
                        popupWindow.update(anchor, xOffset - xOffsetEnd, anchor.getHeight() + edgeMargin + yOffset, finalPopupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }

                    // Arrow shift from the popup start to under the anchor's center, then capped
                    // so the arrow stays paddingLeftRight from the end. Continuing with a 30 px
                    // arrow: 572 - 30 - 30 + 14 = 526, capped at 572 - 30 - 36 = 506.
                    int translation = finalPopupWidth - arrow.getWidth() - (anchor.getWidth() - arrow.getWidth()) / 2 + xOffsetOverflow;
                    translation = Math.min(translation, popupView.getWidth() - arrow.getWidth() - paddingLeftRight);
                    if (rtl) {
                        translation = -translation;
                    }
                    arrow.setTranslationX(translation);
                    popupView.setPivotX(rtl ? arrow.getX() : arrow.getTranslationX() + arrow.getWidth() / 2.f);
                    popupView.setPivotY(0);
                }
                if (gravity == Gravity.TOP) {
                    anchor.getLocationOnScreen(onScreenXy);

                    int xOffsetTop = 0;
                    if (onScreenXy[0] < sideMargin) {
                        xOffsetTop = sideMargin - onScreenXy[0];
                    }

                    // Before the first layout the height is unknown, so a 1 px placeholder is
                    // used; once laid out, the height is the text block plus the arrow. Example:
                    // 96 + 30 = 126 with an 18 px gap gives y = -144, putting the bottom 18 px
                    // above the anchor top.
                    int wrapContent = 1;
                    int height;
                    if (popupView.getHeight() > 0) {
                        height = getTextBlockHeight(textView) + arrow.getHeight();
                    } else {
                        height = wrapContent;
                    }
                    popupWindow.update(anchor, xOffset + xOffsetTop, -edgeMargin - height + yOffset, finalPopupWidth, height);

                    int translation = (anchor.getWidth() - arrow.getWidth()) / 2 - xOffsetTop;
                    int minTranslationX = paddingLeftRight;
                    if (translation < minTranslationX) {
                        translation = minTranslationX;
                    }
                    if (rtl) {
                        translation = -translation;
                    }
                    arrow.setTranslationX(translation);
                    popupView.setPivotX(rtl ? arrow.getX() : arrow.getTranslationX() + arrow.getWidth() / 2.f);
                    // pivotY at the bottom edge makes the scale grow upward from the arrow.
                    popupView.setPivotY(popupView.getHeight());
                }
                if (gravity == (Gravity.TOP | Gravity.CENTER_HORIZONTAL)) {
                    // Same height rule as the plain top case, with the popup centered on the
                    // anchor as in the centered bottom case.
                    int wrapContent = 1;
                    int height;
                    if (popupView.getHeight() > 0) {
                        height = getTextBlockHeight(textView) + arrow.getHeight();
                    } else {
                        height = wrapContent;
                    }
                    // center the popup on the anchor
                    int translation = (int) ((anchor.getWidth() - finalPopupWidth) / 2.f);
                    if (rtl) {
                        translation = -translation;
                    }
                    popupWindow.update(anchor, translation + xOffset, -edgeMargin - height + yOffset, finalPopupWidth, height);

                    popupView.setPivotX(popupView.getWidth() / 2.f);
                    popupView.setPivotY(popupView.getHeight());
                }
                // Mirrors the bottom END case, using the top placement's height and y.
                if (gravity == (Gravity.TOP | Gravity.END)) {
                    anchor.getLocationOnScreen(onScreenXy);

                    int xOffsetOverflow = 0;
                    if (onScreenXy[0] + anchor.getWidth() + sideMargin > finalScreenWidth
                            && !DeviceUtils.isMultiWindow(context)) {
                        xOffsetOverflow = onScreenXy[0] + anchor.getWidth() + sideMargin - finalScreenWidth;
                    }
                    int xOffsetEnd = finalPopupWidth - anchor.getWidth() + xOffsetOverflow;

                    int wrapContent = 1;
                    int height;
                    if (popupView.getHeight() > 0) {
                        height = getTextBlockHeight(textView) + arrow.getHeight();
                    } else {
                        height = wrapContent;
                    }
                    if (rtl) {
                        popupWindow.update(anchor, xOffset + xOffsetEnd, -edgeMargin - height + yOffset, finalPopupWidth, height);
                    } else {
                        popupWindow.update(anchor, xOffset - xOffsetEnd, -edgeMargin - height + yOffset, finalPopupWidth, height);
                    }
                    int translation = finalPopupWidth - arrow.getWidth() - (anchor.getWidth() - arrow.getWidth()) / 2 + xOffsetOverflow;
                    translation = Math.min(translation, popupView.getWidth() - arrow.getWidth() - paddingLeftRight);
                    if (rtl) {
                        translation = -translation;
                    }
                    arrow.setTranslationX(translation);
                    popupView.setPivotX(rtl ? arrow.getX() : arrow.getTranslationX() + arrow.getWidth() / 2.f);
                    popupView.setPivotY(popupView.getHeight());
                }
                // Room before the anchor: its x minus two side margins and the left cutout inset,
                // capped by the center width, plus half a side margin, capped by popup plus arrow
                // width. Example: x 400, margin 24, no cutout gives 352, then 364, and stays 364
                // against 602.
                if (gravity == (Gravity.START | Gravity.CENTER_VERTICAL)) {
                    anchor.getLocationOnScreen(onScreenXy);

                    int cutoutSafeMarginLeft = getCutoutSafeInsetLeft(view);
                    int maxTextWidth = maxWidthSpaceCenter;
                    int maxXOffset = (int) (onScreenXy[0] - sideMargin * 2 - cutoutSafeMarginLeft);
                    int spaceWidth = Math.min(maxXOffset, maxTextWidth);
                    spaceWidth = (int) ((float) sideMargin * 0.5f + spaceWidth);
                    spaceWidth = Math.min(spaceWidth, finalPopupWidth + arrow.getWidth());

                    int wrapContent = 1;
                    int height;
                    if (popupView.getHeight() > 0) {
                        // The arrow sits beside the text here, so the height is the text block
                        // alone; y centers it on the anchor.
                        height = getTextBlockHeight(textView);
                    } else {
                        height = wrapContent;
                    }
                    // x = -gap - width ends the window edgeMargin before the anchor's start.
                    popupWindow.update(anchor, -edgeMargin - spaceWidth + xOffset, (anchor.getHeight() - height) / 2 + yOffset, spaceWidth, height);
                    // The pivot at the end edge and middle makes the tip grow out of the arrow
                    // toward the start.
                    popupView.setPivotX(popupView.getWidth());
                    popupView.setPivotY(popupView.getHeight() / 2.f);
                }
                if (gravity == (Gravity.END | Gravity.CENTER_VERTICAL)) {
                    anchor.getLocationOnScreen(onScreenXy);

                    // Insets come from the display of the view whose outline is requested, the
                    // text view.
                    int cutoutSafeMarginLeft = getCutoutSafeInsetLeft(view);
                    int marginRight = getCutoutSafeInsetRight(view);
                    int maxTextWidth = maxWidthSpaceCenter;
                    // Room after the anchor: screen width minus the anchor's end and two side
                    // margins, with the left cutout inset added and the right one taken off.
                    int maxXOffset = (int) (finalScreenWidth - (onScreenXy[0] + anchor.getWidth())
                            - sideMargin * 2 + cutoutSafeMarginLeft - marginRight);
                    int spaceWidth = Math.min(maxXOffset, maxTextWidth);
                    spaceWidth = (int) ((float) sideMargin * 0.5f + spaceWidth);
                    spaceWidth = Math.min(spaceWidth, finalPopupWidth + arrow.getWidth());

                    int wrapContent = 1;
                    int height;
                    if (popupView.getHeight() > 0) {
                        height = getTextBlockHeight(textView);
                    } else {
                        height = wrapContent;
                    }
                    // The window starts edgeMargin past the anchor's end, and the pivot at the
                    // start edge grows it outward from the arrow.
                    popupWindow.update(anchor, anchor.getWidth() + edgeMargin + xOffset, (anchor.getHeight() - height) / 2 + yOffset, spaceWidth, height);
                    popupView.setPivotX(0);
                    popupView.setPivotY(popupView.getHeight() / 2.f);
                }
            }
        });

        // Dismissing through the window plays the shared exit transition.
        if (mCloseBtn != null) {
            mCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                }
            });
        }
        return popupWindow;
    }
}
