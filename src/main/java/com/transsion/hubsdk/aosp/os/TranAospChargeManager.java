/*
 * Charge adapter for plain AOSP builds. Both system-node operations throw
 * TranThubIncompatibleException with one shared message instead of returning, so callers must
 * catch it.
 */
package com.transsion.hubsdk.aosp.os;

import com.transsion.hubsdk.common.exception.TranThubIncompatibleException;
import com.transsion.hubsdk.interfaces.os.ITranChargeManagerAdapter;

public class TranAospChargeManager implements ITranChargeManagerAdapter{
    private static final String EXCEPTION_MSG = "There is no such interface in AOSP, please implement it yourself.";

    @Override
    public boolean setSysNodeConfig(int cmd, String param) throws TranThubIncompatibleException {
        throw new TranThubIncompatibleException(EXCEPTION_MSG);
    }

    @Override
    public boolean updateSysNodeValue(String value) throws TranThubIncompatibleException {
        throw new TranThubIncompatibleException(EXCEPTION_MSG);
    }
}
