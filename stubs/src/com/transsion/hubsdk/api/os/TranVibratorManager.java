// Stand-in for the vendor OS SDK's vibrator: plays a framework effect in place of the named vendor one.
package com.transsion.hubsdk.api.os;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.transsion.calculator.CalculatorApp;
import com.transsion.hubsdk.common.exception.TranThubIncompatibleException;

public class TranVibratorManager {
    public void vibrate(String effectName) throws TranThubIncompatibleException {
        Vibrator vibrator = (Vibrator) CalculatorApp.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            throw new TranThubIncompatibleException("no vibrator for " + effectName);
        }
        vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK));
    }
}
