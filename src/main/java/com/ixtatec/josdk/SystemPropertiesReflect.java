/*
 * Finds methods of the hidden android.os.SystemProperties class by reflection once, in the static
 * initializer, and caches them in static fields. getLong, the class's one public method, uses only
 * getLongMethod. A failed lookup is printed and not rethrown.
 */
package com.ixtatec.josdk;

import java.lang.reflect.Method;

public class SystemPropertiesReflect {
    private static Method getMethod;
    private static Method getStringMethod;
    private static Method getIntMethod;
    private static Method getLongMethod;
    private static Method getBooleanMethod;
    private static Method setMethod;
    private static Class<?> systemPropertiesClass;

    /**
     * Lookups run in order, and the first missing method throws. Every field after it stays null:
     * if "getInt" is missing, getLongMethod is never set.
     */
    private static void initMethods() throws ClassNotFoundException,
            NoSuchMethodException {
        systemPropertiesClass = Class.forName("android.os.SystemProperties");
        getMethod = systemPropertiesClass.getDeclaredMethod(
                "get", new Class<?>[]{String.class}
        );
        getMethod.setAccessible(true);

        getStringMethod = systemPropertiesClass.getDeclaredMethod(
                "get", new Class<?>[]{String.class, String.class}
        );
        getStringMethod.setAccessible(true);


        getIntMethod = systemPropertiesClass.getDeclaredMethod(
                "getInt", new Class<?>[]{String.class, int.class}
        );
        getIntMethod.setAccessible(true);

        getLongMethod = systemPropertiesClass.getDeclaredMethod(
                "getLong", new Class<?>[]{String.class, long.class}
        );
        getLongMethod.setAccessible(true);

        getBooleanMethod = systemPropertiesClass.getDeclaredMethod(
                "getBoolean", new Class<?>[]{String.class, boolean.class}
        );
        getBooleanMethod.setAccessible(true);

        setMethod = systemPropertiesClass.getDeclaredMethod(
                "set", new Class<?>[]{String.class, String.class}
        );
        setMethod.setAccessible(true);
    }

    static {
        try {
            initMethods();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static long getLong(String key, long defaultValue) {
        long value = defaultValue;
        try {
            // defaultValue is boxed to match the long parameter. If getLongMethod is null, invoke
            // throws a NullPointerException, and the catch returns the default. For example,
            // getLong("ro.runtime.firstboot", -1L) gives -1 when the property cannot be read.
            value = (Long) getLongMethod.invoke(null,
                    new Object[]{key, defaultValue});
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }
}
