/*
 * Sign-in and account state for the SDK. The constructor decides once whether the code runs in the
 * configured main process and whether the built-in login classes are present, and these two flags
 * steer every later call. authorize checks the network and any existing login, then hands an
 * AuthRunnable to a shared executor. That runnable first tries to bind to an external account app,
 * up to two attempts, and falls back to the built-in login only when the full SDK is present. In
 * the main process, login state and profile are read through XNManager; other processes query the
 * content provider instead. Results reach the caller's callback through AuthListener or
 * AuthResultCallback.
 */
package com.transsion.palmsdk;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;

import broadcast.LocalBroadcaster;

import client.AccountChangeReceiver;
import client.AccountSync;
import client.AuthConnection;
import client.IAuthCallback;
import client.LinkedAuthConnection;
import client.TickReceiver;

import com.google.gson.Gson;
import com.transsion.ga.Tracker;
import com.transsion.palmsdk.account.PalmAccProvider;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.palmsdk.data.PalmAuthResult;

import config.SdkConfig;

import http.HttpClient;

import java.util.HashMap;
import java.util.Map;

import login.LoginLauncher;

import network.HostConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import setup.SdkSetup;

import store.PrefStore;

import track.TrackEvent;

import util.PalmUtils;
import util.TaskExecutor;

/**
 * Concrete PalmID built with the application context. Its private state is reached from the static
 * nested classes through the static accessors below.
 */
public class PalmIdImpl extends PalmID {
    /**
     * Application context, so that long-lived receivers and providers never hold an Activity.
     */
    private final Context appContext;
    private final PalmAuthParam authParam;
    /**
     * True only when checkFullSdkClass finds the built-in login classes for this process. It
     * decides whether a built-in login fallback exists.
     */
    private boolean fullSdk = false;
    /**
     * Set once in initSdk. It chooses between XNManager calls and provider queries in isLoggedIn,
     * getProfile and AuthListener.onSuccess.
     */
    private boolean mainProcess = false;
    /**
     * Created only in the main process. The same instance is registered both with the system and
     * with LocalBroadcaster.
     */
    private AccountChangeReceiver receiver;

    /**
     * initSdk runs inside the constructor, so mainProcess and fullSdk are set before any public
     * method can be called. attach receives the caller's original context, while appContext keeps
     * its application context.
     */
    public PalmIdImpl(Context context, PalmAuthParam authParam) {
        this.appContext = context.getApplicationContext();
        this.authParam = authParam;
        authParam.attach(context);
        initSdk(this.appContext);
    }

    /**
     * Static accessors let AuthRunnable and its nested callbacks, which are static classes, read
     * this instance's private fields and call its private methods.
     */
    public static PalmAuthParam getAuthParam(PalmIdImpl impl) {
        return impl.authParam;
    }

    public static boolean isFullSdk(PalmIdImpl impl) {
        return impl.fullSdk;
    }

    public static Context getContext(PalmIdImpl impl) {
        return impl.appContext;
    }

    public static void accessVerifyHashInfo(PalmIdImpl impl, String pkg) {
        impl.verifyHashInfo(pkg);
    }

    public static void accessFetchCloudConfig(PalmIdImpl impl) {
        impl.fetchCloudConfig();
    }

    public static boolean isMainProcess(PalmIdImpl impl) {
        return impl.mainProcess;
    }

    public static void accessStartAuthIntent(PalmIdImpl impl, AuthCallback listener) {
        impl.startAuthIntent(listener);
    }

    @Override
    public void authorize(Context context, boolean silentAuth, AuthCallback listener) {
        Bundle bundle = new Bundle();
        bundle.putString("appid", this.authParam.getAppId());
        bundle.putString("version", "2.0.0.43");
        // The source name is recorded only for Activity contexts; other contexts leave the key
        // unset.
        if (context instanceof Activity) {
            bundle.putString("ti_s_source", context.getClass().getSimpleName());
        }
        new TrackEvent("sdk_start_auth", 7710).withParams(bundle, null).send();
        // Wraps the caller's listener to log each outcome. A null listener is tolerated on every
        // path.
        AuthCallback callback = new AuthCallback() {
            @Override
            public void onFailure(int code, String msg) {
                PalmUtils.logger.log("onFailure errorCode = " + code + ", errorMessage = " + msg);
                if (listener != null) {
                    listener.onFailure(code, msg);
                }
            }

            @Override
            public void onSuccess(PalmAuthResult result) {
                String userInfo = "";
                PalmUtils.logger.log("onSuccess");
                String redirectActivity = PalmIdImpl.this.authParam.getRedirectActivity();
                // With a redirect activity configured, success is delivered by starting that
                // activity, and listener.onSuccess is not called.
                if (!TextUtils.isEmpty(redirectActivity)) {
                    String tokenInfo = "";
                    try {
                        // If building the JSON throws, tokenInfo stays empty. userInfo stays empty
                        // unless a nickname or a user name is present.
                        tokenInfo = new JSONObject().put("access_token", result.getAccessToken())
                                .put("refresh_token", result.getRefreshToken()).put("open_id", result.getOpenid())
                                .toString();
                        if (result.getNickName() != null || result.getUserName() != null) {
                            userInfo = new JSONObject().put("nickName", result.getNickName())
                                    .put("userName", result.getUserName()).put("avatarUrl", result.getAvatarUrl())
                                    .toString();
                        }
                    } catch (Exception e) {
                        PalmUtils.logger.logError(Log.getStackTraceString(e));
                    }
                    Bundle extras = new Bundle();
                    extras.putString("token_info", tokenInfo);
                    extras.putString("user_info", userInfo);
                    try {
                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
                        // the application context, not from an Activity.
                        Intent intent = new Intent("android.intent.action.VIEW")
                                .setClassName(PalmIdImpl.this.appContext, redirectActivity)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(extras);
                        PalmIdImpl.this.appContext.startActivity(intent);
                    } catch (Exception e) {
                        PalmUtils.logger.logError(Log.getStackTraceString(e));
                    }
                } else if (listener != null) {
                    listener.onSuccess(result);
                }
            }

            @Override
            public void onCancel() {
                PalmUtils.logger.log("onCancel");
                if (listener != null) {
                    listener.onCancel();
                }
            }
        };
        // Only this early exit sends the callback tracking event, here with code 40103. The
        // already-logged-in exit below sends none.
        if (!PalmUtils.isNetworkAvailable(this.appContext)) {
            callback.onFailure(40103, "network unavailable");
            bundle.putString("ti_s_result", "failure");
            bundle.putInt("errcode", 40103);
            new TrackEvent("sdk_start_auth_callback", 7710).withParams(bundle, null).send();
            return;
        }
        // When already logged in, the result is built from the stored token and profile, with no
        // round trip. notifyAuthListeners is not called on this path.
        if (isLoggedIn()) {
            callback.onSuccess(new PalmAuthResult(XNManager.getInstance().getTokenInfo(this.appContext),
                    XNManager.getInstance().getProfileJson(this.appContext)));
            PalmUtils.logger.log("palm id is already logged in");
            return;
        }
        // In the main process XNManager is initialised again on the calling thread, so it is ready
        // even if the background init task from initSdk has not run yet.
        if (this.mainProcess) {
            XNManager.getInstance().init(this.appContext, this.authParam.getAppId(), this.authParam.getEnv());
        }
        // All remaining work runs on the executor thread, so the listener may be called off the
        // caller's thread.
        TaskExecutor.getInstance().executor.execute(new AuthRunnable(this, callback, bundle, silentAuth));
    }

    /**
     * Sends the request to this app's own package under the auth action, with a copy of the
     * parameters. It stops at the first connect() that returns true and makes at most two
     * attempts.
     */
    private void startAuthIntent(AuthCallback listener) {
        Bundle extras = new Bundle();
        extras.putParcelable("auth_param", this.authParam.copy());
        Intent intent = new Intent("intent.action.PALM_ACCOUNT_AUTH");
        intent.setPackage(this.appContext.getPackageName());
        for (int i = 0; i < 2; i++) {
            if (new AuthConnection(this.appContext, intent, extras, listener, this.mainProcess).connect()) {
                return;
            }
        }
    }

    /**
     * The main process asks XNManager directly. Other processes read the first column of the
     * provider's /status row, where 1 means logged in. A null or empty cursor, or an exception,
     * yields false, and finally still closes the cursor after the early return.
     */
    public boolean isLoggedIn() {
        Cursor cursor = null;
        try {
            if (this.mainProcess) {
                return XNManager.getInstance().isLoggedIn(this.appContext);
            }
            Context context = this.appContext;
            cursor = context.getContentResolver().query(Uri.parse("content://" + PalmAccProvider.getAuthority(context) + "/status"), null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getInt(0) == 1;
            }
        } catch (Exception e) {
            PalmUtils.logger.logError(Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Resolves the account app with the true flag and picks the provider URI by its package. Any
     * other package leaves the cursor null and the result false. The result is true when the
     * /logged query returns at least one row.
     */
    public boolean hasLoggedAccount() {
        Cursor cursor = null;
        try {
            Intent intent = PalmUtils.getPalmIdIntent(this.appContext, true);
            if (intent != null) {
                String pkg = intent.getPackage();
                if ("tech.palm.id".equals(pkg)) {
                    cursor = this.appContext.getContentResolver().query(Uri.parse("content://com.palm.id.account.AccountProvider/logged"), null, null, null, null);
                } else if ("com.rlk.mi".equals(pkg)) {
                    cursor = this.appContext.getContentResolver().query(Uri.parse("content://com.palm.id.old.account.AccountProvider/logged"), null, null, null, null);
                }
                if (cursor != null) {
                    return cursor.getCount() > 0;
                }
            }
        } catch (Exception e) {
            PalmUtils.logger.logError(Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Reads the profile JSON from XNManager or from the provider's /profile row, then parses it
     * with Gson. Returns null when there is no data or when parsing throws.
     */
    public Profile getProfile() {
        Cursor cursor = null;
        try {
            String profileStr = null;
            if (this.mainProcess) {
                profileStr = XNManager.getInstance().getProfileJson(this.appContext);
            } else {
                Context context = this.appContext;
                cursor = context.getContentResolver().query(Uri.parse("content://" + PalmAccProvider.getAuthority(context) + "/profile"), null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    profileStr = cursor.getString(0);
                }
            }
            if (profileStr == null) {
                return null;
            }
            return new Gson().fromJson(profileStr, Profile.class);
        } catch (Exception e) {
            PalmUtils.logger.logError(Log.getStackTraceString(e));
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * One try wraps the whole loop, so a listener that throws ends it and the listeners after it
     * are not called. loginListeners comes from the superclass.
     */
    public void notifyAuthListeners(boolean login) {
        try {
            for (LoginListener listener : this.loginListeners) {
                listener.onLoginChanged(login);
            }
        } catch (Exception e) {
            PalmUtils.logger.log(Log.getStackTraceString(e));
        }
    }

    /**
     * Gson returns null for a null or empty string. In that case only a debug line is logged and
     * no listener is called.
     */
    public void notifyProfileListeners(String profile) {
        try {
            Profile newProfile = new Gson().fromJson(profile, Profile.class);
            if (newProfile != null) {
                for (ProfileListener listener : this.profileListeners) {
                    listener.onProfileChanged(newProfile);
                }
            } else {
                Log.d("PalmSDK", "notifyProfileListener newProfile = null");
            }
        } catch (Exception e) {
            PalmUtils.logger.log(Log.getStackTraceString(e));
        }
    }

    /**
     * Runs once from the constructor. Everything after the process check depends on mainProcess.
     */
    private void initSdk(Context context) {
        Tracker.init(context, "", 7710, false);
        HostConfig.init(context, new String[]{"account.palm.tech", "auth-account.palm.tech", "api-cloud.palm.tech"}, null);
        boolean inMainProcess = true;
        String mainProcessName = this.authParam.getProcessName();
        // With no process name configured, the current process is treated as the main one.
        if (!TextUtils.isEmpty(mainProcessName)) {
            String processName = null;
            try {
                processName = Application.getProcessName();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the platform call fails or returns empty, the package name is used instead, which
            // is the default main process name.
            if (TextUtils.isEmpty(processName)) {
                processName = this.appContext.getPackageName();
            }
            inMainProcess = TextUtils.equals(mainProcessName, processName);
        }
        this.mainProcess = inMainProcess;
        // The probe class differs by process, so fullSdk can differ between processes of the same
        // app.
        this.fullSdk = checkFullSdkClass(this.mainProcess);
        if (this.mainProcess) {
            TaskExecutor taskExecutor = TaskExecutor.getInstance();
            // Order matters here. The environment is set first, then XNManager is initialised,
            // then accounts are synced, then the link is checked. The sdk_init event records the
            // login state measured after the sync.
            Runnable initTask = new Runnable() {
                @Override
                public void run() {
                    SdkConfig.env = PalmIdImpl.this.authParam.getEnv();
                    if (!PalmIdImpl.this.fullSdk) {
                        // The parameters are handed to XNManager only when the full SDK is absent.
                        XNManager.getInstance().setAuthParam(PalmIdImpl.this.authParam);
                    }
                    XNManager.getInstance().init(PalmIdImpl.this.appContext, PalmIdImpl.this.authParam.getAppId(), PalmIdImpl.this.authParam.getEnv());
                    AccountSync accountSync = AccountSync.getInstance(PalmIdImpl.this.appContext);
                    accountSync.authParam = PalmIdImpl.this.authParam;
                    accountSync.sync(null, true);
                    boolean loggedIn = XNManager.getInstance().isLoggedIn(PalmIdImpl.this.appContext);
                    // The silent linked connection is made only when the user is logged in,
                    // linking is enabled, and the currently resolved account app is the package
                    // saved as linked_pkg. The hash check then runs against that same package.
                    if (loggedIn && PalmIdImpl.this.authParam.isLinkEnabled()) {
                        PrefStore prefStore = PrefStore.getInstance(context);
                        String linkedPkg = prefStore.prefs.loadString("linked_pkg");
                        Intent palmIdIntent = PalmUtils.getPalmIdIntent(context, true);
                        PalmUtils.logger.log("palm id intent = " + palmIdIntent + " linkedPkg = " + linkedPkg);
                        if (palmIdIntent != null && TextUtils.equals(palmIdIntent.getPackage(), linkedPkg)) {
                            LinkedAuthConnection connection = new LinkedAuthConnection(context, palmIdIntent, PalmIdImpl.this.authParam, null);
                            connection.silent = true;
                            connection.connect();
                            PalmIdImpl.this.verifyHashInfo(linkedPkg);
                        }
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("appid", PalmIdImpl.this.authParam.getAppId());
                    bundle.putString("version", "2.0.0.43");
                    bundle.putBoolean("isLogged", loggedIn);
                    new TrackEvent("sdk_init", 7710).withParams(bundle, null).send();
                    // The cloud config fetch runs last, still on the executor thread, after the
                    // init event has been sent.
                    PalmIdImpl.this.fetchCloudConfig();
                }
            };
            // The task runs in the background while registration below continues on this thread,
            // so the receivers can fire before init has finished.
            taskExecutor.executor.execute(initTask);
            this.receiver = new AccountChangeReceiver(this.authParam);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("intent.action.PALM_ID_CHANGE");
            // The system-wide change broadcast is registered only when the app is not standalone.
            if (!this.authParam.isStandalone()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 a runtime-registered receiver declares whether it is exported.
                    this.appContext.registerReceiver(this.receiver, intentFilter, Context.RECEIVER_EXPORTED);
                } else {
                    this.appContext.registerReceiver(this.receiver, intentFilter);
                }
            }
            // This action is added after the system registration call, and the same filter object
            // is then passed to LocalBroadcaster.
            intentFilter.addAction("intent.action.SILENT_LOGOUT");
            LocalBroadcaster.getInstance(this.appContext).register(this.receiver, intentFilter);
            // Time ticks and connectivity changes both go to a new TickReceiver instance, which is
            // not kept in a field.
            IntentFilter tickFilter = new IntentFilter();
            tickFilter.addAction("android.intent.action.TIME_TICK");
            tickFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.appContext.registerReceiver(new TickReceiver(), tickFilter, Context.RECEIVER_EXPORTED);
            } else {
                this.appContext.registerReceiver(new TickReceiver(), tickFilter);
            }
        } else {
            // Processes other than the main one only set the environment; they register no
            // receivers and start no background init.
            SdkConfig.env = this.authParam.getEnv();
        }
        PalmUtils.logger.log("initSDK isFullSDK = " + this.fullSdk + ", version = 2.0.0.43");
    }

    // Refreshes the cached cloud config at most once a day, when the network is available.
    private void fetchCloudConfig() {
        try {
            Context context = this.appContext;
            // Before the user unlocks the device, only device-protected storage can be read, so
            // the preferences are opened there instead.
            boolean isUserUnlocked = ((UserManager) context.getSystemService(Context.USER_SERVICE)).isUserUnlocked();
            if (!isUserUnlocked) {
                context = this.appContext.createDeviceProtectedStorageContext();
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences("palm_config", Context.MODE_PRIVATE);
            String response = null;
            String appArray = sharedPreferences.getString("palm_app_array", null);
            long updateTime = sharedPreferences.getLong("palm_update_time", 0L);
            // A fetch happens when no app array is stored or the last update is more than 24 hours
            // away in either direction. For example, when updateTime is the default 0, the
            // difference is huge, so it fetches. Math.abs also triggers a fetch when the stored
            // time lies more than a day in the future.
            if ((appArray == null || Math.abs(System.currentTimeMillis() - updateTime) > 86400000L)
                    && PalmUtils.isNetworkAvailable(this.appContext)) {
                Map params = PalmUtils.getCommonParams(this.appContext);
                HashMap headers = new HashMap();
                headers.put("Client-ID", "palmid");
                HttpClient client = HttpClient.getInstance();
                try {
                    // A request that throws leaves response null, and nothing is written.
                    response = client.request(client.getBaseUrl() + "/app/cloud/config", headers, params);
                } catch (Exception e) {
                    PalmUtils.logger.logError(Log.getStackTraceString(e));
                }
                if (response != null) {
                    try {
                        // The full response is always saved. palm_app_array and palm_update_time
                        // change only when an entry of type 17 is found, and only the first such
                        // entry is used. Without a match the time is not updated, so the next call
                        // fetches again.
                        JSONArray configs = new JSONObject(response).getJSONArray("cloudClientConfigs");
                        SharedPreferences.Editor editor = sharedPreferences.edit().putString("cloudClientConfigs", response);
                        int i = 0;
                        while (true) {
                            if (i >= configs.length()) {
                                break;
                            }
                            JSONObject config = configs.getJSONObject(i);
                            if (config.getInt("type") == 17) {
                                editor.putString("palm_app_array", config.getJSONObject("configMap").toString()).putLong("palm_update_time", System.currentTimeMillis());
                                break;
                            }
                            i++;
                        }
                        // apply writes asynchronously. It also runs when the loop found no match,
                        // saving only the raw response.
                        editor.apply();
                    } catch (Exception e) {
                        PalmUtils.logger.logError(Log.getStackTraceString(e));
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Class.forName throws ClassNotFoundException when the class is not bundled, which yields
     * false. The main process probes the init class, and other processes probe the login activity.
     */
    public boolean checkFullSdkClass(boolean isMainProcess) {
        try {
            Class.forName(isMainProcess ? "com.transsion.xuanniao.account.api.PalmInitialize" : "com.transsion.xuanniao.account.login.view.LoginActivity");
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // Asks the linked account app to refresh the profile when its hash differs from the local one.
    private void verifyHashInfo(String pkg) {
        // Only the two known account packages map to a provider URI; any other package leaves the
        // cursor null and does nothing. Only the first row's first column is compared.
        Cursor cursor = null;
        try {
            if ("tech.palm.id".equals(pkg)) {
                cursor = this.appContext.getContentResolver().query(Uri.parse("content://com.palm.id.account.AccountProvider/hash_info"), null, null, null, null);
            } else if ("com.rlk.mi".equals(pkg)) {
                cursor = this.appContext.getContentResolver().query(Uri.parse("content://com.palm.id.old.account.AccountProvider/hash_info"), null, null, null, null);
            }
            if (cursor != null && cursor.moveToNext()) {
                Profile profile = getProfile();
                if (profile != null) {
                    String osHashCode = cursor.getString(0);
                    // The local hash is String.hashCode of avatarUrl, nickname and username
                    // joined, with null fields becoming "null". For example "a", "b", "c" gives
                    // "abc".hashCode() = 96354, compared as the string "96354". A mismatch forces
                    // a profile refresh.
                    String hashCode = "" + (profile.avatarUrl + profile.nickname + profile.username).hashCode();
                    PalmUtils.logger.log("osHashCode = " + osHashCode + ", hashCode = " + hashCode);
                    if (!TextUtils.equals(osHashCode, hashCode)) {
                        XNManager.getInstance().refreshProfile(this.appContext, true);
                    }
                }
            }
        } catch (Exception e) {
            PalmUtils.logger.log(Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * One authorize attempt on the executor. It holds the instance, the wrapped callback, the
     * shared tracking bundle and the silent flag.
     */
    public static class AuthRunnable implements Runnable {
        public final Bundle bundle;
        public final PalmIdImpl impl;
        public final PalmID.AuthCallback listener;
        public final boolean silent;

        public AuthRunnable(PalmIdImpl impl, PalmID.AuthCallback listener, Bundle bundle, boolean silent) {
            this.impl = impl;
            this.listener = listener;
            this.bundle = bundle;
            this.silent = silent;
        }

        @Override
        public void run() {
            Intent intent;
            Bundle extras = new Bundle();
            // extras is shared by AuthResultCallback and AuthListener. User info stored by
            // AuthListener.onSuccess is later merged into the result bundle by onResult.
            PalmAuthRequest request = new PalmAuthRequest(PalmIdImpl.getAuthParam(this.impl), PalmIdImpl.isFullSdk(this.impl), new AuthResultCallback(this, extras));
            // A custom setup is applied to the context before any route is tried.
            if (PalmIdImpl.getAuthParam(this.impl).isCustomSetup()) {
                SdkSetup.of(PalmIdImpl.getAuthParam(this.impl).getSetupConfig()).apply(PalmIdImpl.getContext(this.impl));
            }
            // Silent mode has three gates, checked in order: the account app's metadata version,
            // an existing logged account, and no earlier user logout. These failures go straight
            // to the listener, with no callback tracking event.
            if (this.silent) {
                Context context = PalmIdImpl.getContext(this.impl);
                boolean supportsSilent = false;
                try {
                    BaseBundle metaData = context.getPackageManager().getApplicationInfo("tech.palm.id", PackageManager.GET_META_DATA).metaData;
                    if (metaData != null && metaData.getString("palm_sdk_version", "").compareTo("1.0.2.05") >= 0) {
                        supportsSilent = true;
                    }
                } catch (Exception ignored) {
                }
                if (!supportsSilent) {
                    this.listener.onFailure(40102, "not support silent mode");
                    return;
                } else if (!this.impl.hasLoggedAccount()) {
                    this.listener.onFailure(40105, "palm id not login");
                    return;
                } else {
                    try {
                        // If reading the preference throws, the error is ignored and authorization
                        // continues.
                        if (PalmIdImpl.getContext(this.impl).getSharedPreferences("AccountPrefs", Context.MODE_PRIVATE).getBoolean("user_log_out", false)) {
                            this.listener.onFailure(30000, "user logout before");
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            // Standalone apps never use the external account app and go directly to the fallback
            // below.
            if (PalmIdImpl.getAuthParam(this.impl).isStandalone()) {
                intent = null;
            } else {
                intent = PalmUtils.getPalmIdIntent(PalmIdImpl.getContext(this.impl), false);
            }
            PalmUtils.logger.log("palm id intent = " + intent);
            if (intent != null) {
                // The external app gets a copy of the parameters, so setFullSdk(false) leaves the
                // shared authParam unchanged.
                PalmAuthParam param = PalmIdImpl.getAuthParam(this.impl).copy();
                if (!PalmIdImpl.isFullSdk(this.impl)) {
                    param.setFullSdk(false);
                }
                Bundle authExtras = new Bundle();
                authExtras.putParcelable("auth_param", param);
                // host_mode is copied from the resolved intent's own extras and defaults to false.
                authExtras.putBoolean("host_mode", intent.getBooleanExtra("host_mode", false));
                if (this.silent) {
                    authExtras.putBoolean("silent_mode", true);
                }
                AuthListener listener = new AuthListener(this, extras, request);
                // Returns after the first connect() that succeeds; at most two attempts are made.
                for (int i = 0; i < 2; i++) {
                    if (new AuthConnection(PalmIdImpl.getContext(this.impl), intent, authExtras, listener, PalmIdImpl.isMainProcess(this.impl)).connect()) {
                        return;
                    }
                }
            }
            // Reached when there is no account app or both connect() calls failed. Without the full
            // SDK there is no built-in login, so listener hears the failure.
            if (PalmIdImpl.isFullSdk(this.impl)) {
                // The main process launches the built-in login with the request, whose callback is
                // AuthResultCallback. Other processes route through startAuthIntent with the
                // original listener.
                if (PalmIdImpl.isMainProcess(this.impl)) {
                    LoginLauncher.getInstance(PalmIdImpl.getContext(this.impl)).start(request);
                } else {
                    PalmIdImpl.accessStartAuthIntent(this.impl, this.listener);
                }
            } else {
                this.listener.onFailure(49999, "palm id not available");
            }
        }

        /**
         * Callback for the external account app connection. It stores a successful result locally
         * and can redirect a 49999 failure to the built-in login.
         */
        public static class AuthListener implements PalmID.AuthCallback {
            public final Bundle extras;
            public final PalmAuthRequest request;
            public final AuthRunnable runnable;

            public AuthListener(AuthRunnable runnable, Bundle bundle, PalmAuthRequest request) {
                this.runnable = runnable;
                this.extras = bundle;
                this.request = request;
            }

            @Override
            public void onFailure(int code, String msg) {
                // 49999: the account app could not handle the request, fall back to the built-in login
                if (code == 49999) {
                    // Without the full SDK there is no fallback, so the 49999 failure goes to the listener.
                    if (PalmIdImpl.isFullSdk(this.runnable.impl)) {
                        // Same routing as the fallback at the end of run(), so a 49999 failure
                        // from the account app ends in the built-in login when one exists.
                        if (PalmIdImpl.isMainProcess(this.runnable.impl)) {
                            LoginLauncher.getInstance(PalmIdImpl.getContext(this.runnable.impl)).start(this.request);
                            return;
                        } else {
                            PalmIdImpl.accessStartAuthIntent(this.runnable.impl, this.runnable.listener);
                            return;
                        }
                    }
                }
                // Every code other than 49999, and 49999 without the full SDK, is passed through
                // unchanged.
                this.runnable.listener.onFailure(code, msg);
            }

            @Override
            public void onCancel() {
                this.runnable.listener.onCancel();
            }

            @Override
            public void onSuccess(PalmAuthResult authResult) {
                String userInfo = null;
                // Profile JSON is built only when a nickname or user name is present. Unlike the
                // redirect JSON in authorize, it also carries openId.
                if (authResult.getNickName() != null || authResult.getUserName() != null) {
                    try {
                        userInfo = new JSONObject().put("nickName", authResult.getNickName()).put("userName", authResult.getUserName()).put("avatarUrl", authResult.getAvatarUrl()).put("openId", authResult.getOpenid()).toString();
                        this.extras.putString("user_info", userInfo);
                    } catch (Exception e) {
                        PalmUtils.logger.logError(Log.getStackTraceString(e));
                    }
                }
                // The main process stores through XNManager; other processes insert into the provider's
                // /token path. The profile is written only when userInfo is non-null.
                if (PalmIdImpl.isMainProcess(this.runnable.impl)) {
                    if (userInfo != null) {
                        XNManager.getInstance().saveProfile(PalmIdImpl.getContext(this.runnable.impl), userInfo);
                    }
                    XNManager.getInstance().saveToken(PalmIdImpl.getContext(this.runnable.impl), authResult.getAccessToken(), authResult.getRefreshToken());
                } else {
                    try {
                        ContentValues contentValues = new ContentValues(3);
                        if (userInfo != null) {
                            contentValues.put("account", userInfo);
                        }
                        contentValues.put("aToken", authResult.getAccessToken());
                        contentValues.put("rToken", authResult.getRefreshToken());
                        PalmIdImpl.getContext(this.runnable.impl).getContentResolver().insert(Uri.parse("content://" + PalmAccProvider.getAuthority(PalmIdImpl.getContext(this.runnable.impl)) + "/token"), contentValues);
                    } catch (Exception e) {
                        PalmUtils.logger.logError(Log.getStackTraceString(e));
                    }
                }
                // The caller hears of success only after the token and profile are stored, and
                // login listeners are told afterwards.
                this.runnable.listener.onSuccess(authResult);
                this.runnable.impl.notifyAuthListeners(true);
            }
        }

        /**
         * Binder callback given to the auth request. It turns a result bundle into success or
         * failure and sends the matching tracking event.
         */
        public static class AuthResultCallback extends IAuthCallback.Stub {
            public final Bundle extras;
            public final AuthRunnable runnable;

            public AuthResultCallback(AuthRunnable runnable, Bundle bundle) {
                this.runnable = runnable;
                this.extras = bundle;
            }

            @Override
            public void onResult(Bundle result) throws RemoteException {
                // Merges the user info left by AuthListener, then clears it so a later result
                // cannot receive it twice.
                if (this.extras.size() > 0) {
                    result.putAll(this.extras);
                    this.extras.clear();
                }
                TrackEvent trackEvent;
                // Success is decided only by whether token_info is present. A linked_bd value,
                // when present, is persisted for later use.
                if (result.containsKey("token_info")) {
                    this.runnable.listener.onSuccess(new PalmAuthResult(result));
                    this.runnable.impl.notifyAuthListeners(true);
                    String linkedBd = result.getString("linked_bd");
                    if (linkedBd != null) {
                        PrefStore.getInstance(PalmIdImpl.getContext(this.runnable.impl)).prefs.saveString("linked_bd", linkedBd);
                    }
                    this.runnable.bundle.putString("ti_s_result", "success");
                    trackEvent = new TrackEvent("sdk_start_auth_callback", 7710);
                } else {
                    // A failure without error_code is reported with code 0, and errorMessage may
                    // be null.
                    int errorCode = result.getInt("error_code", 0);
                    String errorMessage = result.getString("error_message");
                    this.runnable.listener.onFailure(errorCode, errorMessage);
                    this.runnable.bundle.putString("ti_s_result", "failure");
                    this.runnable.bundle.putInt("errcode", errorCode);
                    trackEvent = new TrackEvent("sdk_start_auth_callback", 7710);
                }
                trackEvent.withParams(this.runnable.bundle, null).send();
            }

            /**
             * Cancellation is reported to the listener first and then traced as "cancel" with the
             * shared bundle.
             */
            @Override
            public void onCancel() throws RemoteException {
                this.runnable.listener.onCancel();
                this.runnable.bundle.putString("ti_s_result", "cancel");
                new TrackEvent("sdk_start_auth_callback", 7710).withParams(this.runnable.bundle, null).send();
            }
        }
    }
}
