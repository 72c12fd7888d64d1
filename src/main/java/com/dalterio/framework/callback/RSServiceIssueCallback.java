package com.dalterio.framework.callback;

/**
 * 客服问题回调，由游戏传入，交给 SJoySdkCore 保存
 */
public interface RSServiceIssueCallback {
}
