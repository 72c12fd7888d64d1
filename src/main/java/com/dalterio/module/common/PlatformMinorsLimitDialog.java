package com.dalterio.module.common;

import android.content.Context;

/**
 * The minors-limit dialog shown on a channel platform.
 */
public class PlatformMinorsLimitDialog extends MinorsLimitDialog {

    public PlatformMinorsLimitDialog(Context context) {
        super(context);
    }
}
