/*
 * Checks the privacy policy flow. The first Calculator launch starts the Privacy activity and a
 * second launch starts nothing. Under a French locale qualifier, Privacy loads the policy page
 * from the configured address with "?lang=fr" and sets its own title.
 */
package com.transsion.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** The privacy policy: shown once on the first start, as a page in the device's language. */
public class PrivacyTest extends RunningApp {
    @Test
    public void theFirstStartShowsThePolicyOnce() throws Exception {
        Calculator first = Robolectric.buildActivity(Calculator.class).setup().get();
        assertEquals(Privacy.class.getName(), nextStarted(first).getComponent().getClassName());
        // Same process and same test, so the first launch must have recorded that the policy was
        // shown.
        Calculator second = Robolectric.buildActivity(Calculator.class).setup().get();
        assertNull(nextStarted(second));
    }

    @Test
    @Config(qualifiers = "fr")
    public void thePageLoadsThePolicyInTheLanguage() {
        Privacy privacy = Robolectric.buildActivity(Privacy.class).setup().get();
        // The WebView is not in the layout by id; it is the first child of the ll_webview
        // container.
        WebView page = (WebView) ((ViewGroup) privacy.findViewById(R.id.ll_webview)).getChildAt(0);
        // serverBase plus PRIVACY_PATH is the address RunningApp wrote into the privacy URL
        // setting before the test.
        assertEquals(serverBase + StubServer.PRIVACY_PATH + "?lang=fr", shadowOf(page).getLastLoadedUrl());
        assertEquals(privacy.getString(R.string.privacy_policy_title), privacy.getActionBar().getTitle());
    }
}
