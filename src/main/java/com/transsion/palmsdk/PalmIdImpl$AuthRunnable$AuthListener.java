package com.transsion.palmsdk;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.transsion.palmsdk.account.PalmAccProvider;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.palmsdk.data.PalmAuthResult;

import login.LoginLauncher;

import org.json.JSONObject;

import util.PalmUtils;

/**
 * Callback for the account app connection. It stores tokens and profile locally before reporting
 * success.
 */
public class PalmIdImpl$AuthRunnable$AuthListener implements PalmID.AuthCallback {
    public final Bundle extras;
    public final PalmAuthRequest request;
    public final PalmIdImpl$AuthRunnable runnable;

    public PalmIdImpl$AuthRunnable$AuthListener(PalmIdImpl$AuthRunnable runnable, Bundle bundle, PalmAuthRequest request) {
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
                if (PalmIdImpl.isMainProcess(this.runnable.impl)) {
                    LoginLauncher.getInstance(PalmIdImpl.getContext(this.runnable.impl)).start(this.request);
                    return;
                } else {
                    PalmIdImpl.accessStartAuthIntent(this.runnable.impl, this.runnable.listener);
                    return;
                }
            }
        }
        this.runnable.listener.onFailure(code, msg);
    }

    @Override
    public void onCancel() {
        this.runnable.listener.onCancel();
    }

    @Override
    public void onSuccess(PalmAuthResult authResult) {
        String str = null;
        // user_info is built only if nickname or username is set. It is kept in the extras shared
        // with AuthResultCallback, which merges them into its first result.
        if (authResult.getNickName() != null || authResult.getUserName() != null) {
            try {
                str = new JSONObject().put("nickName", authResult.getNickName()).put("userName", authResult.getUserName()).put("avatarUrl", authResult.getAvatarUrl()).put("openId", authResult.getOpenid()).toString();
                this.extras.putString("user_info", str);
            } catch (Exception e) {
                PalmUtils.logger.logError(Log.getStackTraceString(e));
            }
        }
        // The main process stores through XNManager; other processes insert into the provider's
        // /token path. The profile is written only when str is non-null.
        if (PalmIdImpl.isMainProcess(this.runnable.impl)) {
            if (str != null) {
                XNManager.getInstance().saveProfile(PalmIdImpl.getContext(this.runnable.impl), str);
            }
            XNManager.getInstance().saveToken(PalmIdImpl.getContext(this.runnable.impl), authResult.getAccessToken(), authResult.getRefreshToken());
        } else {
            try {
                ContentValues contentValues = new ContentValues(3);
                if (str != null) {
                    contentValues.put("account", str);
                }
                contentValues.put("aToken", authResult.getAccessToken());
                contentValues.put("rToken", authResult.getRefreshToken());
                PalmIdImpl.getContext(this.runnable.impl).getContentResolver().insert(Uri.parse("content://" + PalmAccProvider.getAuthority(PalmIdImpl.getContext(this.runnable.impl)) + "/token"), contentValues);
            } catch (Exception e2) {
                PalmUtils.logger.logError(Log.getStackTraceString(e2));
            }
        }
        // listener hears success only after the tokens have been stored.
        this.runnable.listener.onSuccess(authResult);
        this.runnable.impl.notifyAuthListeners(true);
    }
}
