/*
 * Reads Android system properties by finding the hidden android.os.SystemProperties class and its
 * get(String) method once, through reflection, when this class loads. Both public get overloads
 * fall back instead of throwing. The one-argument form returns an empty string, and the
 * two-argument form returns the supplied default. Either falls back when the lookup failed or the
 * call throws; the default is also used when the value is blank after trimming.
 */
package com.calmera.study.ai.basefloat;

import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * 通过反射读取 android.os.SystemProperties
 */
public class SystemProperties {

    /**
     * Resolved once. It is null if either the class or the method is not found, and both get
     * overloads check for that first.
     */
    private static final Method getStringProperty = getMethod(getClass("android.os.SystemProperties"));


    /**
     * Tries Class.forName first, then the system class loader, and returns null if both fail.
     */
    private static Class<?> getClass(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
        }
        try {
            return ClassLoader.getSystemClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
        }
        return null;
    }

    private static Method getMethod(final Class<?> clazz) {
        if (clazz == null) {
            return null;
        }
        try {
            return clazz.getMethod("get", String.class);
        } catch (Exception e) {
        }
        return null;
    }

    public static String get(String name) {
        if (getStringProperty == null) {
            return "";
        }
        try {
            final Object ret = getStringProperty.invoke(null, name);
            if (ret == null) {
                return "";
            }
            // A non-null result is trimmed, so surrounding spaces are dropped.
            return trimToEmpty(ret.toString());
        } catch (final Exception e) {
            return "";
        }
    }


    public static String get(String name, String defaultValue) {
        if (getStringProperty == null) {
            return defaultValue;
        }
        try {
            // A blank or whitespace-only value trims to null and so yields defaultValue; e.g. "  "
            // returns defaultValue.
            return defaultString(trimToNull((String) getStringProperty.invoke(null, name)), defaultValue);
        } catch (final Exception e) {
            return defaultValue;
        }
    }


    private static String trimToNull(String str) {
        str = trim(str);
        return TextUtils.isEmpty(str) ? null : str;
    }

    private static String trimToEmpty(final String str) {
        return str == null ? "" : str.trim();
    }

    private static String trim(final String str) {
        return str == null ? null : str.trim();
    }

    private static String defaultString(final String str, final String defaultStr) {
        return str == null ? defaultStr : str;
    }
}
