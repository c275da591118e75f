// Stand-in for OpenCV's Android helper org.opencv.android.Utils (native in the Android build, absent
// from the desktop OpenCV jar): copies pixels between a Mat (8-bit gray, RGB or RGBA) and a Bitmap.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int w = mat.cols(), h = mat.rows(), ch = mat.channels();
        if (mat.dims() != 2 || w != bitmap.getWidth() || h != bitmap.getHeight() || mat.depth() != CvType.CV_8U
                || (ch != 1 && ch != 3 && ch != 4)) {
            throw new CvException("matToBitmap: Mat " + mat + " does not fit Bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        byte[] data = new byte[w * h * ch];
        mat.get(0, 0, data);
        int[] pixels = new int[w * h];
        for (int i = 0, j = 0; i < pixels.length; i++, j += ch) {
            int r = data[j] & 255;
            int g = ch == 1 ? r : data[j + 1] & 255;
            int b = ch == 1 ? r : data[j + 2] & 255;
            int a = ch == 4 ? data[j + 3] & 255 : 255;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Fills mat with the bitmap's pixels as 8-bit RGBA.
     */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        // Any bitmap config is read through getPixels here; OpenCV's Android build accepts only
        // ARGB_8888 and RGB_565 bitmaps and fails on others.
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] data = new byte[w * h * 4];
        for (int i = 0, j = 0; i < pixels.length; i++, j += 4) {
            data[j] = (byte) (pixels[i] >> 16);
            data[j + 1] = (byte) (pixels[i] >> 8);
            data[j + 2] = (byte) pixels[i];
            data[j + 3] = (byte) (pixels[i] >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }
}
