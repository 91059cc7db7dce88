// Stand-in for the Xposed framework's API (not served): written from xpen/Main's calls only.
package de.robv.android.xposed;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host side: the hooks recorded by XposedHelpers.findAndHookMethod, and the calls of hooked
 * and original methods. The stand-in cannot divert the method itself, so the host calls
 * callHookedMethod where the framework would have run the hooked method.
 */
public final class XposedBridge {

	/** Hooked method -> its callbacks, in the order they were recorded. */
	public static final Map<Member, List<XC_MethodHook>> hooks = new LinkedHashMap<Member, List<XC_MethodHook>>();

	static void hookMethod(Member method, XC_MethodHook callback) {
		synchronized (hooks) {
			List<XC_MethodHook> callbacks = hooks.get(method);
			if (callbacks == null) {
				callbacks = new ArrayList<XC_MethodHook>();
				hooks.put(method, callbacks);
			}
			callbacks.add(callback);
		}
	}

	/**
	 * Runs a call of a hooked method as the framework would: each recorded callback's
	 * beforeHookedMethod, then the original unless a callback (a replacement) gave the result.
	 */
	public static Object callHookedMethod(Member method, Object thisObject, Object... args) throws Throwable {
		List<XC_MethodHook> callbacks;
		synchronized (hooks) {
			callbacks = hooks.containsKey(method) ? new ArrayList<XC_MethodHook>(hooks.get(method)) : new ArrayList<XC_MethodHook>();
		}
		XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam(method, thisObject, args);
		for (XC_MethodHook callback : callbacks) {
			callback.beforeHookedMethod(param);
			if (param.returnEarly) return param.result;
		}
		return invokeOriginalMethod(param.method, param.thisObject, param.args);
	}

	/**
	 * Calls the real method (or constructor) without the hooks: the hooked method's own body, as
	 * the framework does, not an override of it in thisObject's class. An exception the method
	 * throws comes out as it is.
	 */
	public static Object invokeOriginalMethod(Member method, Object thisObject, Object[] args) throws Throwable {
		try {
			if (method instanceof Method && !Modifier.isStatic(method.getModifiers())) {
				final Class<?> owner = method.getDeclaringClass();
				final MethodHandle original = MethodHandles.privateLookupIn(owner, MethodHandles.lookup()).unreflectSpecial((Method) method, owner);
				return original.bindTo(thisObject).invokeWithArguments(args);
			} else if (method instanceof Method) {
				((Method) method).setAccessible(true);
				return ((Method) method).invoke(thisObject, args);
			} else if (method instanceof Constructor) {
				((Constructor<?>) method).setAccessible(true);
				return ((Constructor<?>) method).newInstance(args);
			}
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		throw new IllegalArgumentException("Not a method or constructor: " + method);
	}
}
