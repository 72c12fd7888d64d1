/*
 * Plain holder for a parsed real-name status reply; idInfo is created up front so parsing code can
 * fill its fields without a null check.
 */
package com.dalterio.module.account.bean;

/**
 * 实名状态查询结果：status "1" 已实名，"2" 审核中，"3" 待确认
 */
public class VerifyResult {
    public String status;
    public String realName;
    public String idCard;
    public IdInfo idInfo = new IdInfo();

    /** 提交审核中的实名信息 */
    public static class IdInfo {
        public String realName;
        public String idNumber;
    }
}
