/*
 * Checks the printer helper against a TestPrinter. Text and images must reach the Bluetooth socket
 * as the expected byte sequences, and PINs are guessed from device names.
 */
package com.cydatra.cxm.print.util;

import static com.cydatra.cxm.mobile.JsSide.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cydatra.cxm.print.BluetoothUtil;
import com.cydatra.cxm.print.TestPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterUtilsTest {

    @Test
    public void stampTextAndImagePrintAsRasters() throws Exception {
        TestPrinter printer = new TestPrinter("PRT-58", true);
        List<Integer> codes = new ArrayList<>();
        // The connection completes on another thread, so the test waits until the callback has
        // reported code 0 before it prints.
        BluetoothUtil.getInstance().connect2BlueToothdevice(TestPrinter.MAC, (code, msg) -> codes.add(code));
        assertTrue(await(() -> codes.contains(0)));

        assertTrue(PrinterUtils.getInstance().printTextWithStamp("已取件"));
        String stamp = printer.sent();
        assertTrue(stamp, stamp.startsWith("1b 61 00 1d 76 30 00 48 00 "));
        // Each byte takes three characters, so index 32 skips the checked prefix and two more
        // bytes; the rest must hold a nonzero byte.
        assertTrue("text drawn black", stamp.substring(32).matches(".*[1-9a-f].*"));

        Bitmap dot = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        dot.eraseColor(Color.BLACK);
        PrinterUtils.getInstance().printImage(dot);
        // An 8-by-1 all-black bitmap gives exactly this sequence, ending in ff; sent() already
        // drained the stamp, so only the image's bytes are read here.
        assertEquals("1b 61 00 1d 76 30 00 01 00 01 00 ff", printer.sent());
    }

    /**
     * The digits of the name, zero-padded to four and never cut; no name, no PIN.
     */
    @Test
    public void guessPin() {
        PrinterUtils utils = PrinterUtils.getInstance();
        // PRT-58 has the digits 58, padded to 0058; abc has none and gives 0000, while P123456
        // keeps all six digits.
        assertEquals("0058", utils.guessPin("PRT-58"));
        assertEquals("0000", utils.guessPin("abc"));
        assertEquals("123456", utils.guessPin("P123456"));
        assertEquals("", utils.guessPin(null));
    }
}
