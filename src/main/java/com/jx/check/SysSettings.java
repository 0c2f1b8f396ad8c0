/*
 * An empty class with no fields or methods; it holds no state.
 */
package com.jx.check;

public class SysSettings {
}
