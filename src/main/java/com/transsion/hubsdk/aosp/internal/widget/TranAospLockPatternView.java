/*
 * Adapts lock pattern view styling calls (colors, dot size and path width) by forwarding each one
 * unchanged to one lazily created TranAospLockPatternViewExt. The view itself is passed through as
 * a plain Object.
 */
package com.transsion.hubsdk.aosp.internal.widget;

import com.transsion.hubsdk.interfaces.internal.widget.ITranLockPatternViewAdapter;

public class TranAospLockPatternView implements ITranLockPatternViewAdapter {
    private TranAospLockPatternViewExt mLockPatternViewExt;

    /**
     * Creates the helper on first call and returns that same instance on every later call.
     */
    private TranAospLockPatternViewExt getLockPatternViewExt() {
        if (mLockPatternViewExt == null) {
            mLockPatternViewExt = new TranAospLockPatternViewExt();
        }
        return mLockPatternViewExt;
    }

    @Override
    public void setColors(Object lockPatternView, int normalColor, int correctColor,
            int wrongColor) {
        getLockPatternViewExt().setColors(lockPatternView, normalColor, correctColor, wrongColor);
    }

    @Override
    public void setDotSize(Object lockPatternView, int dotSize) {
        getLockPatternViewExt().setDotSize(lockPatternView, dotSize);
    }

    @Override
    public void setPathWidth(Object lockPatternView, int pathWidth) {
        getLockPatternViewExt().setPathWidth(lockPatternView, pathWidth);
    }
}
