package com.calmera.study.ai.net;

import com.calmera.study.ai.utils.Utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the login token from Utils with every request, when there is one.
 */
public class TokenInterceptor implements Interceptor {

    public static final String HEADER = "X-Token";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String token = Utils.getToken();
        if (token != null) {
            request = request.newBuilder().header(HEADER, token).build();
        }
        return chain.proceed(request);
    }
}
