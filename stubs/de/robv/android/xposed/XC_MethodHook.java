// Stand-in for the Xposed framework's API (not served): written from xpen/Main's calls only.
package de.robv.android.xposed;

import java.lang.reflect.Member;

/**
 * A callback recorded by XposedHelpers.findAndHookMethod. The host (XposedBridge.callHookedMethod)
 * calls beforeHookedMethod before the hooked method runs.
 */
public abstract class XC_MethodHook {

	protected abstract void beforeHookedMethod(MethodHookParam param) throws Throwable;

	/**
	 * One call of the hooked method: the method, the object it is called on (null for a static
	 * method) and its arguments. A callback that sets a result makes the host skip the original.
	 */
	public static final class MethodHookParam {
		public Member method;
		public Object thisObject;
		public Object[] args;
		Object result;
		boolean returnEarly;

		MethodHookParam(Member method, Object thisObject, Object[] args) {
			this.method = method;
			this.thisObject = thisObject;
			this.args = args;
		}
	}
}
