/*
 * Wraps a printer SDK so callers can print text, titles, tables, QR codes, images and lines on the
 * PrinterInstance held by BluetoothUtil. Each method fetches that printer again on every call.
 * Text methods first set alignment through alignPrinter, which can reset the font. The println
 * variants then feed one line through gotoNextLine. Most methods return whether the SDK call
 * returned a positive value. guessPin is plain string work with no printer involved.
 */
package com.cydatra.cxm.print.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.printer.sdk.Barcode;
import com.printer.sdk.CanvasPrint;
import com.printer.sdk.PrinterConstants;
import com.printer.sdk.PrinterInstance;
import com.printer.sdk.Table;
import com.printer.sdk.utils.Utils;
import com.cydatra.cxm.print.BluetoothUtil;
import com.cydatra.cxm.util.IOUtils;
import com.cydatra.cxm.util.LogUtil;

public class PrinterUtils {

    private final static String TAG = PrinterUtils.class.getSimpleName();

    /**
     * Created on the first getInstance call and reused after that.
     */
    public static PrinterUtils printerUtils;

    public static PrinterUtils getInstance() {
        if (printerUtils == null) {
            printerUtils = new PrinterUtils();
        }
        return printerUtils;
    }

    /**
     * 使用默认字体打印表格
     *
     * @param table       表格其信息
     * @param isWithBreak 是否要换行
     * @return true 发送成功
     */
    public boolean printTable(Table table, boolean isWithBreak) {
        PrinterInstance printerInstance = BluetoothUtil.getInstance().getPrinter();

        // Returns true whatever the SDK does with the table, so callers cannot detect a failed
        // send from this result.
        printerInstance.printTable(table);
        if (isWithBreak) {
            gotoNextLine();
        }
        return true;
    }

    /**
     * 使用默认字体打印标题
     *
     * @param text 要打印的文字
     * @return true 发送成功
     */
    public boolean printTitle(String text) {
        PrinterInstance printerInstance = BluetoothUtil.getInstance().getPrinter();
        // Centers the title (alignment 1, as alignPrinter uses) and applies size 1 without bold,
        // matching the parameter order of setFont(int, boolean). It does not reset the font
        // afterwards, so later calls that pass resetFont false keep this style.
        printerInstance.setPrinter(13, 1);
        printerInstance.setFont(0, 1, 1, 0, 0);
        int ret = printerInstance.printText(text + "\n");
        // The title text already ends with "\n", so this feed leaves an extra blank line.
        gotoNextLine();
        return ret > 0;
    }

    /**
     * 默认打印后换行
     *
     * @param text 要打印的文字
     */
    public boolean printlnText(String text, boolean resetFont) {
        return printlnText(true, text, resetFont);
    }

    public boolean printlnText(boolean left, String text, boolean resetFont) {
        PrinterInstance printerInstance = BluetoothUtil.getInstance().getPrinter();
        if (left) alignLeft(resetFont);
        else {
            if (resetFont) printerInstance.setFont(0, 0, 0, 0, 0);
        }
        int ret = printerInstance.printText(text);
        gotoNextLine();
        return ret > 0;
    }

    public boolean printText(String text, boolean resetFont) {
        alignLeft(resetFont);
        PrinterInstance printerInstance = BluetoothUtil.getInstance().getPrinter();
        int ret = printerInstance.printText(text);
        return ret > 0;
    }

    public boolean printlnTextAlignRight(String text, boolean resetFont) {
        alignRight(resetFont);
        PrinterInstance printerInstance = BluetoothUtil.getInstance().getPrinter();
        int ret = printerInstance.printText(text);
        gotoNextLine();
        return ret > 0;
    }

    public boolean printTextAlignRight(String text, boolean resetFont) {
        alignRight(resetFont);
        PrinterInstance printerInstance = BluetoothUtil.getInstance().getPrinter();
        int ret = printerInstance.printText(text);
        return ret > 0;
    }

    public void setFont(int fontSize, boolean isWithBold) {
        PrinterInstance printerInstance = BluetoothUtil.getInstance().getPrinter();
        printerInstance.setFont(0, fontSize, fontSize, isWithBold ? 1 : 0, 0);
    }

    public boolean printlnText(String text) {
        alignLeft();
        PrinterInstance printerInstance = BluetoothUtil.getInstance().getPrinter();
        int ret = printerInstance.printText(text);
        gotoNextLine();
        return ret > 0;
    }

    public boolean printText(String text) {
        alignLeft();
        PrinterInstance printerInstance = BluetoothUtil.getInstance().getPrinter();
        int ret = printerInstance.printText(text);
        return ret > 0;
    }

    public boolean printlnTextAlignRight(String text) {
        alignRight();
        PrinterInstance printerInstance = BluetoothUtil.getInstance().getPrinter();
        int ret = printerInstance.printText(text);
        gotoNextLine();
        return ret > 0;
    }

    public boolean printTextAlignRight(String text) {
        alignRight();
        PrinterInstance printerInstance = BluetoothUtil.getInstance().getPrinter();
        int ret = printerInstance.printText(text);
        return ret > 0;
    }


    /**
     * 打印线
     *
     * @param startX 起点X
     * @param startY 起点Y
     * @param stopX  终点X
     * @param stopY  终点Y
     * @return 是否发送成功
     */
    private boolean printLine(int startX, int startY, int stopX, int stopY) {
        PrinterInstance myPrinter = BluetoothUtil.getInstance().getPrinter();
        // The line is drawn on an SDK canvas set to the T9 type, turned into printer bytes from
        // the canvas bitmap, and sent raw.
        CanvasPrint cp = new CanvasPrint();
        cp.init(PrinterConstants.PrinterType.T9);
        cp.drawLine(startX, startY, stopX, stopY);
        int ret = myPrinter.sendBytesData(Utils.bitmap2PrinterBytes(cp.getCanvasImage(), PrinterConstants.PAlign.START, 0));
        return ret > 0;
    }

    public void init() {
        BluetoothUtil.getInstance().getPrinter().initPrinter();
    }

    public boolean printQRCode(boolean isAlignCenter, String text) {
        PrinterInstance myPrinter = BluetoothUtil.getInstance().getPrinter();
        // Empty or null text prints nothing and returns false without changing the alignment.
        if (TextUtils.isEmpty(text)) {
            LogUtil.w(TAG, "printQRCode fail,return, text: " + text);
            return false;
        }
        // center or left alignment
        myPrinter.setPrinter(13, isAlignCenter ? 1 : 0);
        // print QR code
        Barcode barcode = new Barcode((byte) 102, 2, 3, 6, text);
        int ret = myPrinter.printBarCode(barcode);
        return ret > 0;
    }

    public boolean printTextWithStamp(String text) {
        PrinterInstance myPrinter = BluetoothUtil.getInstance().getPrinter();
        Bitmap bitmap = IOUtils.drawnTextWithStamp(text, 0);
        // The text is drawn into a bitmap by IOUtils and printed as an image. The result is always
        // true.
        myPrinter.printImage(bitmap, PrinterConstants.PAlign.START, 0, false);
        return true;
    }

    public void printImage(Bitmap image) {
        PrinterInstance mPrinter = BluetoothUtil.getInstance().getPrinter();
        mPrinter.printImage(image, PrinterConstants.PAlign.START, 0, false);
    }


    public boolean printLine() {
        // Draws a line from (0,0) to (576,2) on the canvas, then feeds one line.
        boolean isSuccess = printLine(0, 0, 576, 2);
        gotoNextLine();
        return isSuccess;
    }

    /**
     * Draws lineCount lines with no feed between them. It returns true if at least one send
     * succeeded, so a lineCount of 0 or less returns false.
     */
    public boolean printLine(int lineCount) {
        int successCount = 0;
        for (int i = 0; i < lineCount; i++) {
            if (printLine(0, 0, 576, 2)) successCount++;
        }
        return successCount > 0;
    }

    public void cutPager() {
        PrinterInstance myPrinter = BluetoothUtil.getInstance().getPrinter();
        // cut paper
        myPrinter.cutPaper(65, 10);
    }

    private void alignLeft(boolean resetFont) {
        alignPrinter(0, resetFont);
    }

    private void alignCenter(boolean resetFont) {
        alignPrinter(1, resetFont);
    }

    private void alignRight(boolean resetFont) {
        alignPrinter(2, resetFont);
    }

    public void alignLeft() {
        alignPrinter(0, true);
    }

    public void alignCenter() {
        alignPrinter(1, true);
    }

    public void alignRight() {
        alignPrinter(2, true);
    }

    /**
     * alignment is 0 left, 1 center, 2 right, as the wrappers above pass. resetFont true first
     * resets the font with setFont(0, 0, 0, 0, 0); false keeps the last font. The no-argument
     * align methods always reset it.
     */
    public void alignPrinter(int alignment, boolean resetFont) {
        PrinterInstance printerInstance = BluetoothUtil.getInstance().getPrinter();
        if (resetFont) printerInstance.setFont(0, 0, 0, 0, 0);
        printerInstance.setPrinter(13, alignment);
    }


    //控制打印机走纸到下一行
    private void gotoNextLine() {
        PrinterInstance printerInstance = BluetoothUtil.getInstance().getPrinter();
        // Feeds one line, the same as gotoNextLine(1).
        printerInstance.setPrinter(1, 1);
    }

    public void gotoNextLine(int line) {
        PrinterInstance printerInstance = BluetoothUtil.getInstance().getPrinter();
        printerInstance.setPrinter(1, line);
    }

    /**
     * 取设备名称中的数字作为PIN, 不足四位时前面补0
     *
     * @param name 设备名称
     * @return PIN, 名称为空时返回空串
     */
    public String guessPin(String name) {
        // Example: "BT-12" keeps the digits "12", giving residual 2 and the result "0012". "ABC"
        // gives "0000". "P123456" gives a negative residual, so the six digits are returned as
        // they are.
        if (TextUtils.isEmpty(name)) return "";
        char[] chars = name.toUpperCase().toCharArray();
        StringBuffer sb = new StringBuffer();

        for (char item : chars) {
            if (item >= '0' && item <= '9') sb.append(item);
        }

        int residual = 4 - sb.length();
        for (int i = 0; i < residual; i++) sb.insert(0, '0');

        return sb.toString();
    }

}
