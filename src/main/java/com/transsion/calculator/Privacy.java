/*
 * Shows the privacy policy page in a WebView created at runtime. onCreate picks a theme from the
 * waterfall-display check and the orientation before super.onCreate. It then builds the WebView
 * inside ll_webview, loads the URL for the device language and sets up the action bar, finishing
 * the activity if any of that throws. The view is padded for waterfall edges and switched to dark
 * rendering on resume in night mode. onDestroy detaches and destroys it.
 */
package com.transsion.calculator;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import device.DeviceUtils;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

public class Privacy extends Activity {
    private static final String TAG = "Privacy";
    private LinearLayout webContainer;
    /**
     * Null until createWebView runs, and again after onDestroy.
     */
    private WebView webView = null;

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.privacy_policy_title);
    }

    /**
     * Falls back to "en" when reading the locale throws or returns null.
     */
    private String getLanguageOrDefault() {
        String language = null;
        try {
            language = getResources().getConfiguration().locale.getLanguage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return language == null ? "en" : language;
    }

    /**
     * The WebView is built in code and added to the ll_webview container, so setContentView must
     * run first. The reference is kept for teardown.
     */
    private void createWebView() {
        this.webContainer = findViewById(R.id.ll_webview);
        WebView webView = new WebView(this);
        this.webView = webView;
        this.webContainer.addView(webView);
    }

    private void applyWebViewPadding() {
        if (CalculatorUtils.isWaterfallDisplay()) {
            try {
                // Portrait pads two sides by the waterfall edge size. Other orientations pad one side.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    CalculatorUtils.applyPadding(this.webView, CalculatorUtils.getWaterfallEdgeSize(), null, CalculatorUtils.getWaterfallEdgeSize(), null);
                } else {
                    CalculatorUtils.applyPadding(this.webView, null, null, null, CalculatorUtils.getWaterfallEdgeSize());
                }
            } catch (Exception e) {
                // Padding failures are printed and ignored, and the page still shows.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        int xosStyle;
        int itelosStyle;
        int hiosStyle;
        Log.d(TAG, "onCreate start");
        // Waterfall edge data is refreshed before isWaterfallDisplay is read below.
        CalculatorUtils.refreshWaterfallEdge(getBaseContext());
        if (CalculatorUtils.isWaterfallDisplay()) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Themes are applied before super.onCreate and setContentView so the window and
                // layout use them. Landscape and portrait pass the same three styles, but portrait
                // goes through applyThemeWithFlag with false.
                DeviceUtils.applyTheme(this, R.style.Theme_Calculator_currency_ac8_hios_port, R.style.Theme_Calculator_currency_ac8_xos_port, R.style.Theme_Calculator_currency_ac8_itelos_port);
            } else {
                DeviceUtils.applyThemeWithFlag(this, R.style.Theme_Calculator_currency_ac8_hios_port, R.style.Theme_Calculator_currency_ac8_xos_port, R.style.Theme_Calculator_currency_ac8_itelos_port, false);
            }
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // On a waterfall display in landscape, this hides the status bar using sticky
                // immersive mode.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                // Keeps content out of the cutout area in landscape.
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                getWindow().setAttributes(attributes);
            }
        } else {
            // Without a waterfall display, landscape reuses the currency landscape themes and
            // portrait uses the privacy themes.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                xosStyle = R.style.Theme_Calculator_currency_xos_land;
            } else {
                xosStyle = R.style.Theme_Calculator_privacy_xos;
            }
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                itelosStyle = R.style.Theme_Calculator_currency_itelos_land;
            } else {
                itelosStyle = R.style.Theme_Calculator_privacy_itelos;
            }
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                hiosStyle = R.style.Theme_Calculator_currency_hios_land;
            } else {
                hiosStyle = R.style.Theme_Calculator_privacy_hios;
            }
            DeviceUtils.applyTheme(this, hiosStyle, xosStyle, itelosStyle);
        }
        super.onCreate(bundle);
        setContentView(R.layout.activity_privacy);
        // Any exception while building the WebView, loading the page or setting up the action bar
        // logs and closes the activity. A missing action bar also ends up here.
        try {
            createWebView();
            this.webView.loadUrl(RequestUtils.getPrivacyUrl(getLanguageOrDefault()));
            setupActionBar();
        } catch (Exception e) {
            Log.e(TAG, "webView e = " + e);
            finish();
        }
        applyWebViewPadding();
        Log.d(TAG, "onCreate end");
    }

    @Override
    protected void onDestroy() {
        // Skipped when the WebView was never created.
        if (this.webView != null) {
            // Detached from its parent and emptied before destroy. A Throwable from destroy is
            // only logged, and the field is nulled afterwards.
            this.webContainer.removeView(this.webView);
            this.webView.removeAllViews();
            try {
                this.webView.destroy();
            } catch (Throwable th) {
                Log.e(TAG, "ex = " + th.getMessage());
            }
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow acts like the back key.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * RequiresFeature is suppressed because each WebSettingsCompat call below is guarded by its
     * own isFeatureSupported check.
     */
    @Override
    @SuppressLint({"RequiresFeature"})
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume start");
        // Darken the web content when the system is in night mode
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            WebSettings settings = this.webView.getSettings();
            // Prefers algorithmic darkening and falls back to force dark when that is missing. If
            // neither feature is supported, the page is left as it is.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, true);
            } else if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_ON);
            }
        }
        Log.d(TAG, "onResume end");
    }
}
