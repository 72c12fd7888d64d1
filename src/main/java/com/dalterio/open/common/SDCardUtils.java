/*
 * Returns the external storage root with a trailing separator, or "" when storage is not mounted.
 */
package com.dalterio.open.common;

import android.os.Environment;

import java.io.File;

/**
 * 外部存储
 */
public class SDCardUtils {

    /** 外部存储根目录（以分隔符结尾），未挂载时为空串 */
    public static String getSDCardPath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        // For example, a root of /storage/emulated/0 is returned as /storage/emulated/0/.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }
}
