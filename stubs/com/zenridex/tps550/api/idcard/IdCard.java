// Stand-in for the terminal SDK's ID card reader: once opened (and until closed), reads the card file named by stub.idcard (unset = no card on the reader).
package com.zenridex.tps550.api.idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenridex.tps550.api.ZenridexException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

public class IdCard {
    private static volatile boolean opened;

    public IdCard() {
    }

    public IdCard(Context context) {
    }

    // USB reader: opened, 0.
    public static int open(int mode, Context context) {
        opened = true;
        return 0;
    }

    public static void open(int baudrate, String port) throws ZenridexException {
        opened = true;
    }

    public static void close() {
        opened = false;
    }

    // 0 when a card lies on the reader.
    public static int usb_idcard_find() {
        return card() != null ? 0 : -1;
    }

    public int serial_idcard_find(String port, int baudrate) {
        return usb_idcard_find();
    }

    // Waits up to timeout ms for a card and reads it; a closed reader reads nothing.
    public IdentityMsg checkIdCardOverseas(int timeout) throws ZenridexException {
        if (!opened) {
            throw new ZenridexException();
        }
        long end = System.currentTimeMillis() + timeout;
        Properties card;
        while ((card = card()) == null) {
            if (System.currentTimeMillis() >= end) {
                throw new ZenridexException();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new ZenridexException();
            }
        }
        IdentityMsg msg = new IdentityMsg();
        msg.name = card.getProperty("name");
        msg.no = card.getProperty("number");
        msg.born = card.getProperty("birth");
        msg.address = card.getProperty("address");
        msg.photo = card.getProperty("photo");
        return msg;
    }

    // The card's photo block: the photo file, in blocks of 1024 bytes.
    public byte[] getIdCardImageOverseas(IdentityMsg msg) {
        try {
            byte[] data = Files.readAllBytes(new File(msg.photo).toPath());
            return Arrays.copyOf(data, (data.length + 1023) / 1024 * 1024);
        } catch (IOException e) {
            return new byte[0];
        }
    }

    public Bitmap decodeIdCardImageOverseas(byte[] image) {
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    private static Properties card() {
        String path = System.getProperty("stub.idcard");
        if (path == null) {
            return null;
        }
        Properties card = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            card.load(new InputStreamReader(in, "UTF-8"));
        } catch (IOException e) {
            return null;
        }
        // A relative photo path lies beside the card file.
        File photo = new File(card.getProperty("photo", ""));
        if (!photo.isAbsolute()) {
            card.setProperty("photo", new File(new File(path).getAbsoluteFile().getParentFile(), photo.getPath()).getPath());
        }
        return card;
    }
}
