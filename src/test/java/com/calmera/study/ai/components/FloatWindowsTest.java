/*
 * Tests LawFloatView's small window and its panel against a local ApiServer without a running
 * capture service. showSmallWindow sets the token and base URL through host.start and drops the
 * SetupActivity start that start() queued. It then initialises Utils, shows the view, and waits
 * until the button shows a count from the user-info reply. openPanel taps the scale icon and waits
 * for the panel's own count. The tests cover how the count is labelled for different accounts,
 * recognition with no capture, feedback with nothing to send, expired-login codes, other error
 * codes, dragging and resizing, and recharge through the host's callPay event.
 */
package com.calmera.study.ai.components;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.calmera.study.ai.net.ApiRequest;
import com.calmera.study.ai.service.MediaRecordService;
import com.calmera.study.ai.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Map;

import stubs.ApiServer;
import stubs.HostApp;
import uni.dcloud.io.uniplugin_module.R;

import static stubs.HostApp.toast;
import static stubs.HostApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The two windows against the API stand-in, without capture. */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private HostApp host;

    @Before
    public void setUp() throws IOException {
        // hasStart is static, so it is reset here so that a stopped service seen by one test does
        // not come from another.
        MediaRecordService.hasStart = false;
        // Port 0 picks a free port for each test, and tearDown closes the server.
        server = new ApiServer(0);
        host = new HostApp();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Shows the small window for this token, as the service does, and waits for the count. */
    private LawFloatView showSmallWindow(String token) throws InterruptedException {
        host.start(token, server.baseUrl());
        // The SetupActivity that start() sent is not launched here.
        shadowOf(host.activity).getNextStartedActivity();
        // Utils is initialised with the application before the window is built, as the service
        // does.
        Utils.init(app);
        LawFloatView view = new LawFloatView(app);
        view.show();
        // The button starts as plain 识题, so any other label means the user-info reply has been
        // applied.
        assertTrue(HostApp.idleUntil(() -> !"识题".equals(text(HostApp.window(R.id.tv_btn), R.id.tv_btn))));
        return view;
    }

    private static View openPanel() throws InterruptedException {
        HostApp.window(R.id.tv_btn).findViewById(R.id.iv_scale).performClick();
        View panel = HostApp.window(R.id.tv_ocr);
        // Like the small button, the panel button starts as plain 继续识题 until it gets a count.
        assertTrue(HostApp.idleUntil(() -> !"继续识题".equals(text(panel, R.id.tv_ocr))));
        return panel;
    }

    /**
     * The events go through dispatchTouchEvent so that child views' touch handling applies. Times
     * of 0, 10 and 20 ms keep the gesture far too short to count as a long press.
     */
    private static void drag(View view, float dx, float dy) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    @Test
    public void showAsksUserInfoForTheCount() throws Exception {
        server.addUser("five", "a").setSubjectCount(5);
        // An end time one hour ahead makes the count show as 999, with no fixed number of uses.
        server.addUser("timed", "b").setSubjectEndTime(System.currentTimeMillis() + 3_600_000);
        server.addUser("unpaid", "c");
        // Each row holds the token, the small button label and the panel button label. The unpaid
        // account shows the recharge label on the small window but a count of 0 on the panel.
        String[][] cases = {{"five", "识题(5)", "继续识题(5)"}, {"timed", "识题(999)", "继续识题(999)"},
                {"unpaid", "立即充值", "继续识题(0)"}};
        for (String[] c : cases) {
            LawFloatView view = showSmallWindow(c[0]);
            TextView button = HostApp.window(R.id.tv_btn).findViewById(R.id.tv_btn);
            assertEquals(c[1], button.getText().toString());
            // The unpaid account's button also switches to the float_btn_bg_red background.
            assertEquals(c[0].equals("unpaid") ? R.drawable.float_btn_bg_red : R.drawable.float_btn_bg,
                    shadowOf(button.getBackground()).getCreatedFromResId());
            assertEquals(c[2], text(openPanel(), R.id.tv_ocr));
            // Each case's window is removed so that the next case's HostApp.window lookup finds
            // the new one.
            view.remove();
        }
    }

    @Test
    public void recognizeWithoutCaptureToastsAndEndsTheLoading() throws Exception {
        server.addUser("five", "a").setSubjectCount(5);
        showSmallWindow("five");
        View small = HostApp.window(R.id.tv_btn);
        small.findViewById(R.id.tv_btn).performClick();
        // With no service, the screenshot fails and a toast says so. The count stays at 5 because
        // no request was sent.
        assertEquals("手机屏幕截取失败", toast());
        assertTrue(HostApp.idleUntil(() -> small.findViewById(R.id.pb_loading).getVisibility() == View.GONE));
        assertEquals("识题(5)", text(small, R.id.tv_btn));
    }

    @Test
    public void feedbackWithoutResultSaysThereIsNone() throws Exception {
        server.addUser("five", "a").setSubjectCount(5);
        showSmallWindow("five");
        openPanel().findViewById(R.id.tv_issue).performClick();
        assertEquals("暂无可反馈的题目", toast());
        // The server's feedback list stays empty, so nothing was posted.
        assertTrue(server.feedback.isEmpty());
    }

    @Test
    public void expiredLoginClearsTokenAndStopsTheService() throws Exception {
        // hasStart is set so that the stopService call on the expiry path can be seen.
        MediaRecordService.hasStart = true;
        // The server has no user with this token, so the user-info call answers with an
        // expired-login code. That clears the token and stops the service.
        host.start("unknown", server.baseUrl());
        Utils.init(app);
        new LawFloatView(app).show();
        assertTrue(HostApp.idleUntil(() -> Utils.getToken() == null));
        assertEquals("登录过期，请重新登录", toast());
        assertEquals(MediaRecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // 50008 is the other code for an expired login.
        Utils.setToken("token-1");
        // onNext is fed a raw JSON reply directly, which checks code 50008 without any network
        // call.
        new ApiRequest<>(String.class).onNext("{\"code\":50008,\"msg\":\"令牌已过期\"}");
        assertNull(Utils.getToken());
        assertEquals(MediaRecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void otherCodeGivesItsMessageToTheErrorCallbackAndToast() throws Exception {
        server.addUser("five", "a");
        host.start("five", server.baseUrl());
        Utils.init(app);
        String[] error = new String[1];
        // Posting an empty JSON object to the issue endpoint makes the server reject it with a
        // message.
        new ApiRequest<>(String.class).url("/client/subject/issue/add").jsonParams(new JSONObject())
                .success(result -> error[0] = "success").error(e -> error[0] = e.getMessage()).doPost();
        assertTrue(HostApp.idleUntil(() -> error[0] != null));
        assertEquals("imageUrl不能为空", error[0]);
        assertEquals("imageUrl不能为空", toast());
        // Only the expired-login codes clear the token; another error code leaves it in place.
        assertEquals("five", Utils.getToken());
    }

    @Test
    public void draggingMovesTheWindowAndResizesThePanel() throws Exception {
        server.addUser("five", "a").setSubjectCount(5);
        showSmallWindow("five");
        View small = HostApp.window(R.id.tv_btn);
        // getLayoutParams returns the live object that the drag changes, so a copy keeps the
        // starting x and y.
        WindowManager.LayoutParams before = new WindowManager.LayoutParams();
        before.copyFrom((WindowManager.LayoutParams) small.getLayoutParams());
        // shadow_left is the small window's drag handle, and the drag moves the window by the same
        // x and y distances.
        drag(small.findViewById(R.id.shadow_left), 30, -40);
        WindowManager.LayoutParams after = (WindowManager.LayoutParams) small.getLayoutParams();
        assertEquals(before.x + 30, after.x);
        assertEquals(before.y - 40, after.y);

        View panel = openPanel();
        ViewGroup.LayoutParams content = panel.findViewById(R.id.content).getLayoutParams();
        int height = content.height;
        // Dragging the bar up by 50 makes the content 50 taller, so the height changes opposite to
        // the drag.
        drag(panel.findViewById(R.id.float_bar), 0, -50);
        assertEquals(height + 50, panel.findViewById(R.id.content).getLayoutParams().height);
        // A very long downward drag stops the height at 0 rather than letting it go negative.
        drag(panel.findViewById(R.id.float_bar), 0, 10_000);
        assertEquals(0, panel.findViewById(R.id.content).getLayoutParams().height);
    }

    @Test
    public void panelRechargeStopsCaptureAndCallsPayOnTheHost() throws Exception {
        server.addUser("unpaid", "c");
        showSmallWindow("unpaid");
        View panel = openPanel();
        // hasStart is set only after the panel has opened, so that the recharge's stopService call
        // can be observed.
        MediaRecordService.hasStart = true;
        // The callPay time is in seconds, so both bounds here use seconds as well.
        long before = System.currentTimeMillis() / 1000;
        panel.findViewById(R.id.tv_recharge).performClick();
        assertEquals(MediaRecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(Activity.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
        Map.Entry<String, Map<String, Object>> event = host.sdkInstance.firedEvents.get(0);
        assertEquals("callPay", event.getKey());
        long time = (Long) event.getValue().get("time");
        assertTrue(time >= before && time <= System.currentTimeMillis() / 1000);
    }
}
