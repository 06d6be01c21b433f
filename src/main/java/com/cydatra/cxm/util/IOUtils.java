package com.cydatra.cxm.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class IOUtils {

    private static final String TAG = "IOUtils";

    /**
     * Width of the receipt paper in dots.
     */
    private static final int PAPER_WIDTH = 576;

    private static final int TEXT_SIZE = 28;

    /**
     * The whole file, or null when it cannot be read.
     */
    public static byte[] readAllBytes(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            LogUtil.w(TAG, "readAllBytes fail: " + path, e);
            return null;
        }
    }

    /**
     * The text drawn black on white across the paper width, wrapped to lines, then turned by
     * degrees (0 keeps it level).
     */
    public static Bitmap drawnTextWithStamp(String text, int degrees) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TEXT_SIZE);
        StaticLayout layout = new StaticLayout(text, paint, PAPER_WIDTH, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);

        Bitmap bitmap = Bitmap.createBitmap(PAPER_WIDTH, Math.max(1, layout.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        layout.draw(canvas);
        return DrawnUtil.rotate(bitmap, degrees);
    }
}
