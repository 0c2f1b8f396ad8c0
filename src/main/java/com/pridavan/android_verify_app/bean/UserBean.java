/*
 * Carries the logged-in user, terminal and company details as strings, together with a list of
 * payment methods and a list of parameters. Each accessor stores or returns references as given. A
 * list obtained from a getter is the same object held here, so changes to it show through the
 * bean. Java serialization of a populated bean succeeds only if PayStatusBean and
 * MainConfigureBean are serializable too.
 */
package com.pridavan.android_verify_app.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * No serialVersionUID is declared, so adding, removing or renaming fields changes the computed one
 * and stops older serialized instances from loading.
 */
public class UserBean implements Serializable{
    private String LoginUserName;
    private String LoginUserPwd;
    private String LoginTerminalName;
    private String LoginUserIp;
    private String LoginUserId;
    private String CompanyName;
    /**
     * The print count is held as text, so arithmetic needs parsing first, which fails on null or
     * non-numeric values.
     */
    private String TC_PrintCount;
    private String LoginTrueName;

    public void setLoginTrueName(String LoginTrueName) {
        this.LoginTrueName = LoginTrueName;
    }

    public String getLoginTrueName() {
        return LoginTrueName;
    }

    public void setTC_PrintCount(String TC_PrintCount) {
        this.TC_PrintCount = TC_PrintCount;
    }

    public String getTC_PrintCount() {
        return TC_PrintCount;
    }

    private String LoginTerminalId;
    /**
     * Both lists are null on a new bean until their setters run, so callers get null rather than
     * an empty list.
     */
    private ArrayList<PayStatusBean> TerminalPaymentMethod;
    private ArrayList<MainConfigureBean> Parameter;

    public void setLoginTerminalId(String LoginTerminalId) {
        this.LoginTerminalId = LoginTerminalId;
    }

    public String getLoginTerminalId() {
        return LoginTerminalId;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes the caller makes to it show up
     * here.
     */
    public void setParameter(ArrayList<MainConfigureBean> Parameter) {
        this.Parameter = Parameter;
    }

    public void setTerminalPaymentMethod(ArrayList<PayStatusBean> TerminalPaymentMethod) {
        this.TerminalPaymentMethod = TerminalPaymentMethod;
    }

    public ArrayList<MainConfigureBean> getParameter() {
        return Parameter;
    }

    public ArrayList<PayStatusBean> getTerminalPaymentMethod() {
        return TerminalPaymentMethod;
    }

    public String getLoginUserName() {
        return LoginUserName;
    }

    public String getLoginUserPwd() {
        return LoginUserPwd;
    }

    public String getLoginTerminalName() {
        return LoginTerminalName;
    }

    public String getLoginUserIp() {
        return LoginUserIp;
    }

    public String getLoginUserId() {
        return LoginUserId;
    }

    public String getCompanyName() {
        return CompanyName;
    }

    public void setLoginUserName(String LoginUserName) {
        this.LoginUserName = LoginUserName;
    }

    /**
     * The password is stored as given and becomes part of the serialized form along with every
     * other field.
     */
    public void setLoginUserPwd(String LoginUserPwd) {
        this.LoginUserPwd = LoginUserPwd;
    }

    public void setLoginTerminalName(String LoginTerminalName) {
        this.LoginTerminalName = LoginTerminalName;
    }

    public void setLoginUserIp(String LoginUserIp) {
        this.LoginUserIp = LoginUserIp;
    }

    public void setLoginUserId(String LoginUserId) {
        this.LoginUserId = LoginUserId;
    }

    public void setCompanyName(String CompanyName) {
        this.CompanyName = CompanyName;
    }
}
