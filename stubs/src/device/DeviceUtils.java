// Stand-in for the vendor widget library's device helper: picks the theme for the OS flavour the app runs on
// (hios, xos or itel, from CalculatorUtils.getOsType; hios when unknown) and reads device features.
package device;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.transsion.calculator.CalculatorUtils;

public class DeviceUtils {
    /** The rich vibration motor of some vendor devices; this host has a plain vibrator. */
    public static boolean supportsRichVibration = false;

    public static int selectStyle(int hiosStyle, int xosStyle, int itelStyle) {
        switch (CalculatorUtils.getOsType()) {
            case 0:
                return itelStyle;
            case 2:
                return xosStyle;
            default:
                return hiosStyle;
        }
    }

    public static void applyTheme(Activity activity, int hiosStyle, int xosStyle, int itelStyle) {
        activity.setTheme(selectStyle(hiosStyle, xosStyle, itelStyle));
    }

    /** The flag is a vendor window option that has no counterpart here. */
    public static void applyThemeWithFlag(Activity activity, int hiosStyle, int xosStyle, int itelStyle, boolean flag) {
        applyTheme(activity, hiosStyle, xosStyle, itelStyle);
    }

    public static void applyThemeStyles(Activity activity, int hiosStyle, int xosStyle, int itelStyle) {
        applyTheme(activity, hiosStyle, xosStyle, itelStyle);
    }

    public static void applyThemeStylesWithFlag(Activity activity, int hiosStyle, int xosStyle, int itelStyle, boolean flag) {
        applyTheme(activity, hiosStyle, xosStyle, itelStyle);
    }

    public static void setThemeByOs(Activity activity, int hiosStyle, int xosStyle, int itelStyle) {
        applyTheme(activity, hiosStyle, xosStyle, itelStyle);
    }

    public static boolean hasNavigationBar(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }
}
