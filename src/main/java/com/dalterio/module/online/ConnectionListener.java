package com.dalterio.module.online;

import okhttp3.Response;
import okio.ByteString;

/**
 * What WebSocketClient tells its listener, always on the main thread.
 */
public interface ConnectionListener {

    void onOpen(Response response);

    void onMessage(String text);

    void onMessage(ByteString bytes);

    void onClosing(int code, String reason);

    void onClosed(int code, String reason);

    void onFailure(Throwable t, Response response);

    void onReconnect();
}
