package stubs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import com.calmera.study.ai.service.ScreenImageAvailableListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;

/**
 * Stand-in for the phone's screen, which the capture service mirrors into its ImageReader: draw()
 * puts one frame of text into the reader that the service published. Register it with
 * {@code @Config(shadows = PhoneScreen.class)} under native graphics: the emulated reader always has
 * another buffer, so "the latest frame" is the next one queued, the frame that draw() posted.
 */
@Implements(value = ImageReader.class, minSdk = 28, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class PhoneScreen extends ShadowNativeImageReader {

    @RealObject
    private ImageReader reader;

    @Implementation
    protected Image acquireLatestImage() {
        return reader.acquireNextImage();
    }

    public static void draw(String... lines) {
        Surface surface = ScreenImageAvailableListener.getInstance().imageReader.getSurface();
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(28);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 16, 60 + i * 44, paint);
        }
        surface.unlockCanvasAndPost(canvas);
    }
}
