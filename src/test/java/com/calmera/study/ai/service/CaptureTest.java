/*
 * Tests MediaRecordService together with its windows and recognition on a captured screen, using a
 * local ApiServer and Tesseract. setUp gives a paid user 3 uses and calls host.startCapture, which
 * runs the consent chain and starts the service. It then waits until the small window shows 识题(3).
 * PhoneScreen.draw sets the text the capture will see. recognize checks that the spinner is
 * showing right after the tap and then waits for it to go. Each successful request lowers the
 * server-side count by one, and the labels track it. The tests cover the service's lifecycle and
 * resources, recognition results and failures, recharge, the panel, feedback and closing.
 */
package com.calmera.study.ai.service;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.hardware.display.DisplayManager;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calmera.study.ai.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;
import stubs.HostApp;
import stubs.PhoneScreen;
import uni.dcloud.io.uniplugin_module.R;

import static stubs.HostApp.text;
import static stubs.HostApp.toast;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The capture service and its windows, from a consent result, with the API stand-in and Tesseract. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhoneScreen.class)
public class CaptureTest {

    /**
     * The question's two screen lines, which the server answers with "BD" in these tests.
     */
    private static final String[] QUESTION_12 = {"12、在高速公路上行驶时，", "下列做法正确的是？"};
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private ApiServer.User user;
    private HostApp host;
    private ServiceController<MediaRecordService> service;
    private View small;

    @Before
    public void setUp() throws Exception {
        // Reset because hasStart is static and serviceRunsInForeground... checks its value after
        // destroy.
        MediaRecordService.hasStart = false;
        server = new ApiServer(0);
        user = server.addUser("paid", "a");
        user.setSubjectCount(3);
        host = new HostApp();
        // The returned controller is kept so that a test can destroy the service later.
        service = host.startCapture("paid", server.baseUrl());
        small = HostApp.window(R.id.tv_btn);
        // Waits for the user-info reply, because the tests below count down from 3.
        assertTrue(HostApp.idleUntil(() -> "识题(3)".equals(text(small, R.id.tv_btn))));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Taps the button and waits until the window's spinner is gone. */
    private static void recognize(View root, int button) throws InterruptedException {
        root.findViewById(button).performClick();
        // The spinner must show straight after the click, which proves the request finishes later
        // rather than inside performClick.
        assertEquals(View.VISIBLE, root.findViewById(R.id.pb_loading).getVisibility());
        assertTrue(HostApp.idleUntil(() -> root.findViewById(R.id.pb_loading).getVisibility() != View.VISIBLE));
    }

    private View openPanel() throws InterruptedException {
        small.findViewById(R.id.iv_scale).performClick();
        View panel = HostApp.window(R.id.tv_ocr);
        assertTrue(HostApp.idleUntil(() -> "继续识题(3)".equals(text(panel, R.id.tv_ocr))));
        // Opening the panel hides the small window rather than removing it.
        assertEquals(View.GONE, small.getVisibility());
        return panel;
    }

    @Test
    public void serviceRunsInForegroundUntilClosedAndReleasesOnStop() {
        MediaRecordService running = service.get();
        assertTrue(MediaRecordService.hasStart);
        // Foreground notification id 110, with its text and the name of its channel as this test
        // pins them.
        assertEquals(110, shadowOf(running).getLastForegroundNotificationId());
        Notification notification = shadowOf(running).getLastForegroundNotification();
        assertEquals("AI识题正在运行", notification.extras.getString(Notification.EXTRA_TEXT));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals("AI识别通知", notifications.getNotificationChannel(notification.getChannelId()).getName());
        assertNotNull(ScreenImageAvailableListener.getInstance().imageReader);
        DisplayManager displays = app.getSystemService(DisplayManager.class);
        // While the service runs there is one display beyond the default. After destroy only one
        // display is left.
        assertEquals(2, displays.getDisplays().length);

        // Closing the small window removes it and calls stopSelf, but onDestroy runs only when the
        // controller destroys the service.
        small.findViewById(R.id.iv_close).performClick();
        assertNull(HostApp.window(R.id.tv_btn));
        assertTrue(shadowOf(running).isStoppedBySelf());

        // Destroying the service clears hasStart, leaves the foreground with the notification
        // removed, releases the extra display and drops the current bitmap.
        service.destroy();
        assertFalse(MediaRecordService.hasStart);
        assertTrue(shadowOf(running).isForegroundStopped());
        assertTrue(shadowOf(running).getNotificationShouldRemoved());
        assertEquals(1, displays.getDisplays().length);
        assertNull(ScreenImageAvailableListener.getCurrentBitmap());
    }

    @Test
    public void smallWindowRecognizesTheQuestionOnScreen() throws Exception {
        PhoneScreen.draw(QUESTION_12);
        // The first tap is not waited for, so the tap inside recognize comes while it is loading.
        // The count going from 3 to 2 shows that only one request was made.
        small.findViewById(R.id.tv_btn).performClick();
        // A second tap while the first is loading is ignored: the count drops by one only.
        recognize(small, R.id.tv_btn);
        assertEquals("第12题", text(small, R.id.tv_subject_number));
        assertEquals("BD", text(small, R.id.tv_answer));
        assertEquals(View.VISIBLE, small.findViewById(R.id.answer_layout).getVisibility());
        assertEquals("识题(2)", text(small, R.id.tv_btn));
        // Laid out as the WindowManager lays out a WRAP_CONTENT window, the drag handle keeps a width.
        shadowOf(getMainLooper()).idle();
        assertTrue(small.findViewById(R.id.shadow_left).getWidth() > 0);
    }

    @Test
    public void noMatchShowsTheRedFailureTip() throws Exception {
        // Text that matches no question gives the failure tip, and the use still counts.
        PhoneScreen.draw("今天天气很好", "适合出门散步");
        recognize(small, R.id.tv_btn);
        TextView tip = small.findViewById(R.id.tv_center_tip);
        assertEquals("识别失败\n请自行作答", tip.getText().toString());
        // The tip's text colour is pinned to this exact ARGB value.
        assertEquals(0xFFF65646, tip.getCurrentTextColor());
        assertEquals("识题(2)", text(small, R.id.tv_btn));
    }

    @Test
    public void failedRequestReplacesTheAnswerWithTheFailureTip() throws Exception {
        // First a reply that is not JSON (the server's 404 page), then a server that is gone.
        Runnable[] failures = {() -> Utils.setBaseUrl(server.baseUrl() + "/gone"), server::close};
        for (Runnable failure : failures) {
            // Each round first resets the URL and checks that a success shows the answer, so that
            // the failure afterwards can be seen hiding it.
            Utils.setBaseUrl(server.baseUrl());
            PhoneScreen.draw(QUESTION_12);
            recognize(small, R.id.tv_btn);
            assertEquals(View.VISIBLE, small.findViewById(R.id.answer_layout).getVisibility());
            failure.run();
            PhoneScreen.draw(QUESTION_12);
            recognize(small, R.id.tv_btn);
            assertEquals(View.GONE, small.findViewById(R.id.answer_layout).getVisibility());
            assertEquals("识别失败\n请自行作答", text(small, R.id.tv_center_tip));
        }
    }

    @Test
    public void unpaidUserGetsTheRechargeTipAndRechargeCallsPay() throws Exception {
        // The count is set to zero on the server after the window already showed 3, so the
        // recognition reply is what switches the window to recharge.
        user.setSubjectCount(0);
        PhoneScreen.draw(QUESTION_12);
        recognize(small, R.id.tv_btn);
        assertEquals("暂无识别次数，\n请充值后再识别", text(small, R.id.tv_center_tip));
        assertEquals("立即充值", text(small, R.id.tv_btn));

        // With the recharge label showing, the same button stops the service, starts an activity
        // on the host, and fires callPay with a Long time.
        small.findViewById(R.id.tv_btn).performClick();
        assertEquals(MediaRecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(Activity.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("callPay", host.sdkInstance.firedEvents.get(0).getKey());
        assertTrue(host.sdkInstance.firedEvents.get(0).getValue().get("time") instanceof Long);
    }

    @Test
    public void panelShowsTitleAndOneLinePerAnswerLetterThenScalesBack() throws Exception {
        View panel = openPanel();
        // A multiple-choice question: each answer letter gets its own line of letter and option
        // text, in letter order.
        PhoneScreen.draw("4、遇到下列哪些情形时", "不得超车？");
        recognize(panel, R.id.tv_ocr);
        assertEquals("4、遇到下列哪些情形时不得超车？", text(panel, R.id.tv_subject_title));
        assertEquals("A：前车正在左转弯\nB：前车正在掉头\nD：前车正在超车\n", text(panel, R.id.tv_answer));
        assertEquals("继续识题(2)", text(panel, R.id.tv_ocr));

        PhoneScreen.draw("2、饮酒后可以", "驾驶机动车。");
        recognize(panel, R.id.tv_ocr);
        // A true/false answer is shown as the letter followed by its text, here "N: 错误".
        assertEquals("N: 错误\n", text(panel, R.id.tv_answer));

        // Scaling back hides the panel and shows the small window again, with the last question
        // number and the count of 1 left.
        panel.findViewById(R.id.iv_scale).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, small.getVisibility());
        assertEquals("第2题", text(small, R.id.tv_subject_number));
        assertEquals("识题(1)", text(small, R.id.tv_btn));
    }

    @Test
    public void panelFeedbackSendsTheResultOnce() throws Exception {
        View panel = openPanel();
        PhoneScreen.draw(QUESTION_12);
        recognize(panel, R.id.tv_ocr);
        panel.findViewById(R.id.tv_issue).performClick();
        // The thank-you toast appears only after the server's reply, so the test waits for it.
        assertTrue(HostApp.idleUntil(() -> "感谢您的反馈，我们会尽快处理".equals(ShadowToast.getTextOfLatestToast())));
        JSONObject issue = server.feedback.get(0);
        // The feedback carries the uploaded screenshot's .jpg URL, type 1, and the recognised
        // result serialised as JSON.
        assertTrue(issue.getString("imageUrl").endsWith(".jpg"));
        assertEquals(1, (int) issue.getInteger("type"));
        assertEquals("BD", JSON.parseObject(issue.getString("result")).getString("answer"));

        // A second tap on the same result only shows the already-sent toast and posts nothing.
        panel.findViewById(R.id.tv_issue).performClick();
        assertEquals("已反馈", toast());
        assertEquals(1, server.feedback.size());
    }

    @Test
    public void panelCloseRemovesBothWindowsAndStopsTheService() throws Exception {
        // Closing from the panel removes both windows and stops the service itself.
        openPanel().findViewById(R.id.iv_close).performClick();
        assertNull(HostApp.window(R.id.tv_ocr));
        assertNull(HostApp.window(R.id.tv_btn));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
