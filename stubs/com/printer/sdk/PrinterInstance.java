package com.printer.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;

import com.printer.sdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Stand-in for the vendor printer SDK's PrinterInstance (com.printer.sdk), which no registry
 * serves. It talks ESC/POS to a Bluetooth receipt printer over an RFCOMM socket (the serial port
 * profile). The Handler hears 101 when connected, 102 when a connection fails, 103 when the
 * connection is lost while printing and 104 when there is no device. Print calls return the
 * bytes sent, or -1 when nothing could be sent.
 */
public class PrinterInstance {

    private static final String TAG = "PrinterInstance";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final int CONNECTED = 101;
    private static final int CONNECT_FAILED = 102;
    private static final int CONNECTION_LOST = 103;
    private static final int NO_DEVICE = 104;

    private static final int COMMAND_FEED_LINES = 1;
    private static final int COMMAND_ALIGN = 13;
    private static final byte TYPE_QRCODE = 102;

    /**
     * How long getCurrentStatus waits for each answer.
     */
    private static final long STATUS_TIMEOUT_MS = 1000;

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte DLE = 0x10;
    private static final byte EOT = 0x04;

    private final BluetoothDevice device;
    private final Handler handler;
    private BluetoothSocket socket;
    private OutputStream out;
    private InputStream in;

    private PrinterInstance(BluetoothDevice device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    public static PrinterInstance getPrinterInstance(BluetoothDevice device, Handler handler) {
        return new PrinterInstance(device, handler);
    }

    public boolean openConnection() {
        if (device == null) {
            notify(NO_DEVICE);
            return false;
        }
        try {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            out = socket.getOutputStream();
            in = socket.getInputStream();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "openConnection fail", e);
            closeConnection();
            notify(CONNECT_FAILED);
            return false;
        }
        notify(CONNECTED);
        return true;
    }

    public void closeConnection() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "closeConnection fail", e);
            }
        }
        socket = null;
        out = null;
        in = null;
    }

    /**
     * Asks with the real-time status requests DLE EOT 2 (offline causes) and DLE EOT 4 (paper
     * sensors): 0 ready, -4 cover open, -2 out of paper, -3 paper near its end, -1 not connected
     * or no answer.
     */
    public int getCurrentStatus() {
        int offline = requestStatus(2);
        if (offline < 0) {
            return -1;
        }
        if ((offline & 0x04) != 0) {
            return -4;
        }
        int paper = requestStatus(4);
        if (paper < 0) {
            return -1;
        }
        if ((paper & 0x60) != 0) {
            return -2;
        }
        if ((paper & 0x0C) != 0) {
            return -3;
        }
        return 0;
    }

    private int requestStatus(int n) {
        if (send(new byte[]{DLE, EOT, (byte) n}) < 0) {
            return -1;
        }
        try {
            long deadline = System.currentTimeMillis() + STATUS_TIMEOUT_MS;
            while (in.available() <= 0) {
                if (System.currentTimeMillis() > deadline) {
                    Log.w(TAG, "No status answer");
                    return -1;
                }
                Thread.sleep(10);
            }
            return in.read();
        } catch (IOException | InterruptedException e) {
            Log.w(TAG, "requestStatus fail", e);
            return -1;
        }
    }

    /**
     * ESC @: back to the power-on settings.
     */
    public int initPrinter() {
        return send(new byte[]{ESC, '@'});
    }

    /**
     * Command 13 sets the alignment (0 left, 1 centre, 2 right); command 1 feeds value lines.
     */
    public int setPrinter(int command, int value) {
        switch (command) {
            case COMMAND_ALIGN:
                return send(new byte[]{ESC, 'a', (byte) value});
            case COMMAND_FEED_LINES:
                return send(new byte[]{ESC, 'd', (byte) value});
            default:
                Log.w(TAG, "Unknown printer command " + command);
                return -1;
        }
    }

    /**
     * Character font (0 A, 1 B), width and height magnification (0 to 7, each times one more),
     * bold and underline (0 off).
     */
    public int setFont(int type, int width, int height, int bold, int underline) {
        return send(new byte[]{
                ESC, 'M', (byte) type,
                GS, '!', (byte) (((width & 0x07) << 4) | (height & 0x07)),
                ESC, 'E', (byte) bold,
                ESC, '-', (byte) underline});
    }

    public int printText(String text) {
        return send(text.getBytes(Table.GBK));
    }

    public int printTable(Table table) {
        return printText(table.getTableText());
    }

    /**
     * Prints a QR code (type 102) with the GS ( k commands: model, module size, error
     * correction, store the data, print it. Other types print nothing and give -1.
     */
    public int printBarCode(Barcode barcode) {
        if (barcode.type != TYPE_QRCODE) {
            Log.w(TAG, "Unsupported barcode type " + barcode.type);
            return -1;
        }
        byte[] data = barcode.content.getBytes(Table.GBK);
        int storeLength = data.length + 3;
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        cmd.write(new byte[]{GS, '(', 'k', 4, 0, 49, 65, (byte) (48 + barcode.param1), 0}, 0, 9);
        cmd.write(new byte[]{GS, '(', 'k', 3, 0, 49, 67, (byte) barcode.param3}, 0, 8);
        cmd.write(new byte[]{GS, '(', 'k', 3, 0, 49, 69, (byte) (48 + barcode.param2)}, 0, 8);
        cmd.write(new byte[]{GS, '(', 'k', (byte) (storeLength & 0xFF), (byte) (storeLength >> 8), 49, 80, 48}, 0, 8);
        cmd.write(data, 0, data.length);
        cmd.write(new byte[]{GS, '(', 'k', 3, 0, 49, 81, 48}, 0, 8);
        return send(cmd.toByteArray());
    }

    /**
     * The bitmap as a raster image, left blank dots from the edge; sent uncompressed whatever
     * isCompressed says.
     */
    public int printImage(Bitmap bitmap, PrinterConstants.PAlign align, int left, boolean isCompressed) {
        return sendBytesData(Utils.bitmap2PrinterBytes(bitmap, align, left));
    }

    /**
     * A colour image is first drawn in grey on white (transparent parts print white), then printed
     * as printImage does.
     */
    public int printColorImg2Gray(Bitmap bitmap, PrinterConstants.PAlign align, int left, boolean isCompressed) {
        Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(gray);
        canvas.drawColor(Color.WHITE);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        try {
            return printImage(gray, align, left, isCompressed);
        } finally {
            gray.recycle();
        }
    }

    public int sendBytesData(byte[] data) {
        return send(data);
    }

    /**
     * GS V m n: cut the paper (m 65 or 66 feeds n dots first).
     */
    public int cutPaper(int mode, int feed) {
        return send(new byte[]{GS, 'V', (byte) mode, (byte) feed});
    }

    private synchronized int send(byte[] data) {
        if (out == null) {
            Log.w(TAG, "Printer not connected");
            return -1;
        }
        try {
            out.write(data);
            out.flush();
            return data.length;
        } catch (IOException e) {
            Log.w(TAG, "send fail", e);
            notify(CONNECTION_LOST);
            return -1;
        }
    }

    private void notify(int what) {
        if (handler != null) {
            handler.obtainMessage(what).sendToTarget();
        }
    }
}
