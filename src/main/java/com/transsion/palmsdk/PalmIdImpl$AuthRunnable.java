package com.transsion.palmsdk;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;

import client.AuthConnection;

import com.transsion.palmsdk.data.PalmAuthRequest;

import logging.Logger;

import login.LoginLauncher;

import setup.SdkSetup;

import util.PalmUtils;

/**
 * Runs on TaskExecutor in this order: optional setup, silent-mode checks, the account app through
 * up to two connect() attempts, then the built-in login.
 */
public class PalmIdImpl$AuthRunnable implements Runnable {
    public final Bundle bundle;
    public final PalmIdImpl impl;
    public final PalmID.AuthCallback listener;
    public final boolean silent;

    public PalmIdImpl$AuthRunnable(PalmIdImpl impl, PalmID.AuthCallback listener, Bundle bundle, boolean silent) {
        this.impl = impl;
        this.listener = listener;
        this.bundle = bundle;
        this.silent = silent;
    }

    @Override
    public void run() {
        Intent intent;
        Bundle extras = new Bundle();
        // The same extras bundle goes to the request's AuthResultCallback and to the AuthListener
        // below, which fills it.
        PalmAuthRequest request = new PalmAuthRequest(PalmIdImpl.getAuthParam(this.impl), PalmIdImpl.isFullSdk(this.impl), new PalmIdImpl$AuthRunnable$AuthResultCallback(this, extras));
        if (PalmIdImpl.getAuthParam(this.impl).isCustomSetup()) {
            SdkSetup.of(PalmIdImpl.getAuthParam(this.impl).getSetupConfig()).apply(PalmIdImpl.getContext(this.impl));
        }
        boolean isSilent = this.silent;
        if (isSilent) {
            Context context = PalmIdImpl.getContext(this.impl);
            Logger logger = PalmUtils.logger;
            boolean supportsSilent = false;
            try {
                BaseBundle bundle = context.getPackageManager().getApplicationInfo("tech.palm.id", 128).metaData;
                if (bundle != null && bundle.getString("palm_sdk_version", "").compareTo("1.0.2.05") >= 0) {
                    supportsSilent = true;
                }
            } catch (Exception unused) {
            }
            if (!supportsSilent) {
                this.listener.onFailure(40102, "not support silent mode");
                return;
            } else if (!this.impl.hasLoggedAccount()) {
                this.listener.onFailure(40105, "palm id not login");
                return;
            } else {
                try {
                    // A user_log_out flag in AccountPrefs blocks silent auth. Errors reading it
                    // are ignored and the flow continues.
                    if (PalmIdImpl.getContext(this.impl).getSharedPreferences("AccountPrefs", 0).getBoolean("user_log_out", false)) {
                        this.listener.onFailure(30000, "user logout before");
                        return;
                    }
                } catch (Exception unused2) {
                }
            }
        }
        // A standalone setup never uses the account app and goes straight to the built-in login.
        if (PalmIdImpl.getAuthParam(this.impl).isStandalone()) {
            intent = null;
        } else {
            intent = PalmUtils.getPalmIdIntent(PalmIdImpl.getContext(this.impl), false);
        }
        PalmUtils.logger.log("palm id intent = " + intent);
        if (intent != null) {
            PalmAuthParam param = PalmIdImpl.getAuthParam(this.impl).copy();
            // The copy's fullSdk is only ever cleared here, never set to true.
            if (!PalmIdImpl.isFullSdk(this.impl)) {
                param.setFullSdk(false);
            }
            Bundle bundle2 = new Bundle();
            bundle2.putParcelable("auth_param", param);
            // host_mode is taken from the resolved intent's extras and defaults to false.
            bundle2.putBoolean("host_mode", intent.getBooleanExtra("host_mode", false));
            if (this.silent) {
                bundle2.putBoolean("silent_mode", true);
            }
            PalmIdImpl$AuthRunnable$AuthListener listener = new PalmIdImpl$AuthRunnable$AuthListener(this, extras, request);
            for (int i = 0; i < 2; i++) {
                if (new AuthConnection(PalmIdImpl.getContext(this.impl), intent, bundle2, listener, PalmIdImpl.isMainProcess(this.impl)).connect()) {
                    return;
                }
            }
        }
        // Reached when there is no account app or both connect() calls failed. Without the full
        // SDK there is no built-in login, so listener hears the failure.
        if (PalmIdImpl.isFullSdk(this.impl)) {
            if (PalmIdImpl.isMainProcess(this.impl)) {
                LoginLauncher.getInstance(PalmIdImpl.getContext(this.impl)).start(request);
            } else {
                PalmIdImpl.accessStartAuthIntent(this.impl, this.listener);
            }
        } else {
            this.listener.onFailure(49999, "palm id not available");
        }
    }
}
