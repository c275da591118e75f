/*
 * Mutable record of one captured page that the core, the detectors and the SDK pass between them.
 * The copy constructor is shallow: the copy shares the same Bitmap and CGRect objects. For that
 * reason keystoneCorrection gives its copy new objects rather than changing the shared ones in
 * place. getByteArray encodes whatever bitmap is set at the moment it is called.
 */
package com.miterio.cgimagerecognitioncore.control;

import android.graphics.Bitmap;

import com.miterio.cgimagerecognitioncore.model.cgrect.CGRect;

import java.io.ByteArrayOutputStream;

/**
 * One captured page: its bitmap, the document corners found on it, the settings it was taken
 * with and the core's result code (1 detected and corrected, 3 found but not aligned, 2 not
 * found, 5 MRZ not read, 0 busy).
 */
public class CGImage {
    /**
     * Public as well as behind getMode and setMode, so callers may also write it directly; both
     * ways reach the same field.
     */
    public int mode;
    private int detectType;
    private int detectCore;
    private int index;
    private int resultCode;
    private Bitmap detectBitmap;
    private CGRect detectPoints;
    private String result;

    public CGImage() {
    }

    /**
     * Copies every field, including result, which has no getter; the bitmap and the corner object
     * are the same references, not duplicates.
     */
    public CGImage(CGImage image) {
        mode = image.mode;
        detectType = image.detectType;
        detectCore = image.detectCore;
        index = image.index;
        resultCode = image.resultCode;
        detectBitmap = image.detectBitmap;
        detectPoints = image.detectPoints;
        result = image.result;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getDetectType() {
        return detectType;
    }

    public void setDetectType(int detectType) {
        this.detectType = detectType;
    }

    public void setDetectCore(int detectCore) {
        this.detectCore = detectCore;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public Bitmap getDetectBitmap() {
        return detectBitmap;
    }

    public void setDetectBitmap(Bitmap detectBitmap) {
        this.detectBitmap = detectBitmap;
    }

    public CGRect getDetectPoints() {
        return detectPoints;
    }

    public void setDetectPoints(CGRect detectPoints) {
        this.detectPoints = detectPoints;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * The detect bitmap as JPEG bytes.
     */
    public byte[] getByteArray() {
        // Quality 100 is the top of Bitmap.compress's 0 to 100 range. Each call uses a fresh
        // stream, so every call encodes the image again. A null detectBitmap throws
        // NullPointerException here.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        detectBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}
