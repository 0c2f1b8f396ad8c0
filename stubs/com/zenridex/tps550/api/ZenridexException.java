// Stand-in for the terminal SDK's checked exception, thrown by the stand-in ID card reader, NFC reader and printer.
package com.zenridex.tps550.api;

public class ZenridexException extends Exception {
    public ZenridexException() {
    }
}
