package com.transsion.palmsdk;

import android.os.Bundle;
import android.os.RemoteException;

import client.IAuthCallback;

import com.transsion.palmsdk.data.PalmAuthResult;

import store.PrefStore;

import track.TrackEvent;

/**
 * Binder callback for the built-in login. The first result absorbs the extras collected by
 * AuthListener, which are then cleared so later results don't repeat them.
 */
public class PalmIdImpl$AuthRunnable$AuthResultCallback extends IAuthCallback.Stub {
    public final Bundle extras;
    public final PalmIdImpl$AuthRunnable runnable;

    public PalmIdImpl$AuthRunnable$AuthResultCallback(PalmIdImpl$AuthRunnable runnable, Bundle bundle) {
        this.runnable = runnable;
        this.extras = bundle;
    }

    @Override
    public void onResult(Bundle result) throws RemoteException {
        if (this.extras.size() > 0) {
            result.putAll(this.extras);
            this.extras.clear();
        }
        TrackEvent trackEvent;
        // The presence of token_info alone means success. Without it, a missing error_code reads
        // as 0.
        if (result.containsKey("token_info")) {
            this.runnable.listener.onSuccess(new PalmAuthResult(result));
            this.runnable.impl.notifyAuthListeners(true);
            String string = result.getString("linked_bd");
            if (string != null) {
                // linked_bd is saved only when present, so an absent value leaves the stored one
                // unchanged.
                PrefStore.getInstance(PalmIdImpl.getContext(this.runnable.impl)).prefs.saveString("linked_bd", string);
            }
            this.runnable.bundle.putString("ti_s_result", "success");
            trackEvent = new TrackEvent("sdk_start_auth_callback", 7710);
        } else {
            int i = result.getInt("error_code", 0);
            String string2 = result.getString("error_message");
            this.runnable.listener.onFailure(i, string2);
            this.runnable.bundle.putString("ti_s_result", "failure");
            this.runnable.bundle.putInt("errcode", i);
            trackEvent = new TrackEvent("sdk_start_auth_callback", 7710);
        }
        trackEvent.withParams(this.runnable.bundle, null).send();
    }

    @Override
    public void onCancel() throws RemoteException {
        this.runnable.listener.onCancel();
        this.runnable.bundle.putString("ti_s_result", "cancel");
        new TrackEvent("sdk_start_auth_callback", 7710).withParams(this.runnable.bundle, null).send();
    }
}
