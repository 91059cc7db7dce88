// Stand-in for the Xposed framework's API (not served): written from xpen/Main's calls only.
package de.robv.android.xposed;

/**
 * A hook that replaces the hooked method: its replaceHookedMethod result is what the call returns,
 * and the original runs only where the replacement calls XposedBridge.invokeOriginalMethod.
 */
public abstract class XC_MethodReplacement extends XC_MethodHook {

	@Override
	protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
		param.result = replaceHookedMethod(param);
		param.returnEarly = true;
	}

	protected abstract Object replaceHookedMethod(MethodHookParam param) throws Throwable;
}
