/*
 * Reports an action's result as success with a Bundle, a cancel, or a failure with a message.
 */
package com.dalterio.framework.callback;

import android.os.Bundle;

/**
 * 登录、切换、支付、退出等操作的结果回调
 */
public interface RSActionCallback {
    void onSuccess(Bundle data);

    void onCancel(String msg);

    void onFailed(String msg);
}
