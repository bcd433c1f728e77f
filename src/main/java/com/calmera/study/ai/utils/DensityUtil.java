/*
 * Converts between dp, sp and pixels using the application's display metrics, rounding to the
 * nearest value by adding 0.5 before truncating.
 */
package com.calmera.study.ai.utils;

public class DensityUtil {

    public static int dip2px(float dip) {
        float density = Utils.getApp().getResources().getDisplayMetrics().density;
        // At density 2.75, 12 dp gives 33.0 + 0.5, which truncates to 33 pixels.
        return (int) (dip * density + 0.5f);
    }

    public static int px2dip(float px) {
        float density = Utils.getApp().getResources().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }

    public static int pxToSp(int pxValue) {
        float scale = Utils.getApp().getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / scale + 0.5f);
    }

    public static int spToPx(int spValue) {
        float scale = Utils.getApp().getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }
}
