/*
 * Makes synthetic 1280x720 three-channel frames for the detector tests: a grey-30 background with
 * a grey-235 card drawn as a filled, rotated rectangle. It can also write a frame as camera.png
 * into a given directory.
 */
package detect.sdk.internal.launcher;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.File;

/**
 * Test images: a light card-shaped quadrilateral on a dark 1280x720 frame, centred on the camera
 * page's landscape detect box (913 x 576 at 183,72), scaled and turned by an angle.
 */
public final class DrawnCard {
    public static final int W = 1280, H = 720;

    public static Mat frame(double scale, double degrees) {
        // Native OpenCV has to be loaded before the first Mat is built.
        nu.pattern.OpenCV.loadLocally();
        Mat mat = new Mat(H, W, CvType.CV_8UC3, new Scalar(30, 30, 30));
        // These are the half sides of an 893x556 card. At scale 0.99 the card spans about 884x550
        // pixels, and scale 0 collapses it to a point.
        double cw = 893 * scale / 2, ch = 556 * scale / 2, a = Math.toRadians(degrees);
        Point[] p = new Point[4];
        double[][] c = {{-cw, -ch}, {cw, -ch}, {cw, ch}, {-cw, ch}};
        for (int i = 0; i < 4; i++) {
            // Each corner is rotated about the origin, then shifted to the frame centre (640,
            // 360).
            p[i] = new Point(W / 2.0 + c[i][0] * Math.cos(a) - c[i][1] * Math.sin(a), H / 2.0 + c[i][0] * Math.sin(a) + c[i][1] * Math.cos(a));
        }
        Imgproc.fillConvexPoly(mat, new MatOfPoint(p), new Scalar(235, 235, 235));
        return mat;
    }

    /** Puts the frame where the camera stand-in reads it. */
    public static void toCamera(File filesDir, Mat frame) {
        Imgcodecs.imwrite(new File(filesDir, "camera.png").getPath(), frame);
    }
}
