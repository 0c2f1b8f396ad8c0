/*
 * Holds the UTF-8 charset name as a shared string constant.
 */
package com.pridavan.android_verify_app.common;

public class Constants {
    public final static String UTF8 = "UTF-8"; //常量
}
