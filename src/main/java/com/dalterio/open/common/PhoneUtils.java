/*
 * Reads the device ID from the TelephonyManager. A missing service, a null ID or a denied
 * permission all become "".
 */
package com.dalterio.open.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 电话信息
 */
public class PhoneUtils {

    /** 没有权限或取不到时为空串 */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without READ_PHONE_STATE, getDeviceId throws a SecurityException, which the catch
            // maps to "". PermissionsManager asks for that permission.
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }
}
