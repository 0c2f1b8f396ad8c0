/*
 * Decides whether a value counts as empty: null, a zero-length string or array, an empty
 * collection or map, or an Android sparse container of size zero. The checks run in order and the
 * first match returns true.
 */
package com.pridavan.android_verify_app.common;

import android.os.Build;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class EmptyUtils {

    /**
     * u can't instantiate me...
     */
    private EmptyUtils() {
        // Throws so the class cannot be instantiated, even through reflection.
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        // Only the length is tested, so a string of spaces is not empty.
        if (obj instanceof String && obj.toString().length() == 0) {
            return true;
        }
        // Works for primitive and object arrays alike because the length is read through
        // reflection.
        if (obj.getClass().isArray() && Array.getLength(obj) == 0) {
            return true;
        }
        if (obj instanceof Collection && ((Collection) obj).isEmpty()) {
            return true;
        }
        if (obj instanceof Map && ((Map) obj).isEmpty()) {
            return true;
        }
        if (obj instanceof SparseArray && ((SparseArray) obj).size() == 0) {
            return true;
        }
        if (obj instanceof SparseBooleanArray && ((SparseBooleanArray) obj).size() == 0) {
            return true;
        }
        if (obj instanceof SparseIntArray && ((SparseIntArray) obj).size() == 0) {
            return true;
        }
        // SparseLongArray needs API 18, and the version test short-circuits before the instanceof
        // check runs on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && obj instanceof SparseLongArray) {
            return ((SparseLongArray) obj).size() == 0;
        }
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

}
