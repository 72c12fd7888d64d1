package com.dalterio.msdk.platform.ysdk;

/**
 * 游戏传入的截屏对象，平台保存后交给渠道使用
 */
public interface ScreenCaptureDrawable {
}
