package com.dalterio.msdk.platform;

import com.dalterio.msdk.platform.api.PlatformCore;

/**
 * SDK 自有平台：应用配置未指定渠道平台时使用，PlatformAdapter 走原生（S）流程
 */
public class SelfPlatform extends PlatformCore {
}
