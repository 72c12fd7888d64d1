package com.dalterio.msdk.platform;

import android.app.Application;

/**
 * 渠道应用基类，游戏的 Application 继承它
 */
public class TFQuickApplication extends Application {
}
