package com.dalterio.module.online;

import okhttp3.WebSocket;
import okio.ByteString;

/**
 * The websocket connection as the online session uses it. States: -1 closed, 0 connecting,
 * 1 open, 2 waiting to reconnect.
 */
public interface SocketConnection {

    WebSocket getSocket();

    void connect();

    void disconnect();

    boolean isConnected();

    int getState();

    void setState(int state);

    boolean sendText(String message);

    boolean sendBytes(ByteString message);
}
