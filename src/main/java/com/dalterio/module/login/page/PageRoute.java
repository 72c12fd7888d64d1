/*
 * Shared static page name, initially "login", which LoginConfig stores and returns to.
 */
package com.dalterio.module.login.page;

/**
 * 协议/隐私页返回时回到的页面。
 */
public class PageRoute {
    public static String backPage = "login";
}
