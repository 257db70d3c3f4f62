package io.dcloud.uniplugin;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Builds ESC/POS commands for receipt printers. Text is encoded as GB2312.
 */
public class EscCommand {
    /**
     * Kept as boxed bytes so getCommand can hand out the Vector. GpUtils.ByteTo_byte turns it into
     * a byte array.
     */
    private final Vector<Byte> command = new Vector<Byte>();

    public static final class ENABLE {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    public static final class JUSTIFICATION {
        public static final int CENTER = 1;
    }

    public static final class FONT {
        public static final int FONTB = 1;
    }

    private void addBytes(byte... bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    /** ESC a n. */
    public void addSelectJustification(int justification) {
        addBytes((byte) 0x1B, (byte) 'a', (byte) justification);
    }

    /** ESC ! n: bit 0 font, bit 3 emphasized, bit 4 double height, bit 5 double width, bit 7 underline. */
    public void addSelectPrintModes(int font, int emphasized, int doubleHeight, int doubleWidth, int underline) {
        // Each flag is expected to be 0 or 1, because larger values spill into the other bits.
        // FONTB with the rest OFF gives 0x01. All five ON gives 1+8+16+32+128 = 0xB9.
        int mode = font | emphasized << 3 | doubleHeight << 4 | doubleWidth << 5 | underline << 7;
        addBytes((byte) 0x1B, (byte) '!', (byte) mode);
    }

    public void addText(String text) {
        // Characters that GB2312 cannot map are replaced by the charset's replacement bytes.
        addBytes(text.getBytes(Charset.forName("GB2312")));
    }

    /** LF. */
    public void addPrintAndLineFeed() {
        addBytes((byte) 0x0A);
    }

    public Vector<Byte> getCommand() {
        // Returns the live Vector, so commands added later show up in it.
        return command;
    }
}
