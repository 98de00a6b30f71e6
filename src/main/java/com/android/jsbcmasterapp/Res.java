/*
 * Turns resource names into ids and values at run time through Resources.getIdentifier, so other
 * code can refer to layouts, views, strings, colors and arrays by name strings. init must run
 * before any other call, because every look-up reads the static context it stores;
 * MyApplication.onCreate calls it first.
 */
package com.android.jsbcmasterapp;

import android.content.Context;

/** Look-ups of the app's resources by name; the context is given at the app's start. */
public class Res {

    private static Context context;

    public static void init(Context c) {
        // The application context is kept rather than c itself, so a static field never holds on
        // to an activity after it is destroyed.
        context = c.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    private static int id(String name, String type) {
        // getIdentifier returns 0 when no resource of that name and type exists in this package,
        // and callers pass that 0 on, so a misspelled name fails only later, where the id is used.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getWidgetID(String name) { return id(name, "id"); }
    public static int getLayoutID(String name) { return id(name, "layout"); }
    public static int getStyleID(String name) { return id(name, "style"); }
    public static int getMipMapID(String name) { return id(name, "mipmap"); }
    public static int getDrawableID(String name) { return id(name, "drawable"); }
    public static int getStringID(String name) { return id(name, "string"); }
    public static int getAnimID(String name) { return id(name, "anim"); }

    public static String getString(String name) {
        return context.getString(getStringID(name));
    }

    public static String[] getStringArray(String name) {
        return context.getResources().getStringArray(id(name, "array"));
    }

    public static int getColor(String name) {
        return context.getResources().getColor(id(name, "color"));
    }
}
