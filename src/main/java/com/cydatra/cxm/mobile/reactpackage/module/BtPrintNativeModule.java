/*
 * Exposes Bluetooth receipt printing to JavaScript under the name btPrinter. Most methods pass
 * straight through to the PrinterUtils singleton, which handles text, tables, lines, QR codes,
 * alignment and paper cuts. Image printing instead decodes a base64 string to a Bitmap, rotates it
 * with DrawnUtil and sends it as a grayscale image through BluetoothUtil's printer. These calls
 * expect BluetoothUtil to be connected already, which the btController module does; only test
 * connects on its own. Settings such as font and alignment stay in effect across calls, so
 * JavaScript must send commands in print order.
 */
package com.cydatra.cxm.mobile.reactpackage.module;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.printer.sdk.PrinterConstants;
import com.printer.sdk.Table;
import com.cydatra.cxm.common.CommonApplication;
import com.cydatra.cxm.common.SessionData;
import com.cydatra.cxm.mobile.reactpackage.BaseModule;
import com.cydatra.cxm.print.BluetoothUtil;
import com.cydatra.cxm.print.PrinterManage;
import com.cydatra.cxm.print.util.PrinterUtils;
import com.cydatra.cxm.util.DigestUtil;
import com.cydatra.cxm.util.DrawnUtil;
import com.cydatra.cxm.util.LogUtil;
import com.cydatra.cxm.util.ThreadUtil;
import com.cydatra.cxm.util.ToastUtil;

import java.util.Arrays;

public class BtPrintNativeModule extends BaseModule {

    private static final String TAG = "BtPrintNativeModule";

    public BtPrintNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Calls PrinterUtils.init; in this module only test uses it, just before printing its sample.
     */
    private void init() {
        PrinterUtils.getInstance().init();
    }

    @ReactMethod
    public void printTable(ReadableArray columns, String splitChar, ReadableArray rows) {
        innerPrintTable(true, columns, splitChar, rows);
    }

    @ReactMethod
    public void printTableNoLine(ReadableArray columns, String splitChar, ReadableArray rows) {
        innerPrintTable(false, columns, splitChar, rows);
    }

    /**
     * columns carries one width per column and rows carries each row as a single string that
     * Table.addRow receives along with splitChar. gotoNextLine is true when called through
     * printTable and false through printTableNoLine.
     */
    private void innerPrintTable(boolean gotoNextLine, ReadableArray columns, String splitChar, ReadableArray rows) {
        // parseArray picks the array type from the first entry, so columns must hold numbers and
        // rows strings. An empty list gives an empty array, and therefore a table with no columns
        // or no rows.
        Integer[] columnArr = parseArray(columns);
        String[] rowArr = parseArray(rows);

        LogUtil.d(TAG, "gotoNextLine: " + gotoNextLine);
        LogUtil.d(TAG, "columns: " + Arrays.toString(columnArr));
        LogUtil.d(TAG, "splitChar: " + splitChar);
        LogUtil.d(TAG, "rowArray: " + Arrays.toString(rowArr));

        // Copied element by element to unbox Integer[] into the int[] that Table needs; for
        // example, Integer[]{16, 24} becomes int[]{16, 24}.
        int[] widths = new int[columnArr.length];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = columnArr[i];
        }
        Table table = new Table("", splitChar, widths);
        for (String row : rowArr) {
            table.addRow(row);
        }
        PrinterUtils.getInstance().printTable(table, gotoNextLine);
    }

    @ReactMethod
    public void printLine(int width) {
        PrinterUtils.getInstance().printLine(width);
    }

    @ReactMethod
    public void gotoNextLine(int lines) {
        PrinterUtils.getInstance().gotoNextLine(lines);
    }

    @ReactMethod
    public void cutePager() {
        PrinterUtils.getInstance().cutPager();
    }

    @ReactMethod
    public void alignPrinter(int alignment, boolean resetFont) {
        PrinterUtils.getInstance().alignPrinter(alignment, resetFont);
    }

    /**
     * Same check as btController.isDeviceOK, but callback may be null, which lets test call it
     * just to log the connection status.
     */
    @Deprecated
    @ReactMethod
    public void isDeviceOK(Callback callback) {
        boolean isOk = BluetoothUtil.getInstance().getPrintStatus() == PrinterManage.DeviceConnectStatus.SUCCESS;
        LogUtil.d(TAG, "isDeviceOK: " + isOk);
        if (callback != null) {
            callback.invoke(isOk);
        }
    }

    @ReactMethod
    public void alignLeft() {
        PrinterUtils.getInstance().alignLeft();
    }

    @ReactMethod
    public void alignCenter() {
        PrinterUtils.getInstance().alignCenter();
    }

    @ReactMethod
    public void alignRight() {
        PrinterUtils.getInstance().alignRight();
    }

    @ReactMethod
    public void printQRCode(boolean isAlignCenter, String qrCode) {
        PrinterUtils.getInstance().printQRCode(isAlignCenter, qrCode);
    }

    @ReactMethod
    public void printTitle(String title) {
        PrinterUtils.getInstance().printTitle(title);
    }

    @ReactMethod
    public void printlnText(String text, boolean resetFont) {
        PrinterUtils.getInstance().printlnText(text, resetFont);
    }

    /**
     * Uses the PrinterUtils overload that takes false as its first argument, whereas printlnText
     * uses the overload without that flag.
     */
    @ReactMethod
    public void printlnTextWithDefaultAlign(String text, boolean resetFont) {
        PrinterUtils.getInstance().printlnText(false, text, resetFont);
    }

    @ReactMethod
    public void printText(String text, boolean resetFont) {
        PrinterUtils.getInstance().printText(text, resetFont);
    }

    @ReactMethod
    public void printlnTextAlignRight(String text, boolean resetFont) {
        PrinterUtils.getInstance().printlnTextAlignRight(text, resetFont);
    }

    @ReactMethod
    public void printTextAlignRight(String text, boolean resetFont) {
        PrinterUtils.getInstance().printTextAlignRight(text, resetFont);
    }

    @ReactMethod
    public void setFont(int size, boolean isWithBold) {
        PrinterUtils.getInstance().setFont(size, isWithBold);
    }

    @ReactMethod
    public void test() {
        try {
            // Any exception from looking up the default printer in SessionData or from starting
            // the connection is only logged by the catch below and never reaches JavaScript.
            String mac = SessionData.getInstance().getDefaultBtPrinter().getMac();
            BluetoothUtil.getInstance().connect2BlueToothdevice(mac, (resultCode, msg) -> {
                LogUtil.d(TAG, "resultCode: " + resultCode + ", msg: " + msg);
                if (resultCode == PrinterManage.DeviceConnectionListener.RESULT_SUCCESS) {
                    ToastUtil.showMsg("连接成功，开始测试打印。");
                    // The sample job runs on ThreadUtil's executor rather than in the connection
                    // listener, pausing 100 ms before the line break and again before the cut.
                    ThreadUtil.getInstance().execute(() -> {
                        isDeviceOK(null);
                        init();
                        alignLeft();
                        setFont(1, true);
                        printText("已付款", false);
                        SystemClock.sleep(100L);
                        printlnText("\n", false);
                        printTextAlignRight("六六 0023 一二三", false);
                        gotoNextLine(5);
                        SystemClock.sleep(100L);
                        cutePager();
                    });
                }
            });
        } catch (Exception e) {
            LogUtil.e(TAG, "test fail.", e);
        }
    }

    @ReactMethod
    public void printImgByBase64(String base64Str, int rotation, boolean waitFinish, boolean cutePage) {
        // Null or empty input is only logged; JavaScript gets no error or result back.
        if (TextUtils.isEmpty(base64Str)) {
            LogUtil.d(TAG, "未获取到打印信息!");
            return;
        }

        LogUtil.d(TAG, "printImgByBase64"
                + " base64Str: " + base64Str.length()
                + ", rotate: " + rotation
                + ", sync: " + waitFinish
                + ", cutePage: " + cutePage
                + ", UI-Thread: " + (Looper.getMainLooper() == Looper.myLooper()));
        // Input with a comma, such as "data:image/png;base64,<data>", is decoded from just after
        // the first comma; input without one is decoded whole.
        int index = base64Str.indexOf(',');
        if (-1 == index) {
            printImgByByteArray(DigestUtil.base64decode(base64Str), rotation, waitFinish, cutePage);
        } else {
            // skip the data URI prefix before the comma
            printImgByByteArray(DigestUtil.base64decode(base64Str.substring(index + 1)), rotation, waitFinish, cutePage);
        }
    }

    /**
     * Prints the bitmap in grayscale with no alignment, then cuts if asked. The finally block
     * recycles the bitmap whether or not printing succeeds, so callers must not use it afterwards.
     * Errors are logged, not rethrown.
     */
    private void printImage(Bitmap bitmap, boolean cutePage) {
        try {
            BluetoothUtil.getInstance().getPrinter().printColorImg2Gray(bitmap, PrinterConstants.PAlign.NONE, 0, false);

            if (cutePage) {
                cutePager();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "printTest fail.", e);
        } finally {
            if (null != bitmap) {
                bitmap.recycle();
            }
        }
    }

    private void printImgByByteArray(byte[] imgByteArray, int rotation, boolean waitFinish, boolean cutePage) {
        // Non-empty bytes may still not form a decodable image, in which case BitmapFactory
        // returns null; any exception that follows is caught and logged by the try blocks below.
        if (null == imgByteArray || imgByteArray.length == 0) {
            LogUtil.d(TAG, "未获取到打印编码信息!");
            return;
        }
        // The detailed parameter log is written only for debug-signed builds.
        if (CommonApplication.getInstance().isDebugSignature()) {
            LogUtil.d(TAG, "printImgByByteArray"
                    + " data: " + imgByteArray.length
                    + ", rotate: " + rotation
                    + ", sync: " + waitFinish
                    + ", cutePage: " + cutePage
                    + ", UI-Thread: " + (Looper.getMainLooper() == Looper.myLooper()));
        }

        // waitFinish chooses the thread: true decodes and prints on the calling thread (JS's module
        // thread) and returns when the print is sent, false hands both to ThreadUtil's background
        // executor.
        if (waitFinish) {
            LogUtil.w(TAG, "UI-Thread: " + (Looper.getMainLooper() == Looper.myLooper()));
            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(imgByteArray, 0, imgByteArray.length);
                bitmap = DrawnUtil.rotate(bitmap, rotation);
                printImage(bitmap, cutePage);
            } catch (Exception e) {
                LogUtil.e(TAG, "printImgByByteArray fail.", e);
            }
        } else {
            // The JS call returns before decoding starts, so in this branch JavaScript gets no
            // sign of whether printing succeeded.
            ThreadUtil.getInstance().execute(() -> {
                try {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imgByteArray, 0, imgByteArray.length);
                    bitmap = DrawnUtil.rotate(bitmap, rotation);
                    printImage(bitmap, cutePage);
                } catch (Exception e) {
                    LogUtil.e(TAG, "printImgByByteArray fail.", e);
                }
            });
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.btPrinter.
        return "btPrinter";
    }
}
