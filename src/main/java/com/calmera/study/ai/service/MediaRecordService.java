/*
 * Keeps a granted screen-capture permission alive as a foreground service that mirrors the screen
 * into an ImageReader. onStartCommand posts the notification, builds the projection from the
 * launching intent and shows a floating view whose removal stops the service. It then calls run,
 * which points a virtual display at the reader and hands the reader to
 * ScreenImageAvailableListener. The static hasStart flag is raised in onCreate and lowered in
 * onDestroy, and onDestroy tears everything down through release.
 */
package com.calmera.study.ai.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.calmera.study.ai.basefloat.AbsFloatBase;
import com.calmera.study.ai.components.LawFloatView;
import com.calmera.study.ai.utils.ScreenUtils;
import com.calmera.study.ai.utils.Utils;

import java.util.Objects;

import uni.dcloud.io.uniplugin_module.R;

public class MediaRecordService extends Service {
    private static final String TAG = "MediaRecordService";

    public MediaRecordService() {
        Log.d(TAG, "MediaRecordService: MediaRecordService()");
    }

    private MediaProjectionManager mMediaProjectionManager;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    WindowManager windowManager;
    private ImageReader mImageReader;
    private AbsFloatBase absFloatBase;
    /**
     * Static and volatile so other classes, such as Utils.stopMediaService, read the current
     * value; it is true only between onCreate and onDestroy.
     */
    public static volatile boolean hasStart = false;

    /**
     * Sizes the capture from the real screen size in pixels and the stored activity's density, so
     * each frame matches device pixels. It needs mMediaProjection to be set first, which
     * onStartCommand does just before calling it. Any failure, including a null activity, is only
     * printed, and the reader is then never handed to the listener.
     */
    public void run() {
        Log.d(TAG, "run: ");
        try {
            int width = ScreenUtils.getScreenWidth();
            int height = ScreenUtils.getScreenHeight();
            DisplayMetrics metrics = new DisplayMetrics();
            Utils.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int dpi = metrics.densityDpi;
            // acquireLatestImage in ScreenImageAvailableListener needs room for at least two
            // images. RGBA_8888 bytes line up with the ARGB_8888 bitmap they are copied into.
            mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("MediaRecordService-display",
                    width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    mImageReader.getSurface(), null, null
            );
            // Until this runs, getCurrentBitmap shows a failure toast and returns null.
            ScreenImageAvailableListener.getInstance().imageReader = mImageReader;
            Log.i(TAG, "mediarecorder start" + ", screenWidth: " + width + ", screenHeight: " + height + ", mDpi: " + dpi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the virtual display drawing into the reader's surface before the reader is closed,
     * then stops the projection.
     */
    public void release() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
        }
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    @Override
    public void onCreate() {
        mMediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        hasStart = true;
        super.onCreate();
    }

    /**
     * 开启服务
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can restart a sticky service with a null intent; without the permission
        // result there is nothing to capture, so nothing is started.
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }
        // Recent Android versions require a media-projection service to be in the foreground
        // before getMediaProjection is called, so this must come first.
        createNotificationChannel();
        int resultCode = intent.getIntExtra("code", -1);
        Intent data = intent.getParcelableExtra("data");
        // "code" and "data" carry the result of the screen-capture permission request; a missing
        // "data" extra throws here from requireNonNull.
        mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, Objects.requireNonNull(data));
        absFloatBase = new LawFloatView(this);
        // Removing the floating view stops the service, which runs onDestroy and the capture
        // teardown.
        absFloatBase.setOnRemoveListener(this::stopSelf);
        absFloatBase.show();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("studyLaw");
        run();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Requires Utils.getActivity() to be set, since tapping the notification starts that
     * activity's class again.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("notification_id", "AI识别通知", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        Intent nfIntent = new Intent(this, Utils.getActivity().getClass());
        // Android 12 and later require every PendingIntent to declare its mutability.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, flag)) // 设置PendingIntent
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notice_icon)) // 设置下拉列表中的图标(大图标)
                .setSmallIcon(R.drawable.notice_icon) // 设置状态栏内的小图标
                .setContentText(Utils.getApplicationName() + "正在运行") // 设置上下文内容
                .setWhen(System.currentTimeMillis()); // 设置该通知发生的时间

        /*以下是对Android 8.0的适配*/
        //普通notification适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("notification_id");
        }
        //前台服务notification适配
        Notification notification = builder.build(); // 获取构建好的Notification
        notification.defaults = Notification.DEFAULT_SOUND; //设置为默认的声音
        startForeground(110, notification);
    }

    /**
     * Clears hasStart before the teardown, so stopMediaService sends no further stop requests.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        hasStart = false;
        release();
        if (absFloatBase != null) {
            absFloatBase.remove();
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
