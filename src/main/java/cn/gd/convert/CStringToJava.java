package cn.gd.convert;

/**
 * Helps to read the text of C char arrays (zero-terminated strings) into Java.
 */
public final class CStringToJava {

    private CStringToJava() {
    }

    /**
     * Zeroes every byte behind the first zero byte of the first len bytes of buf, so the
     * bytes left behind the C string's end do not show in a Java String made of the array
     * (after trim()).
     * @param buf the C char array
     * @param len the length of the array field
     */
    public static void tailToZero(byte[] buf, int len) {
        int i = 0;
        while (i < len && buf[i] != 0) {
            i++;
        }
        // Starts at the first zero byte; if the first len bytes hold none, i is already len and
        // nothing changes.
        for (; i < len; i++) {
            buf[i] = 0;
        }
    }
}
