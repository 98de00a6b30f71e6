package com.android.jsbcmasterapp.utils;

import android.content.Context;

/** Starts an optional module by its class name: a new instance, then the named method. */
public class AppReportUtils {

    public static Object modelInit(Context context, String className, String methodName, Class[] parameterTypes,
                                   Object[] args) throws Exception {
        Class<?> cls = Class.forName(className);
        Object module = cls.newInstance();
        return cls.getMethod(methodName, parameterTypes).invoke(module, args);
    }
}
