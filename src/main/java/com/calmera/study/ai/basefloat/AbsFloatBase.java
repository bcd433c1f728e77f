/*
 * Base for views drawn over other apps through the WindowManager. A subclass fills mInflate
 * through inflate() and sets mGravity, mAddX and mAddY before the first show(). show() builds
 * TYPE_APPLICATION_OVERLAY params from those fields and adds the view once, recording success in
 * mAdded. Later show() calls only make the view visible again, hide() leaves it attached but GONE,
 * and remove() detaches it. show and remove are synchronized on the instance so that mAdded stays
 * paired with the addView and removeView calls.
 */
package com.calmera.study.ai.basefloat;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * A view shown over other apps through the WindowManager. Subclasses inflate their layout and set
 * the start position; show() adds the window the first time and makes it visible again after
 * hide().
 */
public abstract class AbsFloatBase {

    protected final Context mContext;
    protected final WindowManager mWindowManager;
    /**
     * Stays null until the first show(), and is created only once per addition.
     */
    protected WindowManager.LayoutParams mLayoutParams;
    /**
     * Null until inflate() runs, so show, hide and findView before that throw
     * NullPointerException.
     */
    protected View mInflate;
    /**
     * Set by subclasses.
     */
    protected int mViewMode;
    protected int mGravity;
    protected int mAddX;
    protected int mAddY;
    /**
     * Read once from the context's ViewConfiguration, in pixels, for subclasses that tell a drag
     * from a tap.
     */
    protected final int mScaledTouchSlop;
    protected OnRemoveListener onRemoveListener;
    /**
     * Becomes true only after addView returned, and false again after removeView.
     */
    private boolean mAdded;

    public AbsFloatBase(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * With a null parent, the layout root's XML layout params are not applied; the window params
     * set in show() take their place.
     */
    protected void inflate(int layout) {
        mInflate = LayoutInflater.from(mContext).inflate(layout, null);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id) {
        // The cast is unchecked: a wrong T fails with ClassCastException at the caller's
        // assignment, and an absent id gives null.
        return (T) mInflate.findViewById(id);
    }

    public synchronized void show() {
        if (mAdded) {
            mInflate.setVisibility(View.VISIBLE);
            return;
        }
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and TRANSLUCENT keeps
        // transparent parts of the layout see-through. Gravity, x and y are copied only here, so
        // changing the fields later has no effect until the params themselves are updated.
        mLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        mLayoutParams.gravity = mGravity;
        mLayoutParams.x = mAddX;
        mLayoutParams.y = mAddY;
        // If addView throws, mAdded stays false, so the next show() tries to add the view again.
        try {
            mWindowManager.addView(mInflate, mLayoutParams);
            mAdded = true;
        } catch (Exception e) {
            onAddWindowFailed(e);
        }
    }

    /**
     * Not synchronized and does not detach the view, so remove() is still needed to take the
     * window off screen.
     */
    public void hide() {
        mInflate.setVisibility(View.GONE);
    }

    /**
     * Does nothing for a window that is not on screen.
     */
    public synchronized void remove() {
        if (mAdded) {
            mWindowManager.removeView(mInflate);
            mAdded = false;
        }
    }

    public void setOnRemoveListener(OnRemoveListener onRemoveListener) {
        this.onRemoveListener = onRemoveListener;
    }

    /**
     * Called inside show's lock, on the thread that called show().
     */
    protected abstract void onAddWindowFailed(Exception e);

    public interface OnRemoveListener {
        void onRemove();
    }
}
