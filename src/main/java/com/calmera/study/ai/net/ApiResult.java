package com.calmera.study.ai.net;

/**
 * The reply envelope of every API call. code 20000 means success; 401 and 50008 mean the login has
 * expired; any other code carries msg.
 */
public class ApiResult<T> {

    private Integer code;

    private String msg;

    private T data;

    @Override
    public String toString() {
        return "ApiResult{" + "code=" + code + ", msg='" + msg + '\'' + ", data=" + data + '}';
    }

    public Integer getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
