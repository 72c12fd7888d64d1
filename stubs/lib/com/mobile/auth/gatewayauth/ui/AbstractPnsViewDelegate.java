/*
 * Stand-in for the one-tap phone login SDK's custom view delegate (not the real SDK).
 */
package com.mobile.auth.gatewayauth.ui;

import android.view.View;

public abstract class AbstractPnsViewDelegate {
    public abstract void onViewCreated(View view);
}
