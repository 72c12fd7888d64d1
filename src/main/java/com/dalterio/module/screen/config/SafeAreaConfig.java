/*
 * Plain static fields with no logic, shared process-wide by whoever writes them.
 */
package com.dalterio.module.screen.config;

/**
 * 刘海屏安全区域：竖屏时的顶部边距、横屏时的左侧边距
 */
public class SafeAreaConfig {
    public static boolean enabled;
    public static int topMargin;
    public static int leftMargin;
}
