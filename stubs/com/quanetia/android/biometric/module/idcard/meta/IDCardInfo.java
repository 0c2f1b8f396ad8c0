// Stand-in for the ID-card reader module's card data, filled from the card file the stand-in reader reads.
package com.quanetia.android.biometric.module.idcard.meta;

import java.util.Properties;

public class IDCardInfo {
    private final Properties card;
    private final byte[] photo;

    public IDCardInfo(Properties card, byte[] photo) {
        this.card = card;
        this.photo = photo;
    }

    public String getName() {
        return card.getProperty("name");
    }

    public String getSex() {
        return card.getProperty("sex");
    }

    public String getNation() {
        return card.getProperty("nation");
    }

    public String getBirth() {
        return card.getProperty("birth");
    }

    public String getAddress() {
        return card.getProperty("address");
    }

    public String getId() {
        return card.getProperty("number");
    }

    public String getDepart() {
        return card.getProperty("issuer");
    }

    public String getValidityTime() {
        return card.getProperty("start") + "-" + card.getProperty("end");
    }

    public byte[] getPhoto() {
        return photo;
    }

    public int getPhotolength() {
        return photo.length;
    }
}
