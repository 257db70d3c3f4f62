package io.dcloud.uniplugin;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Builds ESC/POS commands for receipt printers. Text is encoded as GB2312.
 */
public class EscCommand {
    private final Vector<Byte> command = new Vector<Byte>();

    public enum ENABLE {
        OFF(0), ON(1);

        private final int value;

        ENABLE(int value) {
            this.value = value;
        }
    }

    public enum JUSTIFICATION {
        CENTER(1);

        private final int value;

        JUSTIFICATION(int value) {
            this.value = value;
        }
    }

    public enum FONT {
        FONTB(1);

        private final int value;

        FONT(int value) {
            this.value = value;
        }
    }

    private void addBytes(byte... bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    /** ESC a n. */
    public void addSelectJustification(JUSTIFICATION justification) {
        addBytes((byte) 0x1B, (byte) 'a', (byte) justification.value);
    }

    /** ESC ! n: bit 0 font, bit 3 emphasized, bit 4 double height, bit 5 double width, bit 7 underline. */
    public void addSelectPrintModes(FONT font, ENABLE emphasized, ENABLE doubleHeight, ENABLE doubleWidth,
                                    ENABLE underline) {
        int mode = font.value | emphasized.value << 3 | doubleHeight.value << 4 | doubleWidth.value << 5
                | underline.value << 7;
        addBytes((byte) 0x1B, (byte) '!', (byte) mode);
    }

    public void addText(String text) {
        addBytes(text.getBytes(Charset.forName("GB2312")));
    }

    /** LF. */
    public void addPrintAndLineFeed() {
        addBytes((byte) 0x0A);
    }

    public Vector<Byte> getCommand() {
        return command;
    }
}
