/*
 * Wraps one app-wide SharedPreferences file in static getters and setters. initSpFile must run
 * first: until then every get returns its default and every put does nothing. save and
 * getObjectFromSp use reflection to store an object's fields under their field names and to fill a
 * new object from those keys. In that path getFieldFromSp reads each value as text and
 * setValueToFiled parses the text back into the field's type.
 */
package com.jx.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.Date;

public class SpFile {

    /**
     * Shared by every method; it is null until initSpFile sets it.
     */
    protected static SharedPreferences sp;
    /**
     * Set together with sp, but the put methods ask sp for a fresh editor on each call instead of
     * using this one.
     */
    protected static SharedPreferences.Editor editor;

    public static void initSpFile(Context context, String name) {
        // Only the first call opens a file, and later calls keep it whatever name they pass.
        if (sp == null) {
            sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            editor = sp.edit();
        }
    }

    public static void clearData() {
        if (sp != null && sp.edit() != null) {
            // Removes every key, including the address and ids that WebServiceImpl reads.
            sp.edit().clear().commit();
        }
    }

    public static String getString(String filedName) {
        if (sp != null)
            return sp.getString(filedName, "");
        return "";
    }

    public static int getInt(String filedName) {
        if (sp != null)
            return sp.getInt(filedName, 0);
        return 0;
    }

    public static float getFloat(String filedName) {
        if (sp != null)
            return sp.getFloat(filedName, 0f);
        return 0;
    }

    public static long getLong(String filedName) {
        if (sp != null)
            return sp.getLong(filedName, 0);
        return 0;
    }

    public static boolean getBoolean(String filedName) {
        if (sp != null)
            return sp.getBoolean(filedName, false);
        return false;
    }

    public static boolean getTBoolean(String filedName) {
        // Defaults to true only for a key missing from an opened file; with no file open it
        // returns false.
        if (sp != null)
            return sp.getBoolean(filedName, true);
        return false;
    }

    public static void putString(String filedName, String obj) {
        if (sp != null && sp.edit() != null)
            sp.edit().putString(filedName, obj).commit();
    }

    public static void putInt(String filedName, int obj) {
        if (sp != null && sp.edit() != null)
            sp.edit().putInt(filedName, obj).commit();
    }

    public static void putFloat(String filedName, float obj) {
        if (sp != null && sp.edit() != null)
            sp.edit().putFloat(filedName, obj).commit();
    }

    public static void putLong(String filedName, long obj) {
        if (sp != null && sp.edit() != null)
            sp.edit().putLong(filedName, obj).commit();
    }

    public static void putBoolean(String filedName, boolean obj) {
        if (sp != null && sp.edit() != null)
            sp.edit().putBoolean(filedName, obj).commit();
    }

    public static void putObject(String filedName, Object obj) {

    }


    /**
     * 直接将对象存入sharedPreference
     *
     * @param object 要存入sharedPreference的对象
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    public static void save(Object object)
            throws IllegalArgumentException, IllegalAccessException {
        // Only fields declared on the object's own class are written, each under its field name. A
        // field named url would therefore replace the address WebServiceImpl reads.
        Field[] fields = object.getClass().getDeclaredFields();
        for (Field field : fields) {
            // Needs initSpFile to have run, because saveField calls edit on sp directly.
            saveField(field, sp, object);
        }
    }

    /***
     * JAVA反射机制类,可以把SharedPreferences里的数据直接反射到对象。
     *
     * @param cls SharedPreferences对应的对象类型
     * @return cls的对象
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    public static Object getObjectFromSp(Class<?> cls)
            throws InstantiationException, IllegalAccessException {
        // cls needs a no-argument constructor that newInstance can reach; if it has none, the
        // exception goes to the caller.
        Object object = cls.newInstance();
        Field[] fields = object.getClass().getDeclaredFields();
        for (Field field : fields) {
            try {
                // A missing key yields default text such as "0" or "". A failed parse, such as
                // Double.parseDouble(""), throws NumberFormatException, which is an
                // IllegalArgumentException, so it is printed here and the field keeps its
                // constructor value.
                setValueToFiled(field, object, getFieldFromSp(field, sp));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    private static void saveField(Field field, SharedPreferences sp, Object object)
            throws IllegalArgumentException, IllegalAccessException {
        field.setAccessible(true);
        // A field of any type other than String, char, int, boolean, long or float matches no
        // branch and is not stored.
        Class fildType = field.getType();
        if (String.class == fildType || Character.class == fildType || char.class == fildType) {
            // String.valueOf turns a null String into the text "null", and a char 'x' into "x".
            sp.edit().putString(field.getName(), String.valueOf(field.get(object))).commit();
        } else if (int.class == fildType || Integer.class == fildType) {
            // Wrapper values are unboxed, so a null Integer, Boolean, Long or Float throws
            // NullPointerException out of save.
            sp.edit().putInt(field.getName(), (Integer) field.get(object)).commit();
        } else if (boolean.class == fildType || Boolean.class == fildType) {
            sp.edit().putBoolean(field.getName(), (Boolean) field.get(object)).commit();
        } else if ((long.class == fildType || Long.class == fildType)) {
            sp.edit().putLong(field.getName(), (Long) field.get(object)).commit();
        } else if (float.class == fildType || Float.class == fildType) {
            sp.edit().putFloat(field.getName(), (Float) field.get(object)).commit();
        }
    }

    /**
     * 按属性类型把字符串值解析后写入对象的属性
     *
     * @param field      属性
     * @param object     存放属性的对象
     * @param fieldValue 属性值
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    public static void setValueToFiled(Field field, Object object, String fieldValue)
            throws IllegalArgumentException, IllegalAccessException {
        field.setAccessible(true);
        Class fieldType = field.getType();
        if (int.class == fieldType || Integer.class == fieldType) {
            // Non-numeric text, including "", throws NumberFormatException to the caller.
            Integer value = Integer.parseInt(fieldValue);
            field.set(object, value);
        } else if (long.class == fieldType || Long.class == fieldType) {
            Long value = Long.parseLong(fieldValue);
            field.set(object, value);
        } else if (float.class == fieldType || Float.class == fieldType) {
            Float value = Float.parseFloat(fieldValue);
            field.set(object, value);
        } else if (short.class == fieldType || Short.class == fieldType) {
            Short value = Short.parseShort(fieldValue);
            field.set(object, value);
        } else if (double.class == fieldType || Double.class == fieldType) {
            Double value = Double.parseDouble(fieldValue);
            field.set(object, value);
        } else if (String.class == fieldType) {
            field.set(object, fieldValue);
        } else if (char.class == fieldType || Character.class == fieldType) {
            // Nothing stored gives an empty string, which leaves the field as it is.
            if (fieldValue.length() > 0) {
                Character value = fieldValue.charAt(0);
                field.set(object, value);
            }
        } else if (Date.class == fieldType) {
            // Text that does not match this pattern is printed and leaves the field unchanged.
            // getFieldFromSp returns "" for a Date field, so through getObjectFromSp this parse
            // always fails.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            java.util.Date date = null;
            try {
                date = sdf.parse(fieldValue);
                field.set(object, date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (boolean.class == fieldType || Boolean.class == fieldType) {
            // Only "true", in any letter case, gives true; any other text gives false.
            field.set(object, Boolean.parseBoolean(String.valueOf(fieldValue)));
        }
    }

    /***
     * JAVA反射机制读取属性值
     *
     * @param field Object属性名
     * @param sp    SharedPreferences对象
     * @return String
     */
    private static String getFieldFromSp(Field field, SharedPreferences sp) {
        field.setAccessible(true);
        // Uses the same type branches as saveField, and every other type reads as "".
        Class fildType = field.getType();
        if (String.class == fildType || Character.class == fildType || char.class == fildType) {
            return sp.getString(field.getName(), "");
        } else if (int.class == fildType || Integer.class == fildType) {
            // A missing key comes back as its default text: "0" for int, "false" for boolean,
            // "0.0" for float.
            return String.valueOf(sp.getInt(field.getName(), 0));
        } else if (boolean.class == fildType || Boolean.class == fildType) {
            return String.valueOf(sp.getBoolean(field.getName(), false));
        } else if ((long.class == fildType || Long.class == fildType)) {
            return String.valueOf(sp.getLong(field.getName(), 0));
        } else if (float.class == fildType || Float.class == fildType) {
            return String.valueOf(sp.getFloat(field.getName(), 0));
        }
        return "";
    }

    public static void saveHistory(String text, String pass) {
        // The history is one comma-terminated string stored under key pass, with the newest entry
        // first.
        String longhistory = getString(pass);
        // A plain substring test: with "b,c," stored, text "a" gives "a,b,c,", while adding "b"
        // again leaves the string unchanged.
        if (!longhistory.contains(text + ",")) {
            StringBuilder sb = new StringBuilder(longhistory);
            sb.insert(0, text + ",");
            putString(pass, sb.toString());
        }
    }

}
