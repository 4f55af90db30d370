package com.valvora.base.common;

/**
 * Description: 接口统一返回结果，code为状态码，msg为提示信息
 */
public class AjaxResult {

    /**
     * Both fields stay null until success() or fail() runs on this instance.
     */
    private String code;
    private String msg;

    /**
     * 成功
     * @return com.valvora.base.common.AjaxResult
     */
    public AjaxResult success() {
        this.code = "200";
        this.msg = "操作成功";
        return this;
    }

    /**
     * 失败
     * @param code 状态码
     * @param msg  提示信息
     * @return com.valvora.base.common.AjaxResult
     */
    public AjaxResult fail(String code, String msg) {
        // Stored as given, null included; overwrites anything an earlier call set on this same
        // instance.
        this.code = code;
        this.msg = msg;
        return this;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
