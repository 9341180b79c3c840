package com.zenrato.printer;

/**
 * Stand-in for the label printer's command set (not the vendor's code): the ESC/POS commands
 * Printer sends around a page mode label.
 */
public class ZenratoCmd {
    /** ESC @: reset the printer. */
    public static byte[] initPrinter() {
        return new byte[]{0x1b, 0x40};
    }

    /** ESC L: page mode. */
    public static byte[] setPageMode() {
        return new byte[]{0x1b, 0x4c};
    }

    /** ESC S: back to standard mode. */
    public static byte[] PM_setStdMode() {
        return new byte[]{0x1b, 0x53};
    }

    /** GS FF: feed to the next black mark. */
    public static byte[] feedToMark() {
        return new byte[]{0x1d, 0x0c};
    }
}
