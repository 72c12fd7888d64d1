/*
 * Fluent builder for role and task report values. Each setter returns this for chaining and stores
 * its value as text under a fixed report key. toParams hands out a copy for the caller to extend.
 */
package com.dalterio.module.trackcore.bean;

import java.util.HashMap;

/**
 * 角色/任务打点数据. Null values are left out of the report.
 */
public class RoleParams {

    private final HashMap<String, String> params = new HashMap<>();

    /**
     * Setting the same key again keeps the latest value.
     */
    private RoleParams put(String key, Object value) {
        if (value != null) {
            // String.valueOf turns numbers into decimal text, e.g. setCoastTime(45) stores "45".
            // Boxed primitives are never null, so the int and long setters always store.
            params.put(key, String.valueOf(value));
        }
        return this;
    }

    public RoleParams setRoleName(String v) { return put("role_name", v); }

    public RoleParams setRoleId(String v) { return put("role_id", v); }

    public RoleParams setServerName(String v) { return put("server_name", v); }

    public RoleParams setServerId(String v) { return put("server_id", v); }

    public RoleParams setPartyName(String v) { return put("party_name", v); }

    public RoleParams setVip(String v) { return put("vip", v); }

    public RoleParams setRoleLevel(String v) { return put("role_level", v); }

    public RoleParams setRealServerId(String v) { return put("real_server_id", v); }

    public RoleParams setRealServerName(String v) { return put("real_server_name", v); }

    public RoleParams setCreateTime(long v) { return put("create_time", v); }

    public RoleParams setTaskParentId(String v) { return put("task_parent_id", v); }

    public RoleParams setTaskId(String v) { return put("task_id", v); }

    public RoleParams setTaskName(String v) { return put("task_name", v); }

    public RoleParams setCoastTime(int v) { return put("coast_time", v); }

    public RoleParams setTaskType(int v) { return put("task_type", v); }

    /** A copy of the values set, under their report keys. */
    public HashMap<String, String> toParams() {
        // Copying lets RastarTrackHelper add uid and event keys without touching this object, so
        // one RoleParams can be reported again.
        return new HashMap<>(params);
    }
}
