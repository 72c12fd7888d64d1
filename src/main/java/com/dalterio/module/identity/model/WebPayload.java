/*
 * Carries one web page action's type and data strings to a host.
 */
package com.dalterio.module.identity.model;

/** Page发给容器的网页动作 */
public class WebPayload {
    public String type;
    public String data;
}
