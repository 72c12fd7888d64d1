/*
 * Returns real-name lookup data in a Bundle, or a numeric code and message on failure.
 */
package com.dalterio.framework.callback;

import android.os.Bundle;

/**
 * 实名信息查询回调
 */
public interface RSCertificationCallback {
    void onSuccess(Bundle bundle);

    void onFailed(int code, String msg);
}
