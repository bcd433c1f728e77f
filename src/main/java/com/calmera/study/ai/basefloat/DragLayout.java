/*
 * A FrameLayout that keeps every touch for itself. During moves it reports drag offsets to an
 * OnScaledListener. On release, a touch that barely travelled becomes a click or a long click.
 * ACTION_DOWN records the start point in local and screen coordinates plus the time. ACTION_UP
 * measures screen-space travel against the touch slop and picks a long click after 1200 ms,
 * otherwise a normal click.
 */
package com.calmera.study.ai.basefloat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class DragLayout extends FrameLayout {

    private float mLastX;
    private float mLastY;

    private OnScaledListener onScaledListener;
    private float touchDownX = 0, touchDownY = 0;

    private float mDownX;
    private float mDownY;
    /**
     * The system touch slop in pixels for this display. Travel below it at release counts as a
     * tap.
     */
    private final int mScaledTouchSlop;

    private long downTime;

    public DragLayout(Context context) {
        super(context);
        // 获得最小的滑动距离
        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) return super.onTouchEvent(null);
        // Stops ancestors from intercepting, so the whole gesture, drags included, stays with this
        // view.
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Local coordinates feed the listener offsets. Raw screen coordinates feed the tap
                // test, because they follow the finger even if this view is moved during the drag.
                touchDownX = event.getX();
                touchDownY = event.getY();
                mDownX = rawX;
                mDownY = rawY;
                mLastX = rawX;
                mLastY = rawY;
                downTime = System.currentTimeMillis();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                mLastX = rawX;
                mLastY = rawY;
                if (onScaledListener != null) {
                    // Offset from the down point in this view's coordinates; e.g. down at (10,20)
                    // and move at (40,25) gives (30,5).
                    onScaledListener.onScaled(event.getX() - touchDownX, event.getY() - touchDownY, event);
                }

                break;
            }
            case MotionEvent.ACTION_UP: {
                float dx = rawX - mDownX;
                float dy = rawY - mDownY;
                // x,y方向的差距
                double len = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
                if (len < mScaledTouchSlop) {
                    // 如果x,y方向的滑动小于最小滑动距离，就抬起屏幕时才执行点击事件
                    long time = System.currentTimeMillis() - downTime;
                    // A long press is decided only at release, after being held more than 1200 ms.
                    if (time > 1200) {
                        performLongClick();
                    } else {
                        performClick();
                    }
                }
            }
        }
        // Returns true for every action, cancel included, so this view keeps the gesture.
        return true;
    }


    public void setOnScaledListener(OnScaledListener onScaledListener) {
        this.onScaledListener = onScaledListener;
    }

}
