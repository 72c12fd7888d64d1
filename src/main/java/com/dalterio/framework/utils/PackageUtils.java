/*
 * Lists the package names of installed apps. A failure is printed and the method returns whatever
 * was collected before it, possibly an empty list.
 */
package com.dalterio.framework.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 已安装应用
 */
public class PackageUtils {

    public static List<String> getPackageNames(Context context) {
        List<String> names = new ArrayList<>();
        try {
            for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                names.add(info.packageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return names;
    }
}
