/*
 * Accumulates TSPL label commands as GB2312 bytes in one vector. Each add method formats one
 * command line and appends it ending in CR LF, so getCommand returns the lines in the order the
 * methods were called. The nested classes hold constant argument values for callers.
 */
package io.dcloud.uniplugin;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Builds TSPL commands for label printers: one line a command, ending in CR LF, encoded as GB2312.
 */
public class LabelCommand {
    /**
     * getCommand hands this vector out live, and nothing in this class clears it, so one instance
     * builds one job.
     */
    private final Vector<Byte> command = new Vector<Byte>();

    public static final class DIRECTION {
        public static final int BACKWARD = 1;
    }

    public static final class MIRROR {
        public static final int NORMAL = 0;
    }

    public static final class FONTTYPE {
        public static final String SIMPLIFIED_CHINESE = "TSS24.BF2";
    }

    public static final class ROTATION {
        public static final int ROTATION_0 = 0;
    }

    public static final class FONTMUL {
        public static final int MUL_1 = 1;
    }

    public static final class FOOT {
        public static final int F5 = 1;
    }

    private void addLine(String line) {
        // CR LF is added before encoding so that each command ends its own line. Characters that
        // GB2312 cannot map are replaced by the encoder's default replacement bytes.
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

    public void addDirection(int direction, int mirror) {
        addLine("DIRECTION " + direction + "," + mirror);
    }

    public void addReference(int x, int y) {
        addLine("REFERENCE " + x + "," + y);
    }

    public void addTear(int enable) {
        // Only EscCommand.ENABLE.ON (1) writes ON; any other value, 0 included, writes OFF.
        addLine("SET TEAR " + (enable == EscCommand.ENABLE.ON ? "ON" : "OFF"));
    }

    public void addCls() {
        addLine("CLS");
    }

    public void addText(int x, int y, String font, int rotation, int xScale, int yScale, String text) {
        // Font and text are put in double quotes. For example, (20, 10, "TSS24.BF2", 0, 1, 1,
        // "abc") gives TEXT 20,10,"TSS24.BF2",0,1,1,"abc".
        addLine("TEXT " + x + "," + y + ",\"" + font + "\"," + rotation + "," + xScale + "," + yScale + ",\"" + text + "\"");
    }

    public void addPrint(int m, int n) {
        addLine("PRINT " + m + "," + n);
    }

    public void addSound(int level, int interval) {
        addLine("SOUND " + level + "," + interval);
    }

    public void addCashdrwer(int foot, int t1, int t2) {
        addLine("CASHDRAWER " + foot + "," + t1 + "," + t2);
    }

    public Vector<Byte> getCommand() {
        return command;
    }
}
