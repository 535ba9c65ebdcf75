package com.transsion.calculator;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's HTTP requests. Each address comes from a setting in the default preferences, with a
 * default from the resources; the caller reads and closes the response.
 */
public class RequestUtils {
    static final String KEY_IP_LOCATION_URL = "exchangerate_ip_location_url";
    static final String KEY_PRIVACY_URL = "privacy_policy_url";
    private static final MediaType FORM = MediaType.get("application/x-www-form-urlencoded; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /** Posts the rate request: from is "from=USD&", to is "to=USD,EUR,…". */
    public static Response executeRequest(String url, String from, String to, Context context) throws IOException {
        Request request = new Request.Builder().url(url).post(RequestBody.create(from + to, FORM)).build();
        return client.newCall(request).execute();
    }

    /** The country of this device's IP address, {"resultCode":"200","data":"NG"}; null when unreachable. */
    public static Response requestIpLocation() {
        try {
            return client.newCall(new Request.Builder().url(setting(KEY_IP_LOCATION_URL, R.string.ip_location_url)).build())
                    .execute();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The privacy policy page in a language. */
    public static String getPrivacyUrl(String language) {
        return Uri.parse(setting(KEY_PRIVACY_URL, R.string.privacy_policy_url)).buildUpon()
                .appendQueryParameter("lang", language).build().toString();
    }

    private static String setting(String key, int defaultId) {
        Context context = CalculatorApp.getAppContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, context.getString(defaultId));
    }
}
