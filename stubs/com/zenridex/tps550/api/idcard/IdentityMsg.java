// Stand-in for the terminal SDK's ID card data, filled from the card file the stand-in reader reads.
package com.zenridex.tps550.api.idcard;

public class IdentityMsg {
    String name;
    String no;
    String born;
    String address;
    String photo;

    public String getName() {
        return name;
    }

    public String getNo() {
        return no;
    }

    public String getBorn() {
        return born;
    }

    public String getAddress() {
        return address;
    }

    // Card type "I" is the foreigner's residence card; the card file holds a resident ID card, which has none.
    public String getCard_type() {
        return "";
    }
}
