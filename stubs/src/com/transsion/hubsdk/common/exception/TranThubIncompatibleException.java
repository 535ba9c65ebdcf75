// Stand-in for the vendor OS SDK's exception, thrown when a vendor feature is missing on this device.
package com.transsion.hubsdk.common.exception;

public class TranThubIncompatibleException extends Exception {
    public TranThubIncompatibleException(String message) {
        super(message);
    }
}
