// Stand-in for the ID-card photo helper: makes a Bitmap of the card photo's BGR bytes (see WLTService).
package com.quanetia.android.IDReader;

import android.graphics.Bitmap;

public class IDPhotoHelper {
    public static Bitmap Bgr2Bitmap(byte[] bgr) {
        int[] pixels = new int[WLTService.WIDTH * WLTService.HEIGHT];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | (bgr[3 * i + 2] & 0xff) << 16 | (bgr[3 * i + 1] & 0xff) << 8 | (bgr[3 * i] & 0xff);
        }
        return Bitmap.createBitmap(pixels, WLTService.WIDTH, WLTService.HEIGHT, Bitmap.Config.ARGB_8888);
    }
}
