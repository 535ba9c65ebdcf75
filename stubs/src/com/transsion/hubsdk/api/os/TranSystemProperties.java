// Stand-in for the vendor OS SDK's system-property reader: reads android.os.SystemProperties.
package com.transsion.hubsdk.api.os;

import java.lang.reflect.Method;

public class TranSystemProperties {
    public static String get(String key) {
        return get(key, "");
    }

    /** An unset or empty property gives the default. */
    public static String get(String key, String defaultValue) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            return value == null || value.isEmpty() ? defaultValue : value;
        } catch (ReflectiveOperationException e) {
            return defaultValue;
        }
    }
}
