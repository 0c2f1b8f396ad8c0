/*
 * Builds BiometricDevice instances by reflection from a class name and caches them in a static map
 * keyed by each device's tag, so callers can look one up again or remove and destroy it. The named
 * class needs a public constructor taking Context, TransportType and Map; a null or empty name, or
 * a reflection failure, yields null, and reflection failures are logged.
 */
package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class BiometricFactory {

	private static Map<String, BiometricDevice> biometricDeviceMap = new HashMap<String, BiometricDevice>();

	/**
	 * Must match the order used in buildArgs, because getConstructor looks up a public constructor
	 * with exactly these parameter types.
	 */
	private static final Class[] ARGS_CLASS = new Class[] { Context.class, TransportType.class, Map.class };

	protected static BiometricDevice createBiometricDevice(String className, Context context, TransportType type, Map<String, Object> parameters) {
		BiometricDevice biometricDevice = null;
		if (className != null && !className.equals("")) {
			// 反射生成设备实例，通过传递的参数，可以选择使用的传输方式和设定一些参数
			biometricDevice = (BiometricDevice) instanceClass(className, buildArgs(context, type, parameters));
			if (biometricDevice != null) {
				// A device whose tag matches an earlier one replaces it in the map; the earlier
				// instance is not destroyed here.
				biometricDeviceMap.put(biometricDevice.getDeviceTag(), biometricDevice);
			}
		}
		return biometricDevice;
	}

	/**
	 * 将构造方法参数转换成Object数组
	 */
	private static Object[] buildArgs(Context context, TransportType type, Map<String, Object> params) {
		Object[] objs = { context, type, params };
		return objs;
	}

	private static Object instanceClass(String className, Object[] args) {
		Object obj = null;
		Class<?> cls = null;
		try {
			cls = Class.forName(className);
			Constructor<?> constructor = cls.getConstructor(ARGS_CLASS);
			obj = constructor.newInstance(args);
		} catch (Exception e) {
			LogHelper.printStackTrace(e);
		}
		return obj;
	}

	public static void clear() {
		biometricDeviceMap.clear();
	}

	public static void destroy(BiometricDevice biometricDevice) {
		if (null != biometricDevice) {
			biometricDeviceMap.remove(biometricDevice.getDeviceTag());
			biometricDevice.destroy();
		}
	}

	protected static BiometricDevice getExistingBiometricDevice(String deviceType) {
		return biometricDeviceMap.get(deviceType);
	}
}
