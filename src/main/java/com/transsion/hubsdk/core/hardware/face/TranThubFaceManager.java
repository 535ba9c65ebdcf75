/*
 * Reports whether face hardware is detected by forwarding to a binder service looked up under
 * "face_manager", answering false when that service is absent or the call fails.
 */
package com.transsion.hubsdk.core.hardware.face;

import android.os.RemoteException;

import com.transsion.hubsdk.TranServiceManager;
import com.transsion.hubsdk.hardware.face.ITranFaceManager;
import com.transsion.hubsdk.interfaces.hardware.face.ITranFaceManagerAdapter;

public class TranThubFaceManager implements ITranFaceManagerAdapter {

    private static final String TAG = "TranThubFaceManager";
    private ITranFaceManager mService;

    public TranThubFaceManager() {
        mService = ITranFaceManager.Stub.asInterface(TranServiceManager.getServiceIBinder("face_manager"));
    }

    @Override
    public boolean isHardwareDetected() {
        // Reading the field once means the null check and the call use the same reference, even if
        // setService runs meanwhile.
        ITranFaceManager service = mService;
        if (service != null) {
            try {
                return service.isHardwareDetected();
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Replaces the proxy used by later calls; null makes them return false.
     */
    protected void setService(ITranFaceManager service) {
        mService = service;
    }
}
