/*
 * Turns the newest frame of the shared ImageReader, which MediaRecordService sets, into JPEG bytes
 * on demand. getCurrentBitmap copies the frame into a bitmap, crops off the row padding,
 * compresses it at quality 90 and recycles both bitmaps. It returns null with a toast whenever any
 * step fails.
 */
package com.calmera.study.ai.service;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;

import com.calmera.study.ai.utils.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ScreenImageAvailableListener implements ImageReader.OnImageAvailableListener {
    private ScreenImageAvailableListener() {
    }

    private static final ScreenImageAvailableListener SCREEN_IMAGE_AVAILABLE_LISTENER = new ScreenImageAvailableListener();
    /**
     * Stays null until MediaRecordService.run succeeds.
     */
    public ImageReader imageReader;

    @Override
    public void onImageAvailable(ImageReader reader) {

    }

    /**
     * A plane row can be longer than width times pixel size, so the bitmap is made wide enough to
     * take the whole buffer. For example, width 1080 with 4-byte pixels and row stride 4352 gives
     * 32 bytes of padding, so the bitmap is 1088 pixels wide.
     */
    private static Bitmap image2Bitmap(Image image) {
        int w = image.getWidth(), h = image.getHeight();

        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer buffer = planes[0].getBuffer();
        //每个像素的间距
        int pixelStride = planes[0].getPixelStride();
        //总的间距
        int rowStride = planes[0].getRowStride();
        int rowPadding = rowStride - pixelStride * w;

        //创建bitmap
        Bitmap bmp = Bitmap.createBitmap(w + rowPadding / pixelStride, h, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buffer);
        return bmp;
    }

    public static byte[] getCurrentBitmap() {
        ImageReader imageReader = getInstance().imageReader;
        if (imageReader == null) {
            ToastUtil.showShort("手机屏幕截取失败");
            return null;
        }
        // When no new frame is ready, image is null; image2Bitmap then throws, and the inner catch
        // shows the toast and the method returns null.
        try (Image image = imageReader.acquireLatestImage()) {
            Bitmap rawBitmap = null;
            Bitmap cutBitmap = null;
            try {
                rawBitmap = image2Bitmap(image);
                // Cropping back to the image's own width drops the padding columns.
                cutBitmap = Bitmap.createBitmap(rawBitmap, 0, 0, image.getWidth(), image.getHeight());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                cutBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                return baos.toByteArray();
            } catch (Exception e) {
                ToastUtil.showShort("手机屏幕截取失败");
            } finally {
                if (cutBitmap != null) cutBitmap.recycle();
                if (rawBitmap != null) rawBitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showShort("手机屏幕截取失败");
        }
        return null;
    }

    public static ScreenImageAvailableListener getInstance() {
        return SCREEN_IMAGE_AVAILABLE_LISTENER;
    }
}
