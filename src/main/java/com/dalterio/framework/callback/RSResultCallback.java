/*
 * A two-way result: a Bundle on success, a message string on failure.
 */
package com.dalterio.framework.callback;

import android.os.Bundle;

/**
 * 成功/失败结果回调
 */
public interface RSResultCallback {
    void onSuccess(Bundle bundle);

    void onFail(String msg);
}
