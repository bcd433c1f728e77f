/*
 * Checks for a stored token, then takes the user through overlay permission and screen-capture
 * consent before starting MediaRecordService with the consent result. onCreate either shows the
 * expired-login dialog or calls startCardService. startCardService does one of three things: it
 * stops an already running service, sends the user to the overlay settings screen, or asks for
 * capture consent directly. onActivityResult tells the two system results apart by their
 * ParamsCode request codes. The overlay result leads back into a capture request, and the capture
 * result starts the service and finishes the activity.
 */
package com.calmera.study.ai;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calmera.study.ai.service.MediaRecordService;
import com.calmera.study.ai.utils.ParamsCode;
import com.calmera.study.ai.utils.ToastUtil;
import com.calmera.study.ai.utils.Utils;

public class SetupActivity extends AppCompatActivity {

    private MediaProjectionManager mProjectionManager;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Utils is initialised here, before Utils.getToken is read below.
        Utils.init(getApplication());
        if (getActionBar() != null)
            getActionBar().hide();
        setTranslucentStatus();
        // A bare TextView is the only content, so the user sees only the dialogs and system
        // screens launched from here.
        View tv = new TextView(this);
        setContentView(tv);
        // A null token is treated as a lapsed login.
        if (Utils.getToken() == null) {
            showNoLoginMsg();
        } else {
            // mProjectionManager is set only on this branch, and both the capture request and the
            // overlay result use it. They are reached only when a token exists.
            mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startCardService();
        }
    }

    public void setTranslucentStatus() {
        Window window = getWindow();
        // Layout extends under the status bar with dark status icons. Colour 0 makes both the
        // status and navigation bars fully transparent.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(0);
        window.setNavigationBarColor(0);
    }


    public void startCardService() {
        // Works as a toggle: if the flag says the service is running, launching again stops it and
        // closes without asking for any permission.
        if (MediaRecordService.hasStart) {
            stopService(new Intent(this, MediaRecordService.class));
            finish();
            return;
        }
        // Without overlay permission the flow pauses here and resumes in onActivityResult under
        // SYSTEM_ALERT_WINDOW.
        if (!Settings.canDrawOverlays(this)) {
            // Fallback label shown in the dialog if the package label cannot be read.
            String appName = "学习减分宝典";
            try {
                // 获取软件的信息
                PackageManager packageManager = getApplicationContext().getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
                appName = (String) packageManager.getApplicationLabel(applicationInfo);
            } catch (PackageManager.NameNotFoundException e) {
                // 取不到应用名时使用默认名称
                e.printStackTrace();
            }
            new AlertDialog.Builder(this)
                    .setTitle("授权提示")
                    .setMessage("使用智能识题，需授权[悬浮窗权限]点击确定后将跳转到新窗口，请在新窗中找到【" + appName + "】并选择允许）")
                    .setPositiveButton("确定", (dialog, which) -> {
                        // SYSTEM_ALERT_WINDOW returns to onActivityResult. There the permission is
                        // checked again before moving on to capture consent.
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())), ParamsCode.SYSTEM_ALERT_WINDOW);
                        dialog.dismiss();
                    })
                    .setOnCancelListener(dialog -> finish())
                    .show();
            return;
        }

        // Overlay is already granted, so this goes straight to the system capture consent screen,
        // whose result arrives under FOREGROUND_SERVICE.
        Intent captureIntent = mProjectionManager.createScreenCaptureIntent();
        startActivityForResult(captureIntent, ParamsCode.FOREGROUND_SERVICE);
    }


    /**
     * hasPermission is true when FOREGROUND_SERVICE is not yet granted. A runtime request with
     * code 1 is made only if no rationale is due.
     */
    private void requestNotice() {
        //判断是否需要向用户解释权限作用
        boolean hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.FOREGROUND_SERVICE)) {
                // When a rationale is due, only a log line is written and no request is made.
                Log.e("TAG", "requestPermission: 上一次用户拒绝了开启此权限");
            } else {
                Log.e("TAG", "requestPermission: 开始申请权限");
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.FOREGROUND_SERVICE
                }, 1);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Capture consent result: on RESULT_OK the resultCode and returned Intent are handed to
        // MediaRecordService as the "code" and "data" extras.
        if (requestCode == ParamsCode.FOREGROUND_SERVICE) {
            if (resultCode == RESULT_OK) {
                Intent service = new Intent(this, MediaRecordService.class)
                        .putExtra("code", resultCode)
                        .putExtra("data", data);
                // On API 26 and later the service is started with startForegroundService, which
                // expects it to call startForeground promptly. Older releases use plain
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.d(getClass().getSimpleName(), "startForegroundService");
                    startForegroundService(service);
                } else {
                    startService(service);
                }
            } else {
                ToastUtil.showShort("请同意录屏权限");
            }
            // The activity finishes after either capture outcome, so a denied consent needs a
            // fresh launch.
            finish();
        } else if (requestCode == ParamsCode.SYSTEM_ALERT_WINDOW) {
            // The user may come back from settings without granting, so the permission is checked
            // again rather than relying on resultCode.
            if (Settings.canDrawOverlays(this)) {
                Intent captureIntent = mProjectionManager.createScreenCaptureIntent();
                startActivityForResult(captureIntent, ParamsCode.FOREGROUND_SERVICE);
            } else {
                ToastUtil.showShort("请同意悬浮窗权限");
                finish();
            }
        }
    }


    /**
     * Every exit from this dialog finishes the activity: the button, cancel, or any key.
     */
    public void showNoLoginMsg() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("当前登录状态已过期，请重新登录")
                .setPositiveButton("确认", (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .setOnKeyListener((dialog, keyCode, event) -> {
                    finish();
                    return true;
                })
                .show();
    }
}
