// Stand-in for the vendor theme library's density adapter, which scales the UI to the vendor's design width.
// This host keeps the system density, so both calls leave the resources as they are.
package theme;

import android.content.Context;
import android.content.res.Resources;

public class DensityUtils {
    public static void setCustomDensity(Context context) {
    }

    public static void updateResources(Resources resources, Context context) {
    }
}
