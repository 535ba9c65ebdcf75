/*
 * Single-method callback receiving a boolean and an integer state value.
 */
package com.transsion.widgetsbottomsheet.bottomsheet;

public interface BottomSheetStateListener {
    public abstract void onStateChanged(boolean value, int state);
}
