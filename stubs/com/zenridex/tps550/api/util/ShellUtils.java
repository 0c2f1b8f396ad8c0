// Stand-in for the terminal SDK's shell runner: callers only switch power files (/sys/class/telpoio) that the stand-in device lacks, so nothing runs.
package com.zenridex.tps550.api.util;

public class ShellUtils {
    public static void execCommand(String command, boolean isRoot) {
    }
}
