/*
 * Looks up resource ids by name and type in the app's own package at runtime, so code can reach
 * resources without the generated R class. Each typed getter passes its type name to
 * getIdentifier, which returns 0 when nothing matches.
 */
package com.dalterio.framework.utils;

import android.content.Context;

/**
 * 按名字查找资源 id
 */
public class ResUtils {

    public static int getIdentifier(String name, String type, Context context) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(String name, Context context) {
        return getIdentifier(name, "id", context);
    }

    public static int getLayoutId(String name, Context context) {
        return getIdentifier(name, "layout", context);
    }

    public static int getDrawableId(String name, Context context) {
        return getIdentifier(name, "drawable", context);
    }

    public static int getStringId(String name, Context context) {
        return getIdentifier(name, "string", context);
    }

    public static int getColorId(String name, Context context) {
        return getIdentifier(name, "color", context);
    }

    public static int getDimenId(String name, Context context) {
        return getIdentifier(name, "dimen", context);
    }

    public static String getString(String name, Context context) {
        // An unknown name yields id 0, and getString(0) throws Resources.NotFoundException instead
        // of returning text.
        return context.getResources().getString(getStringId(name, context));
    }
}
