/*
 * Wraps one Activity. Callers check hasPermissions, call requestPermission, then forward the
 * activity's onRequestPermissionsResult and onActivityResult here. A full grant notifies the
 * listener at once. A denial shows a tip and opens the app details settings page, and the return
 * from that page notifies the listener without checking the permission again.
 */
package com.dalterio.plugin.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.dalterio.framework.utils.ResUtils;
import com.dalterio.framework.utils.ToastUtils;

/**
 * 权限管理: asks for the phone-state permission the device id needs. The listener is told once the
 * permission is granted, or once the user comes back from the app's settings page after a denial.
 */
public class PermissionsManager {

    /**
     * The two forwarding methods match on these codes, so they must not clash with other request
     * codes the host activity uses.
     */
    public static final int REQUEST_CODE = 7001;
    public static final int SETTINGS_CODE = 7002;

    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};

    public interface PermissionListener {
        void grantSuccess();
    }

    private final Activity activity;
    private PermissionListener listener;

    public PermissionsManager(Activity activity) {
        this.activity = activity;
    }

    public void setPermissionListener(PermissionListener listener) {
        this.listener = listener;
    }

    /**
     * checkSelfPermission on Context needs API 23. The method returns false as soon as any listed
     * permission is missing.
     */
    public static boolean hasPermissions(Context context) {
        for (String permission : PERMISSIONS) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Casts the Context, so it must be an Activity. The outcome arrives later in the activity's
     * onRequestPermissionsResult, which has to call the instance method below.
     */
    public static void requestPermission(Context context) {
        ((Activity) context).requestPermissions(PERMISSIONS, REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored, so this method can receive every result the
        // activity gets.
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // The first denied entry stops the loop. With an empty results array the loop does nothing
        // and the listener is told of success.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                ToastUtils.showShort(activity, ResUtils.getString("rsdk_permission_tips", activity));
                // The settings page is opened for a result with SETTINGS_CODE, so the user's
                // return comes back through onActivityResult.
                activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())), SETTINGS_CODE);
                return;
            }
        }
        grantSuccess();
    }

    /**
     * resultCode and data are not read; returning from the settings page alone triggers the
     * listener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_CODE) {
            grantSuccess();
        }
    }

    /**
     * Does nothing when no listener is set, so the notice is dropped, not queued for a later
     * listener.
     */
    private void grantSuccess() {
        if (listener != null) {
            listener.grantSuccess();
        }
    }
}
