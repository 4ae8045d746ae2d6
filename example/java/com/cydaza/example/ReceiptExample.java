/*
 * Prints a short receipt through a JptcPrinter on the simulated board, then shows as hex what
 * reached the printer's end of the serial line. Pin and state files are made first. The printer is
 * then enabled, opened, initialised, formatted, fed, closed and disabled, in that order. Only
 * after a short wait are the received bytes read back from the TtyPair.
 */
package com.cydaza.example;

import com.cydaza.OdmUtil;
import com.cydaza.board.Board;
import com.cydaza.jptc.JptcPrinter;
import com.cydaza.jptc.JptcUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Prints a short receipt on the JPTC printer as an app would, through the stand-in board, and
 * shows the bytes that the printer received. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {

    @Test
    public void printReceipt() throws Exception {
        // the board: the printer's control pins, its state files, and its side of the serial line
        Board.pins("/dev/jptcctl");
        Board.printerStates();
        // linkAs makes the pair reachable under /dev/ttyMSM1; the printer below is built with no
        // path of its own, unlike the tests that pass the pair's path.
        try (Board.TtyPair printerSide = new Board.TtyPair().linkAs("/dev/ttyMSM1")) {

            // the app's part
            JptcPrinter printer = new JptcPrinter(new JptcPrinter.OnStateChangeListener() {
                public void onBusyChange(boolean busy) {
                    System.out.println("printer busy: " + busy);
                }

                public void onPrintingChange(boolean printing) {
                    System.out.println("printing: " + printing);
                }

                public void onNoPaperChange(boolean noPaper) {
                    System.out.println("no paper: " + noPaper);
                }
            });
            printer.deviceEnable();
            printer.deviceOpen();
            printer.doInitPrinter();
            printer.setAlign(JptcUtil.ALIGN_CENTER);
            printer.setBold(true);
            printer.doPrintText("RECEIPT 收据\n");
            printer.setBold(false);
            printer.setAlign(JptcUtil.ALIGN_LEFT);
            printer.doPrintText("Tea 茶 x2   12.00\n");
            printer.doPrintText("Total 合计  12.00\n");
            printer.doPaperGoLines(3);
            printer.deviceClose();
            printer.deviceDisable();

            // Gives the written bytes time to cross to the pair before they are read.
            Thread.sleep(100);
            byte[] received = printerSide.received();
            System.out.println("The printer received " + received.length + " bytes:");
            // Sixteen bytes a line, the last line taking what is left, so 40 bytes print as 16, 16
            // and 8.
            for (int i = 0; i < received.length; i += 16) {
                System.out.println(OdmUtil.bytesToHexString(received, i, Math.min(16, received.length - i)));
            }
        }
    }
}
