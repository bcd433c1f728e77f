/*
 * Robolectric tests for SetupActivity's permission chain. Each test sets the token through
 * HostApp.start, launches SetupActivity, then drives its dialogs and feeds activity results
 * through ShadowActivity. Without a token the chain stops at a login-expired dialog. With a token
 * and no overlay permission, it shows the overlay dialog and then opens the overlay settings with
 * request code 223. Once overlays are allowed, it asks for capture consent with request code 222,
 * and a granted consent starts MediaRecordService. A launch while the service already runs stops
 * the service instead. Every path ends with the activity finishing, except the path that is
 * waiting for consent.
 */
package com.calmera.study.ai;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calmera.study.ai.service.MediaRecordService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import stubs.HostApp;
import stubs.SystemConsent;

import static stubs.HostApp.toast;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HostApp host;

    @Before
    public void setUp() {
        // hasStart is static and survives between tests, so a true left behind would send the
        // launch down the stop-service path.
        MediaRecordService.hasStart = false;
        host = new HostApp();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling lets the work the click handler posted run before the caller checks its effects.
     */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Reads the standard android.R.id.message view that AlertDialog uses for its message text.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Launches SetupActivity with a token and no overlay permission, and confirms the dialog. */
    private SetupActivity openOverlaySettings() {
        // No test here has allowed overlays before this helper runs, so the overlay dialog is the
        // one shown.
        host.start("token-1", "http://localhost:8080/");
        SetupActivity setup = host.launchSetup().get();
        assertTrue(message(dialog()).contains("【AI识题】"));
        confirm(dialog());
        return setup;
    }

    @Test
    public void withoutTokenShowsLoginExpiredAndConfirmFinishes() {
        host.start(null, "http://localhost:8080/");
        SetupActivity setup = host.launchSetup().get();
        assertEquals("当前登录状态已过期，请重新登录", message(dialog()));
        confirm(dialog());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void overlayDialogOpensSettingsAndThenAsksCaptureConsent() {
        SetupActivity setup = openOverlaySettings();
        ShadowActivity.IntentForResult settings = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(223, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        // The package URI points the settings screen at this app's own overlay toggle.
        assertEquals("package:uni.UNI28348A0", settings.intent.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // The settings screen's result code is ignored; moving on depends only on the
        // canDrawOverlays value set just above.
        shadowOf(setup).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(222, shadowOf(setup).getNextStartedActivityForResult().requestCode);
        // Still waiting for the consent result, so the activity must not be finishing yet.
        assertFalse(setup.isFinishing());
    }

    @Test
    public void cancellingEitherDialogFinishes() {
        host.start(null, "http://localhost:8080/");
        SetupActivity noLogin = host.launchSetup().get();
        dialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertTrue(noLogin.isFinishing());

        // A second launch in the same test shows that cancelling the overlay dialog finishes the
        // activity just as cancelling the login dialog does.
        host.start("token-1", "http://localhost:8080/");
        SetupActivity overlay = host.launchSetup().get();
        assertTrue(message(dialog()).contains("【AI识题】"));
        dialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertTrue(overlay.isFinishing());
    }

    @Test
    public void overlayStillRefusedToastsAndFinishes() {
        SetupActivity setup = openOverlaySettings();
        // canDrawOverlays was never set here, so the same canceled result now leads to the refusal
        // toast.
        shadowOf(setup).receiveResult(shadowOf(setup).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("请同意悬浮窗权限", toast());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void consentGrantedStartsServiceWithResultAndFinishes() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        host.start("token-1", "http://localhost:8080/");
        SetupActivity setup = host.launchSetup().get();
        ShadowActivity.IntentForResult consent = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(222, consent.requestCode);
        // RESULT_OK with the granted data is what starts the service.
        shadowOf(setup).receiveResult(consent.intent, Activity.RESULT_OK, SystemConsent.grantedResult());

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MediaRecordService.class.getName(), service.getComponent().getClassName());
        // The service receives the consent result code in "code" and the consent intent in "data".
        // The intent keeps the media projection extra the service needs.
        assertEquals(Activity.RESULT_OK, service.getIntExtra("code", 0));
        Intent data = service.getParcelableExtra("data");
        assertTrue(data.getExtras().containsKey("android.media.projection.extra.EXTRA_MEDIA_PROJECTION"));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void consentRefusedToastsAndFinishes() {
        ShadowSettings.setCanDrawOverlays(true);
        host.start("token-1", "http://localhost:8080/");
        SetupActivity setup = host.launchSetup().get();
        shadowOf(setup).receiveResult(shadowOf(setup).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("请同意录屏权限", toast());
        // A refused consent must not start the service at all.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void launchWhileServiceRunsStopsItAndFinishes() {
        // Makes the activity act as though capture is already running.
        MediaRecordService.hasStart = true;
        host.start("token-1", "http://localhost:8080/");
        SetupActivity setup = host.launchSetup().get();
        assertEquals(MediaRecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The stop path finishes without showing any dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(setup.isFinishing());
    }
}
