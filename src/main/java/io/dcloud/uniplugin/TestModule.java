package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.calmera.study.ai.SetupActivity;
import com.calmera.study.ai.utils.Utils;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * The plug-in's entry, called by the uni-app host's JavaScript.
 */
public class TestModule extends UniModule {

    /**
     * The host's SDK instance; Utils.goBackHome fires "callPay" through it.
     */
    public static AbsSDKInstance sdkInstance;

    public static String sdkInstanceText;

    /**
     * Takes {token, baseUrl} from the host's JavaScript and starts the permission chain.
     */
    @UniJSMethod(uiThread = true)
    public void start(JSONObject options) {
        Utils.setToken(options.getString("token"));
        Utils.setBaseUrl(options.getString("baseUrl"));
        Context context = mUniSDKInstance.getContext();
        Utils.setActivity((Activity) context);
        sdkInstance = mUniSDKInstance;
        context.startActivity(new Intent(context, SetupActivity.class));
    }
}
