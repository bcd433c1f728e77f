/*
 * Sends the requests a RequestService describes through one shared OkHttp client and delivers
 * results on the Android main thread. get, post and upload each build a Request from the service's
 * URL, parameters, JSON or bytes, enqueue it and return the Call. MyCallback then posts onError or
 * onNext, and after it onCompleted, to the main thread through runOnUiThread. The constructor is
 * private, so getInstance supplies the object.
 */
package com.calmera.study.ai.net;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ApiService {

    private static final String TAG = "OkHttp";
    public final OkHttpClient okHttpClient;

    /**
     * Bound to the main looper, so posted runnables run on the UI thread in the order they were
     * posted.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Runs inline when already on the main thread, otherwise posts. Calls from OkHttp threads are
     * therefore queued, which keeps onError or onNext ahead of onCompleted.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            HANDLER.post(runnable);
        }
    }

    private ApiService(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    private static ApiService instance;

    /**
     * Creates the single client lazily, with TokenInterceptor and 60-second connect, read and
     * write timeouts. The second check inside the lock returns an instance another thread built
     * while this one waited.
     */
    public static ApiService getInstance() {
        if (instance == null) {
            synchronized (ApiService.class) {
                if (instance != null) {
                    return instance;
                }
                OkHttpClient client =
                        new OkHttpClient().newBuilder()
                                .addInterceptor(new TokenInterceptor())
                                .connectTimeout(60, TimeUnit.SECONDS)
                                .readTimeout(60, TimeUnit.SECONDS)
                                .writeTimeout(60, TimeUnit.SECONDS)
                                .build();

                instance = new ApiService(client);
            }
        }
        return instance;
    }

    /**
     * The query string is appended to the URL; the call runs asynchronously and the returned Call
     * can be used to cancel it.
     */
    public Call get(RequestService service) {
        Request request =
                new Request.Builder()
                        .get()
                        .url(service.getUrl() + buildQuery(service.getParameters()))
                        .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new MyCallback(service));
        return call;
    }

    /**
     * Returns "" for no parameters, otherwise "?" followed by name=value pairs joined by "&" in
     * the map's iteration order; a null value yields the bare name. For page=1 and limit=10 this
     * gives "?page=1&limit=10", or the reverse order if HashMap iterates that way.
     */
    private String buildQuery(Map<String, Object> parameters) {
        if (parameters.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            if (first) {
                builder.append("?");
                first = false;
            } else {
                builder.append("&");
            }
            String name = entry.getKey();
            Object value = entry.getValue();
            builder.append(name);
            if (value != null) {
                builder.append("=").append(value.toString());
            }
        }
        return builder.toString();
    }

    /**
     * With a JSON parameter, the body is that object serialized by fastjson and the query
     * parameters stay in the URL. Otherwise the same parameters become a form body and the URL
     * carries no query string.
     */
    public Call post(RequestService service) {
        if (service.getJsonParam() != null) {
            String json = JSON.toJSONString(service.getJsonParam());
            RequestBody body =
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
            Request request =
                    new Request.Builder()
                            .url(service.getUrl() + buildQuery(service.getParameters()))
                            .post(body)
                            .build();
            Call call = okHttpClient.newCall(request);
            call.enqueue(new MyCallback(service));
            return call;
        }

        Map<String, Object> parameters = service.getParameters();
        FormBody.Builder builder = new FormBody.Builder();
        // Null values are left out of the form.
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            if (entry.getValue() != null) {
                builder.add(entry.getKey(), entry.getValue().toString());
            }
        }
        FormBody body = builder.build();
        Request request = new Request.Builder().url(service.getUrl()).post(body).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new MyCallback(service));
        return call;
    }

    /**
     * Sends the service's bytes as one multipart form part named "file" with the file name
     * "image.jpg", and query parameters in the URL.
     */
    public Call upload(RequestService service) {
        RequestBody body =
                RequestBody.create(MediaType.parse("multipart/form-data"), service.getFileBytes());
        RequestBody requestBody =
                new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", "image.jpg", body)
                        .build();
        Request request =
                new Request.Builder()
                        .url(service.getUrl() + buildQuery(service.getParameters()))
                        .post(requestBody)
                        .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new MyCallback(service));
        return call;
    }

    /**
     * Bridges OkHttp's background callbacks to the service by moving every service callback onto
     * the main thread.
     */
    private static final class MyCallback implements Callback {

        private final RequestService requestService;

        public MyCallback(RequestService requestService) {
            this.requestService = requestService;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Exceptions thrown by onError are swallowed, and the finally block still posts
            // onCompleted after it.
            try {
                runOnUiThread(
                        () -> {
                            try {
                                requestService.onError(e);
                            } catch (Exception unused) {
                            }
                        });
            } finally {
                runOnUiThread(requestService::onCompleted);
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Any response with a body goes to onNext whatever its HTTP status, and the body is
            // read here, off the main thread. A response without a body leads straight to
            // onCompleted.
            try {
                ResponseBody body = response.body();
                if (body != null) {
                    String data = body.string();
                    runOnUiThread(
                            () -> {
                                // A body that does not parse, or a reply without a code, goes to
                                // onError, whose own exceptions are swallowed as in onFailure.
                                try {
                                    requestService.onNext(data);
                                } catch (Exception e) {
                                    try {
                                        requestService.onError(e);
                                    } catch (Exception unused) {
                                    }
                                }
                            });
                }
            } finally {
                runOnUiThread(requestService::onCompleted);
            }
        }
    }
}
