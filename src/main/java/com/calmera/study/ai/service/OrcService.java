/*
 * Sends the latest screen frame, as JPEG bytes, to the OCR endpoint and passes the parsed data to
 * the caller. When no frame can be taken, it sends no request and only signals completion.
 */
package com.calmera.study.ai.service;

import com.calmera.study.ai.net.ApiRequest;
import com.calmera.study.ai.net.ApiUrl;
import com.calmera.study.ai.net.OnCall;
import com.calmera.study.ai.net.response.ClientOrcResult;

public class OrcService {

    /**
     * 发起识别请求
     */
    public static void orc(OnCall<ClientOrcResult> onSuccess, OnCall<Void> onComplete) {
        byte[] currentBitmap = ScreenImageAvailableListener.getCurrentBitmap();
        if (currentBitmap != null) {
            new ApiRequest<>(ClientOrcResult.class)
                    .url(ApiUrl.Ocr.AI)
                    .bytes(currentBitmap)
                    .success(res -> {
                        // Only the response's data payload is passed on, not the wrapper.
                        onSuccess.invoke(res.getData());
                    })
                    // A failed request reaches the caller as a null result.
                    .error(e -> onSuccess.invoke(null))
                    .complete(onComplete)
                    .doUpload();
        } else {
            onComplete.invoke(null);
        }
    }
}
