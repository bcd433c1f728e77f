/*
 * Builds one HTTP call fluently and also receives its outcome. Setters fill in the URL, query
 * parameters, JSON body, file bytes and callbacks. doGet, doPost or doUpload then hands the object
 * to ApiService, which reads the getters at once to build the request. ApiService later calls
 * onNext, onError and onCompleted on the main thread.
 */
package com.calmera.study.ai.net;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.calmera.study.ai.utils.ToastUtil;
import com.calmera.study.ai.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class ApiRequest<T> extends RequestService {

    /**
     * Passed to fastjson's TypeReference so the ApiResult payload is parsed as T despite type
     * erasure.
     */
    private final Class<T> clazz;

    private final ApiService apiService = ApiService.getInstance();
    private final Map<String, Object> queryParams = new HashMap<>();
    private String url;

    private Object jsonParams = null;

    private byte[] bytes;

    private OnCall<ApiResult<T>> onSuccess;

    private OnCall<Throwable> onError;

    private OnCall<Void> onFinally;

    private boolean checkCode = true;

    public ApiRequest(Class<T> clazz) {
        this.clazz = clazz;
    }

    /**
     * Anything starting with "http" is kept as it is, and other paths get the base URL in front.
     * When the base ends in "/" and the path starts with "/", one slash is dropped, so "base/"
     * plus "/x" gives "base/x". A null URL is stored as null.
     */
    public ApiRequest<T> url(String url) {
        if (url != null && !url.startsWith("http")) {
            if (Utils.getBaseUrl().endsWith("/") && url.startsWith("/")) {
                url = Utils.getBaseUrl() + url.replaceFirst("/", "");
            } else {
                url = Utils.getBaseUrl() + url;
            }
        }
        this.url = url;
        return this;
    }

    /**
     * Drops empty keys, null values and values equal to the empty string; a repeated key replaces
     * the earlier value.
     */
    public ApiRequest<T> queryParams(String key, Object value) {
        if (!TextUtils.isEmpty(key) && value != null && !"".equals(value)) {
            queryParams.put(key, value);
        }
        return this;
    }

    public void doGet() {
        apiService.get(this);
    }

    public void doPost() {
        apiService.post(this);
    }

    public void doUpload() {
        apiService.upload(this);
    }

    /**
     * Runs after onNext or onError, since ApiService posts it last.
     */
    @Override
    public void onCompleted() {
        if (onFinally != null) {
            onFinally.invoke(null);
        }
    }

    @Override
    public void onNext(String data) {
        ApiResult<T> resp =
                JSON.parseObject(data, new TypeReference<ApiResult<T>>(clazz) {});

        if (!checkCode) {
            if (onSuccess != null) {
                onSuccess.invoke(resp);
            }
            return;
        }

        // Code 20000 is success. Codes 401 and 50008 show a toast, clear the token and stop the
        // media service without calling either callback. Any other code reaches onError as a
        // RuntimeException carrying the message, which is also shown as a toast.
        Integer code = resp.getCode();
        if (code == 20000) {
            if (onSuccess != null) {
                onSuccess.invoke(resp);
            }
        } else if (code == 401 || code == 50008) {
            ToastUtil.showShort("登录过期，请重新登录");
            Utils.setToken(null);
            Utils.stopMediaService();
        } else {
            if (onError != null) {
                onError.invoke(new RuntimeException(resp.getMsg()));
            }
            ToastUtil.showShort(resp.getMsg());
        }
    }

    @Override
    public void onError(Throwable e) {
        if (onError != null) {
            onError.invoke(e);
        }
    }

    /**
     * Read by ApiService.upload as the content of the file part.
     */
    public ApiRequest<T> bytes(byte[] bytes) {
        this.bytes = bytes;
        return this;
    }

    public ApiRequest<T> complete(OnCall<Void> onFinally) {
        this.onFinally = onFinally;
        return this;
    }

    public ApiRequest<T> error(OnCall<Throwable> onError) {
        this.onError = onError;
        return this;
    }

    @Override
    public byte[] getFileBytes() {
        return bytes;
    }

    @Override
    public Object getJsonParam() {
        return jsonParams;
    }

    @Override
    public Map<String, Object> getParameters() {
        return queryParams;
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * A non-null value makes doPost send it as a JSON body instead of a form.
     */
    public ApiRequest<T> jsonParams(Object jsonParams) {
        this.jsonParams = jsonParams;
        return this;
    }

    /**
     * Lets every parsed reply reach onSuccess whatever its code.
     */
    public ApiRequest<T> skipCheckCode() {
        this.checkCode = false;
        return this;
    }

    public ApiRequest<T> success(OnCall<ApiResult<T>> onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }


}
