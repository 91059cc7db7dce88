// Stand-in for the Xposed framework's API (not served): written from xpen/Main's calls only.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * A module entry point: the host calls handleLoadPackage once for each app package it loads.
 */
public interface IXposedHookLoadPackage {
	void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
