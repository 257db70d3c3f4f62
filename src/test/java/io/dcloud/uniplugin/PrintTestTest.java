/*
 * Pins PrintTest's two sample jobs byte for byte: tag as TSPL label text and piao as ESC/POS
 * receipt bytes, both encoded as GB2312.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class PrintTestTest {
    private static final Charset GB2312 = Charset.forName("GB2312");

    @Test
    public void tagIsTheSampleLabelInTspl() {
        // Each line has the form a LabelCommand method writes; for example, SET TEAR ON is what
        // addTear(1) gives.
        String label = "SIZE 40 mm,30 mm\r\n"
                + "GAP 2 mm,0 mm\r\n"
                + "DIRECTION 1,0\r\n"
                + "REFERENCE 0,0\r\n"
                + "SET TEAR ON\r\n"
                + "CLS\r\n"
                + "TEXT 20,10,\"TSS24.BF2\",0,1,1,\"4厘米等于多\"\r\n"
                + "PRINT 1,1\r\n"
                + "SOUND 2,100\r\n"
                + "CASHDRAWER 1,255,255\r\n";
        assertArrayEquals(label.getBytes(GB2312), PrintTest.tag());
    }

    @Test
    public void piaoIsTheSampleReceiptInEscPos() {
        ByteArrayOutputStream receipt = new ByteArrayOutputStream();
        // ESC a 1 centres the text. ESC ! 1 sets bit 0, which is font B with every other mode off,
        // matching EscCommand's bit layout.
        receipt.write(new byte[]{0x1B, 'a', 1, 0x1B, '!', 1}, 0, 6);
        byte[] text = "Sample佳博\n".getBytes(GB2312);
        receipt.write(text, 0, text.length);
        receipt.write(0x0A);
        assertArrayEquals(receipt.toByteArray(), PrintTest.piao());
    }
}
