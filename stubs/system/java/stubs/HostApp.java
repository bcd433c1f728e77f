package stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.calmera.study.ai.SetupActivity;
import com.calmera.study.ai.service.MediaRecordService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.function.BooleanSupplier;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.uniplugin.TestModule;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the uni-app host app that loads the plug-in, and for the phone's system around it,
 * under Robolectric: a host activity with the host's SDK instance, the call that the host's
 * JavaScript makes, and the system's part in starting the capture service.
 */
public final class HostApp {

    public final Activity activity = Robolectric.setupActivity(Activity.class);
    public final AbsSDKInstance sdkInstance = new AbsSDKInstance(activity);

    /** What the host's JavaScript does: TestModule's method with {token, baseUrl}. */
    public void start(String token, String baseUrl) {
        TestModule module = new TestModule();
        module.mUniSDKInstance = sdkInstance;
        JSONObject options = new JSONObject();
        options.put("token", token);
        options.put("baseUrl", baseUrl);
        module.start(options);
    }

    /** Launches the SetupActivity that start() sent. */
    public ActivityController<SetupActivity> launchSetup() {
        return Robolectric.buildActivity(SetupActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    /** start(), then the user allows the overlay and the capture, and the system starts the service. */
    public ServiceController<MediaRecordService> startCapture(String token, String baseUrl) throws Exception {
        start(token, baseUrl);
        ShadowSettings.setCanDrawOverlays(true);
        SetupActivity setup = launchSetup().get();
        shadowOf(setup).receiveResult(shadowOf(setup).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, SystemConsent.grantedResult());
        return startService();
    }

    /** The system starts the service from the intent that was sent. */
    public static ServiceController<MediaRecordService> startService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(MediaRecordService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper until done holds, for 30 s at most; says whether it held. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** The text of the view with this id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The latest toast, once the main looper has shown what was posted. */
    public static String toast() {
        shadowOf(getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The root of the overlay window on screen that holds a view with this id, or null. */
    public static View window(int id) {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (root.findViewById(id) != null) {
                return root;
            }
        }
        return null;
    }
}
