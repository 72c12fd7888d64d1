/*
 * Builds the payload for a level-up report: one lazily created instance hands "level_up" and true
 * to SocketReporter, and data() copies the caller's "roleLevel" and "timeLevelUp" entries into
 * "role_level" and "level_up_time".
 */
package com.dalterio.module.online.role;

import android.content.Context;

import com.dalterio.module.online.SocketReporter;

import java.util.HashMap;

/**
 * Reports a role's level-up ("level_up"); a report is dropped once the server acks its msg_id.
 */
public class RoleUpgradeReporter extends SocketReporter {

    private static RoleUpgradeReporter instance;

    private RoleUpgradeReporter(Context context) {
        super(context, "level_up", true);
    }

    public static synchronized RoleUpgradeReporter getInstance(Context context) {
        if (instance == null) {
            instance = new RoleUpgradeReporter(context);
        }
        return instance;
    }

    @Override
    protected HashMap<String, String> data(HashMap<String, String> infos) {
        HashMap<String, String> data = new HashMap<>();
        // Keys absent from infos are stored as null values, not left out.
        data.put("role_level", infos.get("roleLevel"));
        data.put("level_up_time", infos.get("timeLevelUp"));
        return data;
    }
}
