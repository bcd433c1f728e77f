/*
 * Holds app-wide static state (the Application, the current Activity, a token and a base URL) that
 * other classes read through getters. init and setActivity must run before those getters are used.
 * goBackHome stops the screen-capture service, starts the stored activity's class again and, when
 * a plugin instance exists, fires a "callPay" event carrying the current time in whole seconds.
 */
package com.calmera.study.ai.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.calmera.study.ai.service.MediaRecordService;

import io.dcloud.uniplugin.TestModule;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils {
    private static String token;
    private static String baseUrl;
    private static Application app;
    private static Activity activity;
    private static final String TAG = "calmera";

    // 在这个方法里传进来就行。
    public static void init(Application application) {
        Utils.app = application;
    }

    /**
     * Any exception, such as one from a null activity, is logged and swallowed, so callers never
     * see a failure.
     */
    public static void goBackHome() {
        try {
            Log.d(TAG, "goBackHome: appOnForeground: " + appOnForeground());
            Log.d(TAG, "goBackHome: TestModule.sdkInstance: " + TestModule.sdkInstanceText);
            stopMediaService();
            Intent intent = new Intent(activity, activity.getClass());
            activity.startActivity(intent);
            Map<String, Object> params = new HashMap<>();
            // Dividing milliseconds by 1000 gives whole seconds; for example, 12345 ms becomes 12.
            params.put("time", new Date().getTime() / 1000);
            if (TestModule.sdkInstance != null) {
                TestModule.sdkInstance.fireGlobalEventCallback("callPay", params);
                Log.d(TAG, "goBackHome: message success " + params);
            } else {
                Log.d(TAG, "goBackHome: message skip");
            }
        } catch (Exception e) {
            Log.e(TAG, "goBackHome: ", e);
        }
    }

    /**
     * True only when the process named after the package has foreground importance; a null process
     * list counts as not in the foreground. Its result is only logged.
     */
    private static boolean appOnForeground() {
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) activity
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = activity.getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checking hasStart means no stop request is sent when the service is not running; stopService
     * on a running service leads to MediaRecordService.onDestroy.
     */
    public static void stopMediaService() {
        if (MediaRecordService.hasStart) {
            // 停止录屏服务
            Context context = Utils.getApp();
            Intent mediaServiceIntent = new Intent(context, MediaRecordService.class);
            context.stopService(mediaServiceIntent);
        }
    }


    /**
     * Also sets TestModule.sdkInstanceText, which goBackHome logs.
     */
    public static void setActivity(Activity activity) {
        TestModule.sdkInstanceText = "xxxx";
        Utils.activity = activity;
    }

    /**
     * Falls back to a fixed label when the package cannot be found.
     */
    public static String getApplicationName() {
        try {
            PackageManager packageManager = app.getApplicationContext().getPackageManager();
            return (String) packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(app.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            return "学习减分";
        }
    }

    public static Activity getActivity() {
        return activity;
    }


    public static Application getApp() {
        return app;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static String getToken() {
        return token;
    }


    public static void setBaseUrl(String baseUrl) {
        Utils.baseUrl = baseUrl;
    }

    public static void setToken(String token) {
        Utils.token = token;
    }
}
