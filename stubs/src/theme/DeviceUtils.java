// Stand-in for the vendor theme library's helper: the OS flavour's style, applied over the context's theme.
package theme;

import android.content.Context;
import android.content.res.TypedArray;

public class DeviceUtils {
    public static int selectOsStyle(int hiosStyle, int xosStyle, int itelStyle) {
        return device.DeviceUtils.selectStyle(hiosStyle, xosStyle, itelStyle);
    }

    /** The mode is the vendor's theme mode, which has no counterpart here. */
    public static void applyTheme(Context context, Boolean force, int style, int mode) {
        context.getTheme().applyStyle(style, force);
    }

    public static int getAttrColor(int attr, int defaultColor, Context context) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }
}
