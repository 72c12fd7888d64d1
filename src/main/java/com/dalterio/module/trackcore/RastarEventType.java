/*
 * RastarTrackHelper sends the constant's name, e.g. ROLE_LEVELUP, as role_event.
 */
package com.dalterio.module.trackcore;

/**
 * 角色事件类型
 */
public enum RastarEventType {
    ENTER_GAME, ROLE_CREATE, ROLE_LEVELUP, ROLE_UPDATE
}
