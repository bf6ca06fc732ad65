/*
 * Runs cs_printf's main with System.out redirected into memory, then checks the number of printed
 * lines and several of them, by index, against exact text.
 */
package cn.gd.convert;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class cs_printfTest {

    @Test
    public void mainPrintsItsFormattedLines() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(bos, true));
        try {
            cs_printf.main(new String[0]);
        } finally {
            // Restored in finally, so a main that throws still leaves later tests printing to the
            // console.
            System.setOut(console);
        }
        // String.split drops trailing empty strings, so a final newline does not add to the count
        // of 25.
        String[] lines = bos.toString().split("\n");
        assertEquals(25, lines.length);
        assertEquals("string STRING, decimal 1234, char A, Truncate Hex aa55", lines[1]);
        assertEquals(":@@@@@:", lines[8]);
        assertEquals("pad:     right:  center  :left      :", lines[12]);
        assertEquals("hex:  123456:123456:56:", lines[14]);
        assertEquals("sign:  +0001234:  +0001234:+0001234  :", lines[16]);
        assertEquals("floating point:1.234567e+002:123.46:123.46:", lines[17]);
        assertEquals("0x55AA in binary = :0101010110101010:", lines[24]);
    }
}
