/*
 * Switches the device NFC adapter on or off through reflection. Each call looks up and invokes
 * getDefaultAdapter on the NfcManager obtained from the SDK context, then looks up and invokes
 * enable or disable on the returned adapter object.
 */
package com.transsion.hubsdk.aosp.nfc;

import android.content.Context;
import android.nfc.NfcManager;

import com.transsion.hubsdk.common.init.TranHubSdkManager;
import com.transsion.hubsdk.common.reflect.TranDoorMan;
import com.transsion.hubsdk.interfaces.nfc.ITranNfcManagerAdapter;

import java.lang.reflect.Method;

public class TranAospNfcManager implements ITranNfcManagerAdapter{
    private static final String TAG = "TranAospNfcManager";

    private Context mContext;
    private NfcManager mNfcManager;

    public TranAospNfcManager() {
        mContext = TranHubSdkManager.getContext();
        // The system service is fetched once at construction, so the SDK context must already be
        // available when this class is instantiated.
        mNfcManager = (NfcManager) mContext.getSystemService(Context.NFC_SERVICE);
    }

    @Override
    public boolean disable() {
        Class<?> nfcClass = mNfcManager.getClass();
        Method getDefaultAdapterMetod = TranDoorMan.getMethod(nfcClass, "getDefaultAdapter");
        Object nfcAdapter = TranDoorMan.invokeMethod(getDefaultAdapterMetod, mNfcManager);
        // A null adapter means none could be obtained, and the call reports false without
        // attempting the toggle.
        if (nfcAdapter != null) {
           Method disableMethod = TranDoorMan.getMethod(nfcAdapter.getClass(), "disable");
           Object disableResult = TranDoorMan.invokeMethod(disableMethod, nfcAdapter);
           // Any non-Boolean result, including null, maps to false, so callers see true only when
           // the adapter call itself returned true.
           return disableResult instanceof Boolean ? (boolean) disableResult : false;
        }
        return false;
    }

    @Override
    public boolean enable() {
        Class<?> nfcClass = mNfcManager.getClass();
        Method getDefaultAdapterMetod = TranDoorMan.getMethod(nfcClass, "getDefaultAdapter");
        Object nfcAdapter = TranDoorMan.invokeMethod(getDefaultAdapterMetod, mNfcManager);
        if (nfcAdapter != null) {
           Method enableMethod = TranDoorMan.getMethod(nfcAdapter.getClass(), "enable");
           Object enableResult = TranDoorMan.invokeMethod(enableMethod, nfcAdapter);
           return enableResult instanceof Boolean ? (boolean) enableResult : false;
        }
        return false;
    }
}
