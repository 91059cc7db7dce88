// Stand-in for the Xposed framework's API (not served): written from xpen/Main's calls only.
package de.robv.android.xposed.callbacks;

/**
 * Holder of the parameters the host hands to IXposedHookLoadPackage.handleLoadPackage.
 */
public final class XC_LoadPackage {

	/**
	 * The app package being loaded and the class loader its classes come from.
	 */
	public static final class LoadPackageParam {
		public final String packageName;
		public final ClassLoader classLoader;

		public LoadPackageParam(String packageName, ClassLoader classLoader) {
			this.packageName = packageName;
			this.classLoader = classLoader;
		}
	}
}
