/*
 * Stand-in for the one-tap phone login SDK's result listener (not the real SDK).
 */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
