/*
 * Caches the full screen size in pixels, read once from the default display on first request.
 */
package com.calmera.study.ai.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtils {
    private static int screenWidth = 0, screenHeight = 0;

    private ScreenUtils() {
    }

    public static int getScreenWidth() {
        // Zero means not yet read; if no window manager is available, init leaves it at zero and
        // the next call retries.
        if (screenWidth == 0) {
            init();
        }
        return screenWidth;
    }

    public static int getScreenHeight() {
        if (screenHeight == 0) {
            init();
        }
        return screenHeight;
    }

    private static void init() {
        WindowManager wm = (WindowManager) Utils.getApp().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return;
        }
        Point point = new Point();
        Display display = wm.getDefaultDisplay();
        // getRealSize includes the system bars.
        display.getRealSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
    }
}
