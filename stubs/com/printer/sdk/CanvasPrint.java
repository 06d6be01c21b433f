package com.printer.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Stand-in for the vendor printer SDK's CanvasPrint (com.printer.sdk), which no registry serves:
 * a white canvas as wide as the printer, on which lines are drawn in black and then sent as an
 * image.
 */
public class CanvasPrint {

    private static final int MAX_HEIGHT = 400;
    private static final float STROKE_WIDTH = 2f;

    private Bitmap bitmap;
    private Canvas canvas;
    private final Paint paint = new Paint();
    private int usedHeight = 1;

    public void init(PrinterConstants.PrinterType type) {
        bitmap = Bitmap.createBitmap(type.getWidth(), MAX_HEIGHT, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(STROKE_WIDTH);
    }

    public void drawLine(float startX, float startY, float stopX, float stopY) {
        canvas.drawLine(startX, startY, stopX, stopY, paint);
        usedHeight = Math.min(MAX_HEIGHT, Math.max(usedHeight, (int) (Math.max(startY, stopY) + STROKE_WIDTH)));
    }

    /**
     * The canvas down to the lowest thing drawn.
     */
    public Bitmap getCanvasImage() {
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), usedHeight);
    }
}
