// Stand-in for the camera sensor: what is in front of the camera (the picture named by stub.camera) as an NV21 preview frame.
package standin.camera;

import android.hardware.Camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class CameraFeed {

    /**
     * One preview frame of the camera, at its preview size: the picture fills the view, in
     * proportion, on white; with nothing in view (stub.camera unset or unreadable) the frame is dark.
     */
    public static byte[] frame(Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        BufferedImage picture = read(System.getProperty("stub.camera"));
        if (picture != null) {
            BufferedImage view = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = view.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            double scale = Math.min((double) width / picture.getWidth(), (double) height / picture.getHeight());
            int w = (int) (picture.getWidth() * scale);
            int h = (int) (picture.getHeight() * scale);
            g.drawImage(picture, (width - w) / 2, (height - h) / 2, w, h, null);
            g.dispose();
            byte[] luminance = ((DataBufferByte) view.getRaster().getDataBuffer()).getData();
            System.arraycopy(luminance, 0, nv21, 0, width * height);
        }
        return nv21;
    }

    private static BufferedImage read(String path) {
        if (path == null) {
            return null;
        }
        try {
            return ImageIO.read(new File(path));
        } catch (IOException e) {
            return null;
        }
    }
}
