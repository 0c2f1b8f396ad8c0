package com.landicorp.android.scan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.landicorp.android.scan.camera.CameraManager;
import com.landicorp.android.scan.scanDecoder.CaptureActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import standin.camera.CameraFeed;

/** The scan screen in tests: QR codes to show the camera, the preview surface, and the camera's frames. */
public final class ScanCamera {
    /**
     * Encodes text as UTF-8 so non-ASCII text survives the round trip.
     */
    private static final Map<EncodeHintType, Object> UTF8 = Collections.<EncodeHintType, Object>singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8");

    /** A picture of the QR code of text, as a PNG file, to put in front of the camera. */
    public static File qrPicture(String text) throws WriterException, IOException {
        // The writer scales the code to fill 200 x 200 with its quiet zone.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200, UTF8);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // A set module is black, the rest white.
                image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        File file = File.createTempFile("qrcode", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }

    /** The NV21 frame of a camera of width x height looking at the QR code of text. */
    public static byte[] qrFrame(String text, int width, int height) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, UTF8);
        // NV21 is a full-size luma plane followed by a half-size interleaved chroma plane: 640 x
        // 480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            // Chroma bytes of 128 are neutral, so the frame is a grey image of the code.
            frame[i] = i >= width * height ? (byte) 128 : matrix.get(i % width, i / width) ? 0 : (byte) 255;
        }
        return frame;
    }

    /** Starts the scan screen of intent, with its preview surface made, and lets the camera run until it finishes. */
    public static CaptureActivity scan(Intent intent) throws Exception {
        final CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        SurfaceView preview = capture.findViewById(capture.getResources().getIdentifier("capture_preview", "id", capture.getPackageName()));
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks does not disturb the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return capture.isFinishing();
            }
        });
        return capture;
    }

    /** Lets the open camera show what is in front of it, frame by frame, until done (at most 3 s). */
    public static void run(Callable<Boolean> done) throws Exception {
        // 150 rounds of 20 ms gives at most 3 s.
        for (int i = 0; i < 150 && !done.call(); i++) {
            // The camera is opened asynchronously and may not exist yet, so rounds without it only
            // wait.
            Camera camera = CameraManager.get() == null ? null : CameraManager.get().getCamera();
            if (camera != null) {
                shadowOf(camera).invokePreviewCallback(CameraFeed.frame(camera));
            }
            Thread.sleep(20);
            // Runs what the decoder posted to the main thread, so done can become true.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
