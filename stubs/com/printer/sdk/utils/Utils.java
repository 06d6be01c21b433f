package com.printer.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.printer.sdk.PrinterConstants;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the vendor printer SDK's image helper (com.printer.sdk.utils), which no registry
 * serves: a bitmap becomes an ESC/POS raster bit image (GS v 0).
 */
public class Utils {

    /**
     * The alignment command (none for NONE), then the image with left blank dots before each row.
     * A pixel prints black when it is opaque and darker than middle grey.
     */
    public static byte[] bitmap2PrinterBytes(Bitmap bitmap, PrinterConstants.PAlign align, int left) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (align != PrinterConstants.PAlign.NONE) {
            out.write(0x1B);
            out.write('a');
            out.write(align.ordinal());
        }
        int width = bitmap.getWidth() + left;
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        out.write(0x1D);
        out.write('v');
        out.write('0');
        out.write(0);
        out.write(rowBytes & 0xFF);
        out.write((rowBytes >> 8) & 0xFF);
        out.write(height & 0xFF);
        out.write((height >> 8) & 0xFF);
        int[] pixels = new int[bitmap.getWidth()];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
            byte[] row = new byte[rowBytes];
            for (int x = 0; x < pixels.length; x++) {
                int p = pixels[x];
                int gray = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                if (Color.alpha(p) >= 128 && gray < 128) {
                    int dot = x + left;
                    row[dot / 8] |= (byte) (0x80 >> (dot % 8));
                }
            }
            out.write(row, 0, rowBytes);
        }
        return out.toByteArray();
    }
}
