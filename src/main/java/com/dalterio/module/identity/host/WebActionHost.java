/*
 * Receives a web page's action by name, together with its payload.
 */
package com.dalterio.module.identity.host;

import com.dalterio.module.identity.model.WebPayload;

/** 可接收Page网页动作的容器 */
public interface WebActionHost {
    void dispatch(String action, WebPayload payload);
}
