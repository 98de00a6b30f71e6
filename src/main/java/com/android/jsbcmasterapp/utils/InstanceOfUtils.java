package com.android.jsbcmasterapp.utils;

/**
 * Instance checks against classes named by string, so callers need not link the class.
 */
public class InstanceOfUtils {
    /**
     * Throws ClassNotFoundException when no class has that name.
     */
    public static boolean isInstanceOf(Object obj, String className) throws ClassNotFoundException {
        return Class.forName(className).isInstance(obj);
    }
}
