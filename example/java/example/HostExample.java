/*
 * Runs the plug-in under Robolectric the way its uni-app host would, and prints each step a user
 * would see instead of only asserting. A local ApiServer on a free port holds one unpaid user.
 * HostApp.start passes that token and URL, which launches SetupActivity. The test then answers the
 * overlay dialog, comes back from the overlay settings and grants capture consent, after which
 * MediaRecordService runs and shows the small floating window. PhoneScreen, the shadow named in
 * @Config, supplies the text that the window's button recognises. The steps must run in this
 * order, because each activity result is read from the request the step before it queued.
 */
package example;

import android.app.Activity;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calmera.study.ai.SetupActivity;
import com.calmera.study.ai.service.MediaRecordService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Map;

import stubs.ApiServer;
import stubs.HostApp;
import stubs.PhoneScreen;
import stubs.SystemConsent;
import uni.dcloud.io.uniplugin_module.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The plug-in run as its host would run it: the uni-app host calls the plug-in with a new user's
 * token, the user allows the overlay and the capture, a question is on the screen and the user
 * taps the floating window's button. It prints what the user would see at each step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhoneScreen.class)
public class HostExample {

    /**
     * Newlines become ⏎ so each step prints on one output line, since dialog messages and window
     * tips can contain line breaks.
     */
    private static void say(String what) {
        System.out.println(what.replace("\n", "⏎"));
    }

    /**
     * The looper is idled first so that a dialog posted during onCreate is showing before
     * getLatestDialog reads it. The cast throws if the latest dialog is not an androidx
     * AlertDialog.
     */
    private static void dialog(String when) {
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        say(when + " dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText()
                + " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
    }

    /**
     * small is the floating window's root view. Both texts are read through HostApp.text by view
     * id.
     */
    private static void window(View small) {
        say("window: " + HostApp.text(small, R.id.tv_center_tip) + " | button: " + HostApp.text(small, R.id.tv_btn));
    }

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port, and try-with-resources closes the server even
        // when an assertion fails.
        try (ApiServer server = new ApiServer(0)) {
            server.addUser("demo-token", "新用户");
            say("API stand-in at " + server.baseUrl() + ", user demo-token (unpaid)");
            HostApp host = new HostApp();
            say("host JS: TestModule.start({token: 'demo-token', baseUrl: '" + server.baseUrl() + "'})");
            host.start("demo-token", server.baseUrl());

            // Overlays have not been allowed at this point, so the activity that get() returns has
            // already queued the overlay dialog.
            SetupActivity setup = host.launchSetup().get();
            dialog("SetupActivity");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling after the click lets the positive button's handler run, and that handler
            // starts the overlay settings screen for a result.
            shadowOf(getMainLooper()).idle();
            ShadowActivity.IntentForResult settings = shadowOf(setup).getNextStartedActivityForResult();
            say("opened " + settings.intent.getAction() + " " + settings.intent.getData());

            say("user allows the overlay and comes back");
            ShadowSettings.setCanDrawOverlays(true);
            // The settings screen comes back with RESULT_CANCELED, so what lets the chain go on is
            // canDrawOverlays, set just before this line. SetupActivityTest shows that the same
            // result without it ends in a toast.
            shadowOf(setup).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            ShadowActivity.IntentForResult consent = shadowOf(setup).getNextStartedActivityForResult();
            say("asked for capture consent: " + consent.intent.getComponent().flattenToShortString());

            say("user allows the capture");
            // grantedResult is the consent data that SetupActivity forwards to the service in its
            // "data" extra.
            shadowOf(setup).receiveResult(consent.intent, Activity.RESULT_OK, SystemConsent.grantedResult());
            // peek leaves the queued service intent in place so that HostApp.startService can
            // still consume it on the next lines.
            Intent sent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
            say("service started: " + sent.getComponent().getShortClassName() + ", SetupActivity finishing: " + setup.isFinishing());
            MediaRecordService service = HostApp.startService().get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            say("notification: " + notification.extras.getString(Notification.EXTRA_TEXT));

            View small = HostApp.window(R.id.tv_btn);
            TextView button = small.findViewById(R.id.tv_btn);
            // The count only replaces the initial 识题 label once the user-info reply has arrived,
            // so this waits for that reply. assertTrue fails if idleUntil reports that the
            // condition was not met.
            assertTrue(HostApp.idleUntil(() -> !"识题".contentEquals(button.getText())));
            window(small);

            // The question's two lines are drawn separately; the printed line joins them the way
            // the user reads them.
            PhoneScreen.draw("12、在高速公路上行驶时，", "下列做法正确的是？");
            say("screen shows: 12、在高速公路上行驶时，下列做法正确的是？");
            say("user taps " + button.getText());
            button.performClick();
            // Lists each event the tap fired through the host's SDK instance, with its payload
            // map.
            for (Map.Entry<String, Map<String, Object>> event : host.sdkInstance.firedEvents) {
                say("event to host JS: " + event.getKey() + " " + event.getValue());
            }
            // Prints the class of the activity that the tap started on the host activity.
            say("started again: " + shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(HostApp.idleUntil(() -> small.findViewById(R.id.pb_loading).getVisibility() != View.VISIBLE));
            window(small);
            // toast is null when no toast was shown, so it is printed only when there is one.
            String toast = HostApp.toast();
            if (toast != null) {
                say("toast: " + toast);
            }
        }
    }
}
