package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the uni-app host's SDK instance, which no registry serves. The real one hands
 * global events to the host's JavaScript; this one keeps them in firedEvents.
 */
public class AbsSDKInstance {

    public final List<Map.Entry<String, Map<String, Object>>> firedEvents = new ArrayList<>();

    private final Context context;

    public AbsSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        firedEvents.add(Map.entry(eventName, params));
    }
}
