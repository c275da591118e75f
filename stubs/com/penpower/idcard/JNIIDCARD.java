// Stand-in for the native ID-card OCR engine (com.penpower.idcard.JNIIDCARD). It reads no text:
// it checks that it was given a data directory and a JPEG, and answers with an empty record list
// (a lone end mark, type 0) in the layout the caller parses.
package com.penpower.idcard;

public class JNIIDCARD {
    private static byte[] dataDir;

    public static void Init(byte[] dir) {
        dataDir = dir;
    }

    /**
     * 0 with no records for a JPEG, -1 before Init, -2 for anything that is not a JPEG.
     */
    public static int IDCard_Understanding_Jpeg_Buffer(byte[] jpeg, int len, short[] out, int outLen, byte[] key) {
        if (dataDir == null) return -1;
        if (len < 3 || (jpeg[0] & 255) != 0xFF || (jpeg[1] & 255) != 0xD8 || (jpeg[2] & 255) != 0xFF) return -2;
        out[0] = 0;
        return 0;
    }
}
