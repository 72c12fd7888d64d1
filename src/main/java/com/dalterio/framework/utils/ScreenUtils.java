/*
 * Reports the current orientation from the resource configuration; when the orientation is neither
 * portrait nor landscape, both checks return false.
 */
package com.dalterio.framework.utils;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 屏幕方向
 */
public class ScreenUtils {

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
