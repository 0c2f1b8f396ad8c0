// Stand-in for the ID-card reader module: the card on the reader is the card file named by stub.idcard (unset = no card), its photo an ordinary image file.
package com.quanetia.android.biometric.module.idcard;

import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Properties;

public class IDCardReader {
    private boolean opened;
    private IDCardInfo lastInfo;

    public void open(int index) throws IDCardReaderException {
        opened = true;
    }

    public void close(int index) throws IDCardReaderException {
        opened = false;
    }

    public void findCard(int index) throws IDCardReaderException {
        card();
    }

    public void selectCard(int index) throws IDCardReaderException {
        card();
    }

    // Reads the card on the reader; 1 = a resident ID card was read.
    public int readCardEx(int index, int mode) throws IDCardReaderException {
        Properties card = card();
        File photo = new File(card.getProperty("photo", ""));
        if (!photo.isAbsolute()) {
            photo = new File(new File(System.getProperty("stub.idcard")).getAbsoluteFile().getParentFile(), photo.getPath());
        }
        try {
            lastInfo = new IDCardInfo(card, Files.readAllBytes(photo.toPath()));
        } catch (IOException e) {
            throw new IDCardReaderException("card photo unreadable: " + photo, -3);
        }
        return 1;
    }

    public IDCardInfo getLastIDCardInfo() {
        return lastInfo;
    }

    private Properties card() throws IDCardReaderException {
        if (!opened) {
            throw new IDCardReaderException("device not opened", -4);
        }
        String path = System.getProperty("stub.idcard");
        Properties card = new Properties();
        try (InputStream in = new FileInputStream(path == null ? "" : path)) {
            card.load(new InputStreamReader(in, "UTF-8"));
        } catch (IOException e) {
            throw new IDCardReaderException("no card found", -2);
        }
        return card;
    }
}
