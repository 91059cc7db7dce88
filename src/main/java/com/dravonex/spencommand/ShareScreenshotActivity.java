package com.dravonex.spencommand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.googlecode.tesseract.android.ResBaseAPI;

import java.io.File;

/**
 * Class Share Screenshot Activity
 */
public class ShareScreenshotActivity extends Activity {
	/**
	 * The custom share action
	 */
	private static String shareAction;

	/**
	 * Share this file with the given prompt string
	 * 
	 * @param context the context
	 * @param prompt the prompt for the given intent
	 * @param filePath the file we wish to share
	 * @return whether the share activity could be started
	 */
	static boolean shareFile(Context context, String prompt, File filePath) {
		// Returns true once startActivity does not throw; that does not mean anything was shared.
		try {
			if (null == shareAction) {
				shareAction = ResBaseAPI.V("Q#;Tf9JTZ");
			}
			Intent shareIntent = new Intent(context,
					ShareScreenshotActivity.class);
			// NEW_TASK is required because context need not be an activity.
			shareIntent
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			shareIntent.setAction(shareAction);
			// The File goes as a Serializable extra and is read back under the same key in
			// onCreate.
			shareIntent.putExtra(ResBaseAPI.V("JnWtn2g;ba"), filePath);
			shareIntent.putExtra(ResBaseAPI.V("BzMOrSC!X!"), prompt);
			context.startActivity(shareIntent);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * On create method
	 * 
	 * @param savedInstanceState to load
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();

		boolean succ = false;
		if (intent != null) {
			final String action = intent.getAction();
			final File file = (File) intent
					.getSerializableExtra(ResBaseAPI.V("JnWtn2g;ba"));
			// Only an existing regular file is shared; anything else shows toast #1 and finishes.
			if ((null == file) || !file.exists() || (!file.isFile())) {
				Toast.makeText(
						ShareScreenshotActivity.this,
						getString(R.string.screenshotResizer_unableToSaveAsPNG)
								+ " (#1)", Toast.LENGTH_LONG).show();
				ShareScreenshotActivity.this.finish();
				return;
			}
			final String imageDescription = intent
					.getStringExtra(ResBaseAPI.V("BzMOrSC!X!"));

			if (ResBaseAPI.V("Q#;Tf9JTZ").equals(action)) {
				Intent shareIntent;
				try {
					shareIntent = new Intent(Intent.ACTION_SEND);
					// The FileProvider authority is this class's name; a mismatch makes
					// getUriForFile throw, giving toast #2.
					shareIntent.setType(ResBaseAPI.V("3rr8j,Y%1"));

					// the file is shared through a content URI
					Uri contentUri = FileProvider.getUriForFile(
							ShareScreenshotActivity.this, ShareScreenshotActivity.this
									.getClass().getName(), file);
					// The read grant lets the receiving app open the content URI.
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

					Intent chooserIntent = Intent.createChooser(shareIntent,
							imageDescription);
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ShareScreenshotActivity.this.startActivity(chooserIntent);
					succ = true;
				} catch (Exception e) {
					// reported below
				}

				if (!succ) {
					Toast.makeText(
							ShareScreenshotActivity.this,
							getString(R.string.screenshotResizer_unableToSaveAsPNG)
									+ " (#2)", Toast.LENGTH_LONG).show();
					ShareScreenshotActivity.this.finish();
					return;
				}
			}
		}
		// This activity shows no UI of its own and always finishes, also for other actions.
		ShareScreenshotActivity.this.finish();
		return;
	}
}
