/*
 * Shows short, centered toasts built on a padded, white text view; showShort posts each request to
 * the main looper, so callers on any thread can use it.
 */
package com.calmera.study.ai.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import uni.dcloud.io.uniplugin_module.R;

public class ToastUtil {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void showShort(String msg) {
        // A toast must be created on a thread with a Looper, and posting to the main handler
        // ensures that.
        HANDLER.post(() -> show(msg));
    }

    private static void show(String msg) {
        Context applicationContext = Utils.getApp();
        Toast toast = Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT);
        // 设置Toast显示位置, 居中, X轴偏移0个单位, Y轴偏移0个像素
        toast.setGravity(Gravity.CENTER, 0, 0);
        TextView textView = new TextView(applicationContext);
        textView.setTextSize(16);
        // 自定义调整背景
        textView.setBackgroundResource(R.drawable.toast_bg);

        // Gives 12 dp horizontal and 6 dp vertical padding, converted to pixels for the current
        // density.
        int paddingXY = DensityUtil.dip2px(12);
        int paddingBT = DensityUtil.dip2px(6);
        textView.setPadding(paddingXY, paddingBT, paddingXY, paddingBT);
        textView.setText(msg);
        textView.setTextColor(Color.WHITE);
        toast.setView(textView);
        toast.show();
    }
}
