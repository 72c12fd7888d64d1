/*
 * Converts between dp and pixels with the display density, adding 0.5 before truncating so
 * positive values round to nearest: at density 2.75, 10 dp gives 27.5 + 0.5, which is 28 px.
 */
package com.dalterio.framework.utils;

import android.content.Context;

/**
 * dp 与 px 换算
 */
public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int pxToDp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
