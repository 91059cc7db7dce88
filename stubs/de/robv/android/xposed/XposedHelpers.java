// Stand-in for the Xposed framework's API (not served): written from xpen/Main's calls only.
package de.robv.android.xposed;

import java.lang.reflect.Method;

/**
 * Finds a method by reflection and records a hook on it in XposedBridge.hooks.
 */
public final class XposedHelpers {

	/**
	 * The class is loaded by name through classLoader; see the other form for the rest. A missing
	 * class throws NoClassDefFoundError.
	 */
	public static void findAndHookMethod(String className, ClassLoader classLoader, String methodName, Object... parameterTypesAndCallback) {
		Class<?> clazz;
		try {
			clazz = Class.forName(className, false, classLoader);
		} catch (ClassNotFoundException e) {
			NoClassDefFoundError error = new NoClassDefFoundError(className);
			error.initCause(e);
			throw error;
		}
		hook(clazz, classLoader, methodName, parameterTypesAndCallback);
	}

	/**
	 * Hooks the method of clazz itself (not inherited) named methodName with the parameter types
	 * given as Class objects or class names; the last argument is the callback. A missing method
	 * throws NoSuchMethodError.
	 */
	public static void findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
		hook(clazz, clazz.getClassLoader(), methodName, parameterTypesAndCallback);
	}

	private static void hook(Class<?> clazz, ClassLoader classLoader, String methodName, Object[] parameterTypesAndCallback) {
		if (parameterTypesAndCallback.length == 0 || !(parameterTypesAndCallback[parameterTypesAndCallback.length - 1] instanceof XC_MethodHook))
			throw new IllegalArgumentException("No callback defined");
		XC_MethodHook callback = (XC_MethodHook) parameterTypesAndCallback[parameterTypesAndCallback.length - 1];

		Class<?>[] parameterTypes = new Class<?>[parameterTypesAndCallback.length - 1];
		for (int i = 0; i < parameterTypes.length; i++) {
			Object type = parameterTypesAndCallback[i];
			if (type instanceof Class) {
				parameterTypes[i] = (Class<?>) type;
			} else if (type instanceof String) {
				parameterTypes[i] = findClass((String) type, classLoader);
			} else {
				throw new IllegalArgumentException("Parameter type must be a Class or a class name: " + type);
			}
		}

		Method method;
		try {
			method = clazz.getDeclaredMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException e) {
			NoSuchMethodError error = new NoSuchMethodError(clazz.getName() + "#" + methodName);
			error.initCause(e);
			throw error;
		}
		method.setAccessible(true);
		XposedBridge.hookMethod(method, callback);
	}

	private static Class<?> findClass(String name, ClassLoader classLoader) {
		switch (name) {
			case "boolean": return boolean.class;
			case "byte": return byte.class;
			case "char": return char.class;
			case "short": return short.class;
			case "int": return int.class;
			case "long": return long.class;
			case "float": return float.class;
			case "double": return double.class;
		}
		try {
			return Class.forName(name, false, classLoader);
		} catch (ClassNotFoundException e) {
			NoClassDefFoundError error = new NoClassDefFoundError(name);
			error.initCause(e);
			throw error;
		}
	}
}
