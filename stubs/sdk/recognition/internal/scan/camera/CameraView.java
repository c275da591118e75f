// Stand-in for the device camera and its preview surface. It shows the image file camera.png from
// the app's files directory (black when there is none), scaled to a 1280x720 preview, and feeds
// that image to the camera page as NV21 preview frames every 100 ms on the main thread, until it
// is stopped or its page finishes. Focusing does nothing.
package sdk.recognition.internal.scan.camera;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.util.Arrays;

public class CameraView extends ImageView {
    public static final int PREVIEW_WIDTH = 1280;
    public static final int PREVIEW_HEIGHT = 720;

    public interface PreviewCallback {
        void onPreviewFrame(byte[] data, int width, int height);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PreviewCallback callback;
    private byte[] nv21;

    public CameraView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public int getPreviewWidth() {
        return PREVIEW_WIDTH;
    }

    public int getPreviewHeight() {
        return PREVIEW_HEIGHT;
    }

    public void doFocus(float xRange, float yRange, int width, int height) {
    }

    public void start(PreviewCallback callback) {
        nu.pattern.OpenCV.loadLocally();
        this.callback = callback;
        nv21 = readFrame();
        handler.post(this::deliver);
    }

    public void stop() {
        callback = null;
        handler.removeCallbacksAndMessages(null);
    }

    private void deliver() {
        Context context = getContext();
        if (callback == null || (context instanceof Activity && ((Activity) context).isFinishing())) return;
        callback.onPreviewFrame(nv21.clone(), PREVIEW_WIDTH, PREVIEW_HEIGHT);
        handler.postDelayed(this::deliver, 100);
    }

    // The image file as an NV21 frame: the Y plane, then V and U interleaved at half resolution.
    private byte[] readFrame() {
        int w = PREVIEW_WIDTH, h = PREVIEW_HEIGHT;
        File file = new File(getContext().getFilesDir(), "camera.png");
        Mat bgr = file.exists() ? Imgcodecs.imread(file.getPath()) : new Mat();
        byte[] frame = new byte[w * h * 3 / 2];
        if (bgr.empty()) {
            Arrays.fill(frame, 0, w * h, (byte) 16);
            Arrays.fill(frame, w * h, frame.length, (byte) 128);
            return frame;
        }
        Imgproc.resize(bgr, bgr, new Size(w, h));
        Mat rgb = new Mat();
        Imgproc.cvtColor(bgr, rgb, Imgproc.COLOR_BGR2RGB);
        android.graphics.Bitmap shown = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(rgb, shown);
        setImageBitmap(shown);
        Mat yuv = new Mat();
        Imgproc.cvtColor(bgr, yuv, Imgproc.COLOR_BGR2YUV_I420);
        byte[] i420 = new byte[frame.length];
        yuv.get(0, 0, i420);
        System.arraycopy(i420, 0, frame, 0, w * h);
        int q = w * h / 4;
        for (int i = 0; i < q; i++) {
            frame[w * h + 2 * i] = i420[w * h + q + i];
            frame[w * h + 2 * i + 1] = i420[w * h + i];
        }
        bgr.release();
        rgb.release();
        yuv.release();
        return frame;
    }
}
