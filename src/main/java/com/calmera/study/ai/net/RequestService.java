/*
 * Contract ApiService relies on: the getters describe the request to build, and onNext, onError
 * and onCompleted receive its outcome on the main thread.
 */
package com.calmera.study.ai.net;

import java.util.Map;

public abstract class RequestService {

    public abstract Map<String, Object> getParameters();

    public abstract Object getJsonParam();

    public abstract String getUrl();

    public abstract void onNext(String data);

    public abstract void onError(Throwable e);

    public abstract void onCompleted();

    public abstract byte[] getFileBytes();
}
