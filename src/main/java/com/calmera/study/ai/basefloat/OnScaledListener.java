/*
 * Callback through which DragLayout reports finger offsets from the touch-down point during a
 * drag.
 */
package com.calmera.study.ai.basefloat;

import android.view.MotionEvent;

interface OnScaledListener {
    void onScaled(float offsetX, float offsetY,MotionEvent event);
}
