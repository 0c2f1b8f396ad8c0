// Stand-in for the terminal SDK's out-of-paper error: the printer output file (stub.printer.out) cannot be written to.
package com.zenridex.tps550.api.printer;

import com.zenridex.tps550.api.ZenridexException;

public class NoPaperException extends ZenridexException {
}
