/*
 * Builds the payload for a role rename report: one lazily created instance hands "role_rename" and
 * false to SocketReporter, and data() copies the caller's "roleName" entry into "role_name".
 */
package com.dalterio.module.online.role;

import android.content.Context;

import com.dalterio.module.online.SocketReporter;

import java.util.HashMap;

/**
 * Reports a role's new name ("role_rename").
 */
public class RoleUpdateReporter extends SocketReporter {

    private static RoleUpdateReporter instance;

    private RoleUpdateReporter(Context context) {
        super(context, "role_rename", false);
    }

    public static synchronized RoleUpdateReporter getInstance(Context context) {
        if (instance == null) {
            instance = new RoleUpdateReporter(context);
        }
        return instance;
    }

    @Override
    protected HashMap<String, String> data(HashMap<String, String> infos) {
        HashMap<String, String> data = new HashMap<>();
        // A missing "roleName" entry is stored as a null value under "role_name", since HashMap
        // accepts nulls.
        data.put("role_name", infos.get("roleName"));
        return data;
    }
}
