package io.dcloud.uniplugin;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Builds TSPL commands for label printers: one line a command, ending in CR LF, encoded as GB2312.
 */
public class LabelCommand {
    private final Vector<Byte> command = new Vector<Byte>();

    public enum DIRECTION {
        BACKWARD(1);

        private final int value;

        DIRECTION(int value) {
            this.value = value;
        }
    }

    public enum MIRROR {
        NORMAL(0);

        private final int value;

        MIRROR(int value) {
            this.value = value;
        }
    }

    public enum FONTTYPE {
        SIMPLIFIED_CHINESE("TSS24.BF2");

        private final String value;

        FONTTYPE(String value) {
            this.value = value;
        }
    }

    public enum ROTATION {
        ROTATION_0(0);

        private final int value;

        ROTATION(int value) {
            this.value = value;
        }
    }

    public enum FONTMUL {
        MUL_1(1);

        private final int value;

        FONTMUL(int value) {
            this.value = value;
        }
    }

    public enum FOOT {
        F5(1);

        private final int value;

        FOOT(int value) {
            this.value = value;
        }
    }

    private void addLine(String line) {
        for (byte b : (line + "\r\n").getBytes(Charset.forName("GB2312"))) {
            command.add(b);
        }
    }

    public void addSize(int width, int height) {
        addLine("SIZE " + width + " mm," + height + " mm");
    }

    public void addGap(int gap) {
        addLine("GAP " + gap + " mm,0 mm");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        addLine("DIRECTION " + direction.value + "," + mirror.value);
    }

    public void addReference(int x, int y) {
        addLine("REFERENCE " + x + "," + y);
    }

    public void addTear(EscCommand.ENABLE enable) {
        addLine("SET TEAR " + enable);
    }

    public void addCls() {
        addLine("CLS");
    }

    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xScale, FONTMUL yScale,
                        String text) {
        addLine("TEXT " + x + "," + y + ",\"" + font.value + "\"," + rotation.value + "," + xScale.value + ","
                + yScale.value + ",\"" + text + "\"");
    }

    public void addPrint(int m, int n) {
        addLine("PRINT " + m + "," + n);
    }

    public void addSound(int level, int interval) {
        addLine("SOUND " + level + "," + interval);
    }

    public void addCashdrwer(FOOT foot, int t1, int t2) {
        addLine("CASHDRAWER " + foot.value + "," + t1 + "," + t2);
    }

    public Vector<Byte> getCommand() {
        return command;
    }
}
