package com.valnera.bt;

/**
 * Byte conversions for the lamp commands and notices.
 */
public class Convert {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Two hex digits per byte, no separators: {0x0A, 0xC4} gives "0AC4".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * One byte per digit, holding the digit's value: "123456" gives {1, 2, 3, 4, 5, 6}.
     */
    public static byte[] password2bytes(String password) {
        byte[] bytes = new byte[password.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Character.digit(password.charAt(i), 10);
        }
        return bytes;
    }
}
