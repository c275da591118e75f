/*
 * Converts an int to little-endian byte arrays of two or four bytes, lowest byte first, dropping
 * any bits beyond that width.
 */
package fido.security;

public final class ByteConverter {
    /**
     * Little endian bytes
     */
    public static byte[] toShortBytes(int value) {
        // For example, 0x1234 gives {0x34, 0x12}.
        return new byte[]{
                (byte) (value & 0xFF),
                (byte) ((value & 0xFF00) >> 8)
        };
    }

    /**
     * Little endian bytes
     */
    public static byte[] toIntBytes(int value) {
        return new byte[]{
                (byte) (value & 0xff),
                (byte) ((value & 0xff00) >> 8),
                (byte) ((value & 0xff0000) >> 16),
                (byte) ((value & 0xff000000) >> 24)
        };
    }

}
