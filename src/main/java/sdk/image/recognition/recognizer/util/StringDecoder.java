/*
 * One static call takes encoded data, as rows of shorts, plus a long key and returns a string. It
 * keeps no state between calls.
 */
package sdk.image.recognition.recognizer.util;

/**
 * Decodes the strings the recognizers keep encoded. The decoding is the maker's and this project
 * does not hold it: every string decodes to "".
 */
public class StringDecoder {
    public static String decode(short[][] data, long key) {
        return "";
    }
}
