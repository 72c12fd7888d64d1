/*
 * A single reporter for the "chat" action that waits for acks. Each report is built from a fixed
 * set of keys in the game's infos, so unacked chat reports stay pending and are sent again with
 * each later report.
 */
package com.dalterio.module.online.chat;

import android.content.Context;

import com.dalterio.module.online.SocketReporter;

import java.util.HashMap;

/**
 * Reports the game's chat messages ("chat"); a report is dropped once the server acks its msg_id.
 */
public class ChatDataReporter extends SocketReporter {

    /**
     * Every key is always put, even when infos lacks it, in which case its value is null.
     */
    private static final String[] KEYS = {"where", "guild_id", "message", "role_level", "vip", "pay", "chat_timestamp"};

    private static ChatDataReporter instance;

    private ChatDataReporter(Context context) {
        super(context, "chat", true);
    }

    /**
     * The first call's context is used; the base keeps only its application context.
     */
    public static synchronized ChatDataReporter getInstance(Context context) {
        if (instance == null) {
            instance = new ChatDataReporter(context);
        }
        return instance;
    }

    @Override
    protected HashMap<String, String> data(HashMap<String, String> infos) {
        HashMap<String, String> data = new HashMap<>();
        for (String key : KEYS) {
            data.put(key, infos.get(key));
        }
        return data;
    }
}
