/*
 * Tests touch handling in DragLayout and the trimming and fallbacks of SystemProperties.get.
 * DragLayout gets raw events straight through onTouchEvent, and the counters record which listener
 * fired. A short touch counts as a click, a touch held 1300 ms counts as a long click, and a move
 * of 200 px counts as neither. SystemProperties.get trims values, treats a blank value like a
 * missing one, and returns the given default or otherwise "".
 */
package com.calmera.study.ai.basefloat;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BaseFloatTest {

    /**
     * clicks[0] counts clicks and clicks[1] counts long clicks. JUnit creates a new instance for
     * each test, so both start at zero.
     */
    private final int[] clicks = new int[2];

    private DragLayout layout() {
        DragLayout layout = new DragLayout(RuntimeEnvironment.getApplication());
        layout.setOnClickListener(v -> clicks[0]++);
        layout.setOnLongClickListener(v -> {
            clicks[1]++;
            return true;
        });
        return layout;
    }

    /**
     * Every event carries event time 0, so how long the touch was held shows only through the real
     * sleep between move and up.
     */
    private static void touch(DragLayout layout, float dx, long heldMillis) throws InterruptedException {
        layout.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
        Thread.sleep(heldMillis);
        layout.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
    }

    @Test
    public void dragLayoutTapClicksLongPressLongClicksAndMovePastSlopDoesNeither() throws Exception {
        DragLayout layout = layout();
        touch(layout, 0, 0);
        assertArrayEquals(new int[]{1, 0}, clicks);
        // A 1300 ms hold adds one long click and no click.
        touch(layout, 0, 1300);
        assertArrayEquals(new int[]{1, 1}, clicks);
        // A 200 px move between down and up is past the touch slop, so neither counter changes.
        touch(layout, 200, 0);
        assertArrayEquals(new int[]{1, 1}, clicks);
    }

    @Test
    public void systemPropertiesGetReadsSetValuesAndFallsBackForMissingOrBlank() {
        ShadowSystemProperties.override("debug.plugin.set", " value ");
        ShadowSystemProperties.override("debug.plugin.blank", "   ");
        // " value " comes back trimmed, whether or not a default is given.
        assertEquals("value", SystemProperties.get("debug.plugin.set"));
        assertEquals("value", SystemProperties.get("debug.plugin.set", "default"));
        assertEquals("", SystemProperties.get("debug.plugin.missing"));
        assertEquals("default", SystemProperties.get("debug.plugin.missing", "default"));
        // A value of only spaces counts as missing: the result is "" without a default, and the
        // default when one is given.
        assertEquals("", SystemProperties.get("debug.plugin.blank"));
        assertEquals("default", SystemProperties.get("debug.plugin.blank", "default"));
    }
}
