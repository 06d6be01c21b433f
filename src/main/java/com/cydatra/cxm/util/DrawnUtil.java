package com.cydatra.cxm.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class DrawnUtil {

    /**
     * The bitmap turned clockwise by degrees; 0 gives the same bitmap back, else the source is
     * recycled.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees % 360 == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
