// Stand-in for the maker's native image core (CGICoreMobile). The card line search and the keystone
// correction are done here for real with OpenCV; the MRZ readers and the card object detection,
// which no served package does, are plain stand-ins: the MRZ readers report that no MRZ was read,
// and the object detection reports the largest four-cornered shape in the frame as an ID card front.
// Mats are passed by native address, as to the native library.
package com.miterio.externals;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CGICoreMobile {

    // Views of the callers' Mats by address. They are kept, so that no view's finalizer frees a
    // Mat its caller still owns.
    private static final Map<Long, Mat> VIEWS = new HashMap<>();

    private static synchronized Mat view(long addr) {
        return VIEWS.computeIfAbsent(addr, Mat::new);
    }

    /**
     * The corners of the largest four-cornered light shape in the image, as left up, right up,
     * right down, left down x,y pairs; null when there is none covering a fifth of the image, or
     * the image has no edge.
     */
    public static int[] CardFrame_SearchLine(long matAddr, int type) {
        Mat src = view(matAddr);
        Mat gray = new Mat();
        if (src.channels() == 1) src.copyTo(gray);
        else Imgproc.cvtColor(src, gray, src.channels() == 4 ? Imgproc.COLOR_RGBA2GRAY : Imgproc.COLOR_RGB2GRAY);
        Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 0);
        // A frame with no edge in it (all one shade, up to sensor noise) holds no card: Otsu would
        // make the whole of it one four-cornered shape.
        Core.MinMaxLocResult range = Core.minMaxLoc(gray);
        if (range.maxVal - range.minVal < 32) {
            gray.release();
            return null;
        }
        Imgproc.threshold(gray, gray, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(gray, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        double minArea = src.width() * (double) src.height() / 5;
        Point[] best = null;
        double bestArea = 0;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f c2f = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f approx = new MatOfPoint2f();
            Imgproc.approxPolyDP(c2f, approx, 0.02 * Imgproc.arcLength(c2f, true), true);
            double area = Imgproc.contourArea(approx);
            if (approx.total() == 4 && area >= minArea && area > bestArea) {
                best = approx.toArray();
                bestArea = area;
            }
        }
        gray.release();
        hierarchy.release();
        return best == null ? null : order(best);
    }

    // Left up has the smallest x+y, right down the largest; right up the largest x-y, left down the
    // smallest.
    private static int[] order(Point[] p) {
        Point lu = p[0], rd = p[0], ru = p[0], ld = p[0];
        for (Point q : p) {
            if (q.x + q.y < lu.x + lu.y) lu = q;
            if (q.x + q.y > rd.x + rd.y) rd = q;
            if (q.x - q.y > ru.x - ru.y) ru = q;
            if (q.x - q.y < ld.x - ld.y) ld = q;
        }
        return new int[]{(int) lu.x, (int) lu.y, (int) ru.x, (int) ru.y, (int) rd.x, (int) rd.y, (int) ld.x, (int) ld.y};
    }

    /**
     * Replaces the image with the quadrilateral (left up, right up, right down, left down) warped
     * to an upright rectangle as wide as its longer horizontal edge and as high as its longer
     * vertical edge.
     */
    public static void CardFrame_KeystoneCorrection(long matAddr, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int type) {
        Mat mat = view(matAddr);
        double w = Math.max(Math.hypot(x2 - x1, y2 - y1), Math.hypot(x3 - x4, y3 - y4));
        double h = Math.max(Math.hypot(x4 - x1, y4 - y1), Math.hypot(x3 - x2, y3 - y2));
        MatOfPoint2f from = new MatOfPoint2f(new Point(x1, y1), new Point(x2, y2), new Point(x3, y3), new Point(x4, y4));
        MatOfPoint2f to = new MatOfPoint2f(new Point(0, 0), new Point(w, 0), new Point(w, h), new Point(0, h));
        Mat transform = Imgproc.getPerspectiveTransform(from, to);
        Mat out = new Mat();
        Imgproc.warpPerspective(mat, out, transform, new Size(Math.round(w), Math.round(h)));
        out.copyTo(mat);
        out.release();
        transform.release();
    }

    public static String MRZRecognizer_PassportMRZRecognize(long matAddr) {
        return "{\"Code\":\"1\",\"CheckDigit\":false}";
    }

    public static String MRZRecognizer_ResidentCertificateMRZRecognize(long matAddr) {
        return "{\"Code\":\"1\",\"CheckDigit\":false}";
    }

    public static String ObjectDetection_DetectCard(long matAddr, String dataDir) {
        int[] region = CardFrame_SearchLine(matAddr, 0);
        if (region == null) return "{\"ObjectList\":[]}";
        StringBuilder r = new StringBuilder();
        for (int v : region) r.append(r.length() == 0 ? "" : ",").append(v);
        return "{\"ObjectList\":[{\"Region\":[" + r + "],\"CardType\":\"IDCard_Front\"}]}";
    }
}
