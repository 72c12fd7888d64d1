/*
 * Holds event name strings as compile-time constant fields, with no instances or methods, grouped
 * by their comments into login and registration, password recovery, account center, exit dialogs,
 * floating ball, real-name verification, sharing, SDK lifecycle and error events. Callers read the
 * fields directly. TrackReporter.trackRoleAction switches on four of them (enter, create, upLevel,
 * update) to choose the role event type, so those four values must stay distinct and stay
 * constants.
 */
package com.dalterio.module.track;

/**
 * 事件
 *
 */
public class TrackEvents {

    //登录/注册
    //切换登录账号页面
    public static final String clickTextlogin = "click_textlogin";
    //点击网络无法连接弹窗切换账号登录
    public static final String ballPhoneIndex = "ball_phone_index";
    //点击网络无法连接弹窗切换账号登录--确认
    public static final String ballPhoneButtonYes = "ball_phone_button_yes";
    //点击网络无法连接弹窗切换账号登录--取消
    public static final String ballPhoneButtonNo = "ball_phone_button_no";
    //切换登录账号
    public static final String changeIndex = "change_index";
    //切换登录账号--返回上一级
    public static final String changeButtonOther = "change_button_other";
    //切换登录账号--确认切换
    public static final String changeButtonSubmit = "change_button_submit";
    //切换登录账号--确认切换（完成）
    public static final String changeButtonSubmitDone = "change_button_submit_done";
    //快速注册
    public static final String regAccountIndex = "reg_account_index";
    //快速注册--快速注册
    public static final String regAccountButtonSubmit = "reg_account_button_submit";
    //快速注册--使用已有游戏账号登录
    public static final String regAccountButtonTextlogin = "reg_account_button_textlogin";
    //快速注册--快速注册（成功）
    public static final String regAccountButtonSubmitDone = "reg_account_button_submit_done";
    //未绑定手机提示
    public static final String forgetAccountIndex = "forget_account_index";
    //未绑定手机提示--确认
    public static final String forgetAccountButtonConfirm = "forget_account_button_confirm";
    //忘记密码
    public static final String forgetTypeIndex = "forget_type_index";
    //忘记密码-手机号找回
    public static final String forgetTypeButtonPhone = "forget_type_button_phone";
    //忘记密码-邮箱找回
    public static final String forgetTypeButtonMail = "forget_type_button_mail";
    //验证手机号码-手机号码找回
    public static final String forgetPhoneIndex = "forget_phone_index";
    //验证手机号码-手机号码找回-获取MSM码
    public static final String forgetPhoneButtonMsn = "forget_phone_button_msn";
    //验证手机号码-手机号码找回-提交
    public static final String forgetPhoneButtonSubmit = "forget_phone_button_submit";
    //验证邮箱-邮箱找回
    public static final String forgetMailIndex = "forget_mail_index";
    //验证邮箱-邮箱找回-获取MSM码
    public static final String forgetMailButtonMsn = "forget_mail_button_msn";
    //验证邮箱-邮箱找回-提交
    public static final String forgetMailButtonSubmit = "forget_mail_button_submit";
    //修改密码
    public static final String forgetChangeIndex = "forget_change_index";
    //修改密码-完成修改
    public static final String forgetChangeButtonSubmit = "forget_change_button_submit";
    //修改密码-完成修改(成功)
    public static final String forgetChangeButtonSubmitDone = "forget_change_button_submit_done";
    //游戏创角时
    public static final String create = "create";
    //账号中心--账号设置
    public static final String accountIndex = "account_index";
    //账号中心--账号设置--绑定手机
    public static final String accountButtonMark = "account_button_mark";
    //账号中心--账号设置--VIP中心
    public static final String accountButtonVip = "account_button_vip";
    //账号中心--个人资料
    public static final String accountButtonProfile = "account_button_profile";
    //账号中心--修改密码
    public static final String accountButtonPassword = "account_button_password";
    //账号中心--限制行为选项
    public static final String accountButtonSafe = "account_button_safe";
    //账号中心--个人资料--编辑个人资料
    public static final String accountProfileIndex = "account_profile_index";
    //账号中心--个人资料--编辑个人资料--上传头像
    public static final String accountProfileButtonAvatar = "account_profile_button_avatar";
    //账号中心--个人资料--编辑个人资料--昵称修改
    public static final String accountProfileButtonName = "account_profile_button_name";
    //账号中心--个人资料--编辑个人资料--性别
    public static final String accountProfileButtonSex = "account_profile_button_sex";
    //账号中心--个人资料--编辑个人资料--生日
    public static final String accountProfileButtonBirthday = "account_profile_button_birthday";
    //账号中心--个人资料--编辑个人资料--家乡
    public static final String accountProfileButtonArea = "account_profile_button_area";
    //账号中心--个人资料--编辑个人资料--选择性别--完成
    public static final String accountSexDone = "account_sex_done";
    //账号中心--个人资料--编辑个人资料--选择生日--完成
    public static final String accountBirthdayDone = "account_birthday_done";
    //账号中心--个人资料--编辑个人资料--选择家乡--完成
    public static final String accountHomeDone = "account_home_done";
    //账号中心--个人资料--编辑个人资料--选择头像
    public static final String accountAvatarIndex = "account_avatar_index";
    //账号中心--个人资料--编辑个人资料--保存头像
    public static final String accountAvatarDone = "account_avatar_done";
    //账号中心--个人资料--编辑个人资料--编辑昵称
    public static final String accountNameIndex = "account_name_index";
    //账号中心--个人资料--编辑个人资料--编辑昵称--保存
    public static final String accountNameButtonSave = "account_name_button_save";
    //账号中心--个人资料--编辑个人资料--编辑昵称--保存(成功)
    public static final String accountNameDone = "account_name_done";
    //账号中心--修改密码--确认密码
    public static final String accountPwIndex = "account_pw_index";
    //账号中心--修改密码--确认密码--下一步
    public static final String accountPwButtonNext = "account_pw_button_next";
    //账号中心--修改密码--变更密码
    public static final String accountPwChangeIndex = "account_pw_change_index";
    //账号中心--修改密码--变更密码--确认变更
    public static final String accountPwButtonSave = "account_pw_button_save";
    //账号中心--修改密码--变更密码--确认变更(成功）
    public static final String accountPwDone = "account_pw_done";
    //账号中心--限制行为--无法使用功能
    public static final String accountSafeIndex = "account_safe_index";
    //账号中心--限制行为--无法使用功能--修改密码
    public static final String forgetSorryIndex = "forget_sorry_index";
    //密码修改时自动登录页面检测
    public static final String autologinIndex = "autologin_index";
    //自动登录页面点击
    public static final String autologinButton = "autologin_button";
    //游戏退出==确认退出游戏弹窗
    public static final String quitImgIndex = "quit_img_index";
    //在架时，底色
    public static final String quitButtonImg = "quit_button_img";
    //在架时，领取礼包
    public static final String quitButtonGift = "quit_button_gift";
    //在架时，社区
    public static final String quitButtonBbs = "quit_button_bbs";
    //在架时，VIP中心
    public static final String quitButtonVip = "quit_button_vip";
    //在架时，游戏列表
    public static final String quitButtonQuit1 = "quit_button_quit1";
    //在架时，我要充值
    public static final String quitButtonContinue1 = "quit_button_continue1";
    //下架时
    public static final String quitGameIndex = "quit_game_index";
    //下架时，前往查看
    public static final String quitGameButton1 = "quit_game_button1";
    //下架时，官方QQ群
    public static final String quitGameButton2 = "quit_game_button2";
    //下架时，游戏官网
    public static final String quitGameButton3 = "quit_game_button3";
    //下架时，游戏列表
    public static final String quitGameButtonQuit = "quit_game_button_quit";
    //下架时，继续充值
    public static final String quitGameButtonContinue = "quit_game_button_continue";
    //浮球显示
    public static final String ballIndex = "ball_index";
    //浮球显示—点击浮球
    public static final String ballButton = "ball_button";
    //浮球隐藏
    public static final String ballHideIndex = "ball_hide_index";
    //浮球隐藏--隐藏
    public static final String ballHideButtonYes = "ball_hide_button_yes";
    //浮球隐藏--取消
    public static final String ballHideButtonNo = "ball_hide_button_no";
    //实名认证
    public static final String ballRealIndex = "ball_real_index";
    //实名认证--去实名认证
    public static final String ballRealButtonSubmit = "ball_real_button_submit";
    //实名认证--关闭
    public static final String ballRealButtonClose = "ball_real_button_close";
    //实名认证--退出登录
    public static final String ballRealButtonLogout = "ball_real_button_logout";
    //实名认证成功(成功）
    public static final String ballRealDone = "ball_real_done";

    /**
     * The switch in TrackReporter.trackRoleAction maps this value to RastarEventType.ENTER_GAME.
     * Because it is used as a case label, it must stay a static final field initialized with a
     * string literal, and its value must differ from the other three case values; otherwise that
     * switch no longer compiles.
     */
    public static final String enter = "enter";
    public static final String ext01Display = "ext_01_display";
    public static final String ext02Display = "ext_02_display";


    public static final String closeButtonIndex = "close_button_index";
    public static final String neterrorIndex = "neterror_index";

    //账号中心--微信分享弹窗
    public static final String shareIndex = "share_index";
    //账号中心--微信分享弹窗--微信分享
    public static final String shareWeixinDone = "share_weixin_done";
    //账号中心--微信分享弹窗--朋友圈分享
    public static final String shareWeixinpyqDone = "share_weixinpyq_done";
    //账号中心--微信分享弹窗--微博分享
    public static final String shareWeiboDone = "share_weibo_done";
    //账号中心--微信分享弹窗--QQ分享
    public static final String shareQqDone = "share_qq_done";
    //账号中心--微信分享弹窗--QZONE分享
    public static final String shareQzoneDone = "share_qzone_done";
    //账号中心--微信分享弹窗--复制分享
    public static final String shareUrlDone = "share_url_done";

    //服务端接口info调用事件
    public static final String showPrefetchPagenumberIndex = "show_prefetch_pagenumber_index";
    //一键登录页面
    public static final String loginButtonLocalnumberOneclick = "login_button_localnumber_oneclick";
    //一键登录页面--切换其他登录方式
    public static final String clickSelectanotherLoginmethod = "click_selectanother_loginmethod";
    //填充本机号码一键登录
    public static final String loginButtonLocalnumberDone = "login_button_localnumber_done";
    //填充本机号码完成注册
    public static final String loginButtonLocalnumberRegDone = "login_button_localnumber_reg_done";
    //账号中心--一键绑定切换其他号码成功事件埋点
    public static final String successTakeano = "success_takeano";
    //账号中心--一键绑定切换其他号码失败事件埋点
    public static final String failTakeano = "fail_takeano";
    //填充非本机号码到验证码登录
    public static final String showTextloginIndex = "show_textlogin_index";
    //账号中心--手机认证--点击获取短信验证码按钮
    public static final String clickTextloginObtainsmscode = "click_textlogin_obtainsmscode";
    //账号中心--手机认证--登录按钮
    public static final String clickTextloginLogin = "click_textlogin_login";
    //完成账号登录
    public static final String loginButtonTextloginDone = "login_button_textlogin_done";
    //完成账号注册
    public static final String loginButtonTextloginRegDone = "login_button_textlogin_reg_done";
    //账号中心--点击登录页或验证码登录页账号注册登录完成事件
    public static final String clickTextloginAccountreg = "click_textlogin_accountreg";
    //账号中心--限制行为--双向认证--手机认证
    public static final String accountSafeButtonPhone = "account_safe_button_phone";
    //账号中心--手机认证--邮箱
    public static final String accountSafeButtonMail = "account_safe_button_mail";
    //账号中心--手机认证--实名
    public static final String accountSafeButtonReal = "account_safe_button_real";
    //账号中心--绑定第三方停留事件监测
    public static final String accountSafeOpenloginIndex = "account_safe_openlogin_index";
    //账号中心--绑定微信完成事件
    public static final String accountSafeOpenloginWeixinDone = "account_safe_openlogin_weixin_done";
    //账号中心--绑定QQ完成事件
    public static final String accountSafeOpenloginQqDone = "account_safe_openlogin_qq_done";
    //账号中心--绑定第三方停留事件监测--解绑微信
    public static final String accountSafeOpenloginRemoveDoneWeixinIndex = "account_safe_openlogin_removeDone_weixin_index";
    //账号中心--绑定第三方停留事件监测--解绑QQ
    public static final String accountSafeOpenloginRemoveDoneQqIndex = "account_safe_openlogin_removeDone_qq_index";
    //账号中心--绑定邮箱停留事件：
    public static final String accountSafeEmailDoneIndex = "account_safe_email_done_index";
    //账号中心--绑定手机停留事件
    public static final String accountSafePhoneDoneIndex = "account_safe_phone_done_index";
    //账号中心--实名认证
    public static final String accountRealIndex = "account_real_index";
    //账号中心--实名认证--全部
    public static final String accountRealButton = "account_real_button";
    //账号中心--实名认证（成功）
    public static final String accountRealDone = "account_real_done";
    //账号中心--限制行为--双向认证--手机认证--去认证
    public static final String accountBangPhoneIndex = "account_bang_phone_index";
    //账号中心--手机认证--认证
    public static final String accountPhoneButtonBang = "account_phone_button_bang";
    //账号中心--手机认证--认证(成功)
    public static final String accountPhoneDone = "account_phone_done";

    //账号中心--平台二维码JS
    public static final String codeIndex = "code_index";
    //账号中心--官方论坛JS
    public static final String bbsIndex = "bbs_index";
    //账号中心--意见与反馈JS
    public static final String kefuIndex = "kefu_index";
    //账号中心--官方新闻与公告JS
    public static final String newsIndex = "news_index";

    //账号中心--更多
    public static final String moreIndex = "more_index";
    //账号中心--设置
    public static final String moreSetIndex = "more_set_index";
    //账号中心-更多-退出按钮
    public static final String moreSetLoginoutButton = "more_set_loginout_button";

    //账号中心--游戏论坛JS
    public static final String guessIndex = "guess_index";
    //账号中心--账号绑定状态
    public static final String idIndex = "id_index";
    //账号中心--场景开关
    public static final String settingIndex = "setting_index";

    //游戏角色升级时
    public static final String upLevel = "up_level";

    //游戏打开时
    public static final String update = "update";

    //启动监控（成功）
    public static final String init = "init";
    //	初始化（响应返回）
    public static final String initSuccess = "init_success";
    //调用SDK登陆
    public static final String login = "login";
    //	登陆（响应返回）
    public static final String loginSuccess = "login_success";
    //	充值上报
    public static final String pay = "pay";
    //	游戏退出&登出
    public static final String logout = "logout";

    //	err001  初始化失败
    public static final String errorInit = "error_init";
    //	err002  调用SDK登陆失败
    public static final String errorLogin = "error_loin";
    //	err003  切换账号失败
    public static final String errorSwitch = "error_switch";
    //	err004  充值上报失败
    public static final String errorPay = "error_pay";




    //登录页面
    public static final String loginIndex = "login_index";
    //用户账号登录
    public static final String loginButtonSubmit = "login_button_submit";
    //填写游戏账号忘记密码
    public static final String loginButtonForget = "login_button_forget";
    //账号登录页--消息
    public static final String loginButtonNews = "login_button_news";
    //完成账号登录，用户通过账号登录完成
    public static final String loginButtonSubmitDone = "login_button_submit_done";
    //用户账号通过QQ登录
    public static final String loginButtonQq = "login_button_qq";
    //用户账号通过微信登录
    public static final String loginButtonWeixin = "login_button_weixin";
    //通过点击QQ登录完成事件登录完成
    public static final String loginButtonQqDone = "login_button_qq_done";
    //点击QQ登录完成注册
    public static final String loginButtonQqRegDone = "login_button_qq_reg_done";
    //点击微信登录完成事件登录完成
    public static final String loginButtonWeixinDone = "login_button_weixin_done";
    //点击微信登录完成注册
    public static final String loginButtonWeixinRegDone = "login_button_weixin_reg_done";
    //点击一键登录按钮
    public static final String clickOneclick = "click_oneclick";
}
