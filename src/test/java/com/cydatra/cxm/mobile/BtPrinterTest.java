/*
 * Robolectric tests of the exact bytes the btPrinter module sends to a simulated printer. Each
 * test builds a bonded TestPrinter and a JsSide, and all but the self-test connect through
 * btController first. printer.sent() returns, as spaced hex, only the bytes sent since its
 * previous call, so each assertion covers just the calls made since the last one. Status tests
 * queue the printer's replies with answer before asking.
 */
package com.cydatra.cxm.mobile;

import static com.cydatra.cxm.mobile.JsSide.await;
import static com.cydatra.cxm.mobile.JsSide.collect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.cydatra.cxm.bean.print.PrinterInfo;
import com.cydatra.cxm.common.SessionData;
import com.cydatra.cxm.mobile.reactpackage.module.BtPrintNativeModule;
import com.cydatra.cxm.mobile.reactpackage.module.PrinterControllerNativeModule;
import com.cydatra.cxm.print.BluetoothUtil;
import com.cydatra.cxm.print.TestPrinter;
import com.facebook.react.bridge.JavaOnlyArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * btPrinter: what each call sends to a connected printer.
 */
@RunWith(RobolectricTestRunner.class)
public class BtPrinterTest {

    private TestPrinter printer;
    private JsSide js;
    private BtPrintNativeModule btPrinter;

    @Before
    public void setUp() throws Exception {
        // Already bonded, so connecting needs no pairing.
        printer = new TestPrinter("PRT-58", true);
        js = new JsSide(RuntimeEnvironment.getApplication());
        btPrinter = js.module("btPrinter");
    }

    /**
     * As the app does first: btController connects the printer.
     */
    private void connect() {
        List<Object> connected = new ArrayList<>();
        PrinterControllerNativeModule controller = js.module("btController");
        // Both callbacks share one list, so whichever fires first is what the next assert sees,
        // and it must be the success message.
        controller.connect2BlueToothdevice(TestPrinter.MAC, collect(connected), collect(connected));
        assertTrue(await(() -> !connected.isEmpty()));
        assertEquals("已连接", connected.get(0));
    }

    @Test
    public void textAlignAndFont() throws Exception {
        connect();
        btPrinter.printTitle("T");
        // A title is the bytes alignCenter sends, a font block, the text byte 54 and a line break,
        // then 1b 64 01, which also ends the lines below.
        assertEquals("1b 61 01 1b 4d 00 1d 21 11 1b 45 00 1b 2d 00 54 0a 1b 64 01", printer.sent());
        btPrinter.printlnText("A", false);
        // With false, printlnText sends alignment 00 and no font block.
        assertEquals("1b 61 00 41 1b 64 01", printer.sent());
        btPrinter.printlnTextWithDefaultAlign("B", true);
        // The default-align variant sends a font block but no alignment bytes.
        assertEquals("1b 4d 00 1d 21 00 1b 45 00 1b 2d 00 42 1b 64 01", printer.sent());
        btPrinter.printTextAlignRight("中", false);
        // Right alignment is 1b 61 02; 中 goes out as two bytes, and no feed follows.
        assertEquals("1b 61 02 d6 d0", printer.sent());
        btPrinter.setFont(1, true);
        btPrinter.alignCenter();
        // The two calls together: setFont(1, true) differs from the title's font block only in 1b
        // 45 01, then alignCenter resets to the plain block before 1b 61 01.
        assertEquals("1b 4d 00 1d 21 11 1b 45 01 1b 2d 00 1b 4d 00 1d 21 00 1b 45 00 1b 2d 00 1b 61 01", printer.sent());
    }

    /**
     * Cells are split on the split character, then padded or cut to the column widths; a Chinese
     * character takes two columns and is never cut in half.
     */
    @Test
    public void tablesPadAndCutCells() throws Exception {
        connect();
        btPrinter.printTable(JavaOnlyArray.of(4, 3), "|", JavaOnlyArray.of("ab|c", "中文字|xyzw"));
        // With widths 4 and 3, ab and c each get two spaces of padding; 中文 fill four columns so 字
        // is cut, and xyzw is cut to xyz. Rows end with 0a, and the table ends with a feed.
        assertEquals("61 62 20 20 63 20 20 0a d6 d0 ce c4 78 79 7a 0a 1b 64 01", printer.sent());
        btPrinter.printTableNoLine(JavaOnlyArray.of(2), ",", JavaOnlyArray.of("a,b"));
        // The NoLine variant pads a to width 2 but sends no closing feed; b has no column and is
        // dropped.
        assertEquals("61 20 0a", printer.sent());
        btPrinter.printTable(JavaOnlyArray.of(), "|", JavaOnlyArray.of());
        // An empty table still sends the closing feed.
        assertEquals("1b 64 01", printer.sent());
    }

    @Test
    public void qrCodeAndEmptyText() throws Exception {
        connect();
        btPrinter.printQRCode(true, "hi");
        // Centered first; each block's two-byte length counts the bytes after it, e.g. 05 00 for
        // 31 50 30 plus the two data bytes 68 69.
        assertEquals("1b 61 01 1d 28 6b 04 00 31 41 32 00 1d 28 6b 03 00 31 43 06 1d 28 6b 03 00 31 45 33"
                + " 1d 28 6b 05 00 31 50 30 68 69 1d 28 6b 03 00 31 51 30", printer.sent());
        btPrinter.printQRCode(false, "");
        // Empty data sends nothing, not even the alignment.
        assertEquals("", printer.sent());
    }

    @Test
    public void ruleFeedAndCut() throws Exception {
        connect();
        btPrinter.printLine(1);
        String rule = printer.sent();
        // Only the start is checked: left alignment, then a raster header of 0x48 = 72 bytes, or
        // 576 dots, per row and 4 rows, then ff bytes.
        assertTrue(rule, rule.startsWith("1b 61 00 1d 76 30 00 48 00 04 00 ff ff"));
        btPrinter.gotoNextLine(3);
        btPrinter.cutePager();
        // gotoNextLine(3) uses the same feed as 1b 64 01 with a count of 3, and the cut follows.
        assertEquals("1b 64 03 1d 56 41 0a", printer.sent());
    }

    /**
     * A black 8x2 image: as a data URI waited for on JS's module thread with a cut, raw and turned
     * a quarter in the background; empty or broken input sends nothing.
     */
    @Test
    public void imagesFromBase64() throws Exception {
        connect();
        // Each 8-dot row of this black image packs into one ff byte, and there are two rows.
        Bitmap bitmap = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        // Called off the test thread and joined; with the wait flag the bytes are already sent
        // when join returns, so no polling is needed.
        Thread moduleThread = new Thread(() -> btPrinter.printImgByBase64("data:image/png;base64," + base64, 0, true, true));
        moduleThread.start();
        moduleThread.join();
        // The data URI prefix is stripped: width 1 byte, height 2 rows, then ff ff, then the same
        // cut that cutePager sends.
        assertEquals("1d 76 30 00 01 00 02 00 ff ff 1d 56 41 0a", printer.sent());

        // Raw base64 turned 90 degrees, sent in the background with no wait and no cut.
        btPrinter.printImgByBase64(base64, 90, false, false);
        StringBuilder sent = new StringBuilder();
        // Each byte adds three characters, so 47 or more means all 16 bytes, 48 characters, have
        // arrived.
        assertTrue(await(() -> sent.append(sent()).length() >= 47));
        // Turned a quarter, the image is 2 dots wide and 8 high: one byte per row, eight rows,
        // each c0 with its top two bits set.
        assertEquals("1d 76 30 00 01 00 08 00" + String.join("", Collections.nCopies(8, " c0")), sent.toString().trim());

        btPrinter.printImgByBase64("", 0, true, true);
        // A bad payload after a valid prefix also sends nothing.
        btPrinter.printImgByBase64("data:image/png;base64,%%%", 0, true, true);
        assertEquals("", printer.sent());
    }

    /**
     * DLE EOT 2 asks for the cover, DLE EOT 4 for the paper; each answer maps to one code.
     */
    @Test
    public void statusCodes() throws Exception {
        connect();
        List<Object> ok = new ArrayList<>();
        // Two replies are queued, one for each query.
        printer.answer(0x12, 0x12);
        btPrinter.isDeviceOK(collect(ok));
        // One isDeviceOK call sends both queries.
        assertEquals("10 04 02 10 04 04", printer.sent());
        // With the single reply 16, isDeviceOK gives false.
        printer.answer(0x16);
        btPrinter.isDeviceOK(collect(ok));
        assertEquals(Boolean.TRUE, ok.get(0));
        assertEquals(Boolean.FALSE, ok.get(1));

        BluetoothUtil bt = BluetoothUtil.getInstance();
        printer.answer(0x12, 0x60);
        // getPrintStatus reads the same two replies: 12 then 60 gives -2.
        assertEquals(-2, bt.getPrintStatus());
        printer.answer(0x12, 0x0c);
        assertEquals(-3, bt.getPrintStatus());
        // A third call with no new answer queued gives -1.
        assertEquals(-1, bt.getPrintStatus());
    }

    @Test
    public void selfTestPrintsOnDefaultPrinter() throws Exception {
        // No default printer is saved yet, so nothing is sent.
        btPrinter.test();
        assertEquals("", printer.sent());

        PrinterInfo saved = new PrinterInfo();
        saved.setMac(TestPrinter.MAC);
        saved.setDefault(true);
        SessionData.getInstance().setBtPrinters(Collections.singletonList(saved));
        // test connects to the default saved printer by itself; connect() was never called here.
        btPrinter.test();
        StringBuilder sent = new StringBuilder();
        // Polls until the cut arrives, since it ends the test page.
        assertTrue(await(() -> sent.append(sent()).toString().endsWith("1d 56 41 0a")));
        assertEquals("连接成功，开始测试打印。", ShadowToast.getTextOfLatestToast());
        assertTrue(sent.toString().contains("d2 d1 b8 b6 bf ee"));
    }

    /**
     * Non-empty output gets a leading space so chunks joined in a StringBuilder keep even spacing,
     * and empty output stays empty so polling adds no length; the checked exception is wrapped so
     * this can run inside a lambda.
     */
    private String sent() {
        try {
            String s = printer.sent();
            return s.isEmpty() ? "" : " " + s;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
