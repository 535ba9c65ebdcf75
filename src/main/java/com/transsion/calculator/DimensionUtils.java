package com.transsion.calculator;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen sizes and dp conversions from the display the app runs on. densityScale and density are one
 * value under two names; init fills them from a context before any view needs them.
 */
public class DimensionUtils {
    public static float densityScale = 1f;
    public static float density = 1f;
    private static int screenWidth;
    private static int screenHeight;
    private static int contentWidth;

    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        densityScale = metrics.density;
        density = metrics.density;
        contentWidth = metrics.widthPixels;
        DisplayMetrics real = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(real);
        screenWidth = real.widthPixels;
        screenHeight = real.heightPixels;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    /** The width of the app's window area, without the system bars beside it. */
    public static int getContentWidth() {
        return contentWidth;
    }

    /** A full-screen display: twice as tall as wide or more, so content reaches the status bar. */
    public static boolean isFullscreenLayout() {
        return screenWidth > 0 && (float) screenHeight / screenWidth >= 2f;
    }

    public static float screenDpToPx(float dp) {
        return dp * densityScale;
    }

    public static int dpToPx(float dp) {
        return (int) (dp * densityScale + 0.5f);
    }

    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A foldable changes its display when folded: the sizes are read again from the activity. */
    public static void applyFoldLayout(Activity activity) {
        init(activity);
    }
}
