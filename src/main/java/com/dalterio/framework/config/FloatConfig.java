/*
 * Holds three icon addresses as static fields; each is null until assigned.
 */
package com.dalterio.framework.config;

/**
 * 悬浮球图标地址
 */
public class FloatConfig {
    public static String floatFullIcon;
    public static String floatLeftIcon;
    public static String floatRightIcon;
}
