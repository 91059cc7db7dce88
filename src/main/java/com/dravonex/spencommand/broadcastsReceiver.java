/*
 * Routes system and app-defined broadcasts to static methods of backgroundSpenPoller and
 * IconPackImporterActivity. On boot it may relaunch launcherActivity, and package install or
 * remove events tell a running poller that packages changed. An update or removal of the package
 * held in watchedPackage instead re-imports or removes the icon pack. The XPEN_* actions read
 * their extras under key names held in backgroundSpenPoller.extraKeys. XPEN_STARTED creates and
 * initializes these keys, so the cursor, hint and autoscroll actions are ignored until it has
 * arrived.
 */
package com.dravonex.spencommand;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;

import com.dravonex.spencommand.xpen.Hint;
import com.googlecode.tesseract.android.ResBaseAPI;

public class broadcastsReceiver extends BroadcastReceiver {

	/**
	 * The package whose updates and removal get special handling; while it is null or empty,
	 * PACKAGE_REPLACED does nothing and PACKAGE_REMOVED only notifies the poller.
	 */
	public static volatile String watchedPackage = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Both libraries are loaded before the first ResBaseAPI.V call, and the launcher activity
		// starts only when the stored flag is true; a missing flag counts as false.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			System.loadLibrary("lept");
			System.loadLibrary("tess");
			SharedPreferences prefs = context.getSharedPreferences(ResBaseAPI.V("ZXPp!LcQN0"), Context.MODE_PRIVATE);
			if (prefs != null && prefs.getBoolean(ResBaseAPI.V("gMv#8HBEne"), false)) {
				Intent i = new Intent(context, launcherActivity.class);
				// A receiver has no activity task of its own, so starting an activity from its
				// context needs FLAG_ACTIVITY_NEW_TASK.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			// Broadcasts that carry EXTRA_REPLACING=true belong to an update, which the
			// PACKAGE_REPLACED branch handles, so only real installs reach the poller here.
			if (!intent.hasExtra(Intent.EXTRA_REPLACING) || !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				if (DisplayUtils.isServiceRunning(context, backgroundSpenPoller.class)) {
					backgroundSpenPoller.onPackagesChanged(true);
				}
			}
		}
		else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
			if (watchedPackage != null && !watchedPackage.isEmpty()) {
				System.loadLibrary("lept");
				System.loadLibrary("tess");
				// The event's data string must equal a decoded prefix followed by watchedPackage,
				// so updates of other packages are ignored.
				if (intent.getDataString().equals(ResBaseAPI.V("q%.Ej=y81SN") + watchedPackage)) {
					// The watched icon pack was updated: import it again
					if (DisplayUtils.isServiceRunning(context, backgroundSpenPoller.class)) {
						try {
							// If the package can no longer be found, the exception is swallowed
							// and nothing is imported.
							IconPackImporterActivity.startImportFromPackage(context, watchedPackage);
						} catch (PackageManager.NameNotFoundException e) {
						}
					}
				}
			}
		}
		else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			if (!intent.hasExtra(Intent.EXTRA_REPLACING) || !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				if (DisplayUtils.isServiceRunning(context, backgroundSpenPoller.class)) {
					System.loadLibrary("lept");
					System.loadLibrary("tess");
					if (watchedPackage != null && !watchedPackage.isEmpty()) {
						if (intent.getDataString().equals(ResBaseAPI.V("q%.Ej=y81SN") + watchedPackage)) {
							// Returning here means removing the watched pack does not also trigger
							// onPackagesChanged.
							IconPackImporterActivity.removeIconPack();
							return;
						}
					}
					backgroundSpenPoller.onPackagesChanged(true);
				}
			}
		} else if ("com.dravonex.spencommand.XPEN_STARTED".equals(intent.getAction())) {
			// Create and initialize the shared extra keys on first use
			if (backgroundSpenPoller.extraKeys == null) {
				backgroundSpenPoller.extraKeys = new backgroundSpenPoller.ExtraKeys();
			}

			// init runs on every XPEN_STARTED, not just when the object is first created.
			backgroundSpenPoller.extraKeys.init();

			// The start parameters are forwarded only when init has marked the keys ready and the
			// extra is present.
			if ((backgroundSpenPoller.extraKeys != null && backgroundSpenPoller.extraKeys.ready) && intent.hasExtra(backgroundSpenPoller.extraKeys.extraStartParams)) {
				backgroundSpenPoller.onXpenStarted(intent.getIntArrayExtra(backgroundSpenPoller.extraKeys.extraStartParams));
			}
		} else if ("com.dravonex.spencommand.XPEN_SETCURSORSHAPE".equals(intent.getAction())) {
			// The cursor on/off extra is required, and the other values fall back to shape -1,
			// offset 0 and false flags.
			if ((backgroundSpenPoller.extraKeys != null && backgroundSpenPoller.extraKeys.ready) && intent.hasExtra(backgroundSpenPoller.extraKeys.extraCursorShapeOn)) {
				backgroundSpenPoller.setCursorShape(intent.getBooleanExtra(backgroundSpenPoller.extraKeys.extraCursorShapeOn, false),
						intent.getIntExtra(backgroundSpenPoller.extraKeys.extraCursorShape, -1),
						intent.getBooleanExtra(backgroundSpenPoller.extraKeys.extraCursorOption, false),
						intent.getIntExtra(backgroundSpenPoller.extraKeys.extraCursorOffset, 0),
						intent.getBooleanExtra(backgroundSpenPoller.extraKeys.extraCursorReset, false)
				);
			}
		} else if ("com.dravonex.spencommand.XPEN_SHOW_HINT".equals(intent.getAction())) {
			// A hint is shown only when both its position and its lines were sent; every other
			// field has a default.
			if ((backgroundSpenPoller.extraKeys != null && backgroundSpenPoller.extraKeys.ready)
					&& (intent.hasExtra(backgroundSpenPoller.extraKeys.extraHintPosition)
					&& intent.hasExtra(backgroundSpenPoller.extraKeys.extraHintLines))
					) {
				// Gravity stays 0 when the sender gave none.
				int newLayoutGravity = 0;
				if (intent.hasExtra(backgroundSpenPoller.extraKeys.extraHintGravity)) {
					newLayoutGravity = intent.getIntExtra(backgroundSpenPoller.extraKeys.extraHintGravity, 0);
				}
				// If the extras are missing, the hint type is 1, both colors and the duration are
				// 0, and the cursor shape is -1.
				backgroundSpenPoller.showHint(
						new Hint.ShowHintStructure(
								intent.getIntArrayExtra(backgroundSpenPoller.extraKeys.extraHintPosition),
								intent.getIntExtra(backgroundSpenPoller.extraKeys.extraHintType, 1),
								(Rect)intent.getParcelableExtra(backgroundSpenPoller.extraKeys.extraHintBounds),
								intent.getStringExtra(backgroundSpenPoller.extraKeys.extraHintText),
								intent.getIntExtra(backgroundSpenPoller.extraKeys.extraHintTextColor, 0),
								intent.getIntExtra(backgroundSpenPoller.extraKeys.extraHintBackgroundColor, 0),
								newLayoutGravity,
								intent.getStringExtra(backgroundSpenPoller.extraKeys.extraHintTitle),
								intent.getIntExtra(backgroundSpenPoller.extraKeys.extraCursorShape, -1),
								intent.getBooleanExtra(backgroundSpenPoller.extraKeys.extraHintDismissable, false),
								intent.getBooleanExtra(backgroundSpenPoller.extraKeys.extraCursorOption, false),
								intent.getStringArrayListExtra(backgroundSpenPoller.extraKeys.extraHintLines)
						),
						intent.getIntExtra(backgroundSpenPoller.extraKeys.extraHintDuration, 0)
				);
			}
		} else if ("com.dravonex.spencommand.XPEN_HIDE_HINT".equals(intent.getAction())) {
			// Hiding needs no extras, so it works even before extraKeys exists.
			backgroundSpenPoller.hideHint(0, true);
		} else if ("com.dravonex.spencommand.XPEN_AUTOSCROLL_START".equals(intent.getAction())) {
			// Autoscroll needs the direction extra, and a missing value means false.
			if ((backgroundSpenPoller.extraKeys != null && backgroundSpenPoller.extraKeys.ready) && intent.hasExtra(backgroundSpenPoller.extraKeys.extraAutoscrollUp)) {
				backgroundSpenPoller.startAutoscroll(intent.getBooleanExtra(backgroundSpenPoller.extraKeys.extraAutoscrollUp, false));
			}
		}else if ("com.dravonex.spencommand.XPEN_AUTOSCROLL_END".equals(intent.getAction())) {
			// Stopping takes no parameters and has no readiness check.
			backgroundSpenPoller.stopAutoscroll();
		} else if ("com.dravonex.spencommand.XPEN_TRANSLATE_TEXT".equals(intent.getAction())) {
			// Text arrives in the standard EXTRA_TEXT extra, so this action does not depend on
			// extraKeys.
			if (intent.hasExtra(Intent.EXTRA_TEXT)) {
				backgroundSpenPoller.translateText(intent.getStringExtra(Intent.EXTRA_TEXT));
			}
		}

	}
}
