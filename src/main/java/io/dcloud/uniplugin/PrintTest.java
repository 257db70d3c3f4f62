/*
 * Builds two fixed sample print jobs as byte arrays. tag assembles a label command sequence: size,
 * gap, direction, origin, tear mode, clear, one line of Chinese text, print, beep and cash drawer.
 * piao assembles a receipt command that prints one centered line. Each converts its command
 * builder's output with GpUtils.ByteTo_byte. USBPrint.testPrint sends tag's bytes.
 */
package io.dcloud.uniplugin;

public class PrintTest {
    public static byte[] tag() {
        // Steps are sent in the order added, so the clear comes before the text and print.
        LabelCommand tsc = new LabelCommand();
        tsc.addSize(40, 30); // 设置标签尺寸，按照实际尺寸设置
        tsc.addGap(2); // 设置标签间隙，按照实际尺寸设置，如果为无间隙纸则设置为0
        tsc.addDirection(LabelCommand.DIRECTION.BACKWARD, LabelCommand.MIRROR.NORMAL);// 设置打印方向
        tsc.addReference(0, 0);// 设置原点坐标
        tsc.addTear(EscCommand.ENABLE.ON);// 撕纸模式开启
        tsc.addCls();// 清除打印缓冲区
        // 绘制简体中文
        tsc.addText(20, 10, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0,
                LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
                "4厘米等于多");
        tsc.addPrint(1, 1); // 打印标签
        tsc.addSound(2, 100); // 打印标签后 蜂鸣器响
        tsc.addCashdrwer(LabelCommand.FOOT.F5, 255, 255);
        // USBPrint.testPrint turns this array into the comma-separated string that triggerPrint
        // parses back.
        return GpUtils.ByteTo_byte(tsc.getCommand());
    }

    public static byte[] piao() {
        // A receipt job: centered font B text, then a print and line feed.
        EscCommand esc = new EscCommand();
        esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);// 设置打印居中
        esc.addSelectPrintModes(EscCommand.FONT.FONTB, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF,
                EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);// 设置打印模式
        esc.addText("Sample佳博\n"); // 打印文字
        esc.addPrintAndLineFeed();

        return GpUtils.ByteTo_byte(esc.getCommand());
    }
}
