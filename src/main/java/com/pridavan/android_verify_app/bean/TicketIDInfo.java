/*
 * Holds the fields read from an identity card as plain strings. Each field has a getter and setter
 * pair that stores or returns the value unchanged, with no checks or conversion.
 */
package com.pridavan.android_verify_app.bean;

/**
 * 身份证实体类
 */
public class TicketIDInfo {
    /**
     * All fields start as null, and a getter returns null until its setter has run; setters accept
     * null and simply overwrite the value.
     */
    private String Name;
    private String address;
    private String TicketID;
    private String BrithDay;
    private String IDCard;
    private String Province;
    private String Image;

    public void setName(String Name) {
        this.Name = Name;
    }

    public String getName() {
        return Name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setTicketID(String TicketID) {
        this.TicketID = TicketID;
    }

    public void setBrithDay(String BrithDay) {
        this.BrithDay = BrithDay;
    }

    public void setIDCard(String IDCard) {
        this.IDCard = IDCard;
    }

    public void setProvince(String Province) {
        this.Province = Province;
    }

    public void setImage(String Image) {
        this.Image = Image;
    }

    public String getAddress() {
        return address;
    }

    public String getTicketID() {
        return TicketID;
    }

    /**
     * Returns the birthday exactly as the setter stored it, as text; any date parsing is left to
     * the caller.
     */
    public String getBrithDay() {
        return BrithDay;
    }

    public String getIDCard() {
        return IDCard;
    }

    public String getProvince() {
        return Province;
    }

    public String getImage() {
        return Image;
    }
}
