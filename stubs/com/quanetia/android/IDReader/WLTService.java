// Stand-in for the ID-card photo decoder: decodes the card's photo (an ordinary image file) to the card photo's 102 x 126 pixels as BGR bytes, top row first.
package com.quanetia.android.IDReader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class WLTService {
    static final int WIDTH = 102;
    static final int HEIGHT = 126;
    public static int imgLength = WIDTH * HEIGHT * 3;

    // 1 = decoded.
    public static int wlt2Bmp(byte[] wlt, byte[] bgr) {
        Bitmap photo = BitmapFactory.decodeByteArray(wlt, 0, wlt.length);
        if (photo == null) {
            return 0;
        }
        int[] pixels = new int[WIDTH * HEIGHT];
        Bitmap.createScaledBitmap(photo, WIDTH, HEIGHT, true).getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        for (int i = 0; i < pixels.length; i++) {
            bgr[3 * i] = (byte) pixels[i];
            bgr[3 * i + 1] = (byte) (pixels[i] >> 8);
            bgr[3 * i + 2] = (byte) (pixels[i] >> 16);
        }
        return 1;
    }
}
