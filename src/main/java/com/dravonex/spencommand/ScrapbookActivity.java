package com.dravonex.spencommand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.dravonex.spencommand.util.ImageViewTopCrop;
import com.dravonex.spencommand.util.ImageViewWithPinchToZoom;
import com.googlecode.tesseract.android.ResBaseAPI;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The scrapbook: the PNG images that "send to scrapbook" stored (ScreenshotEditorFullscreenActivity$2),
 * newest first, as thumbnails; a tap shows one whole with pinch to zoom, back returns to the list.
 */
public class ScrapbookActivity extends Activity implements AdapterView.OnItemClickListener {

	private File[] images = new File[0];
	private GridView grid = null;
	private ImageViewWithPinchToZoom viewer = null;
	private Bitmap shown = null;

	/**
	 * The PNG files of the scrapbook folder, newest first (an empty list without the folder).
	 */
	private static File[] listImages() {
		final File folder = DisplayUtils.getStorageFile("", ResBaseAPI.V("May3y15rfHB"), true, false);
		final File[] files = (folder != null) ? folder.listFiles(new PngFilter()) : null;
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files, new NewestFirst());
		return files;
	}

	static void show(Context context) {
		final Intent intent = new Intent(context, ScrapbookActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scrapbook);
		setTitle(R.string.scrapbook_title);

		images = listImages();
		grid = (GridView) findViewById(R.id.gridView_scrapbook);
		viewer = (ImageViewWithPinchToZoom) findViewById(R.id.imageView_scrapbook_image);
		grid.setEmptyView(findViewById(R.id.textView_scrapbook_empty));
		grid.setAdapter(new Thumbnails(this, images));
		grid.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DisplayUtils.refreshDisplayInfo(this);
		final Bitmap bitmap = DisplayUtils.decodeSampledBitmap(this, Uri.fromFile(images[position]),
				DisplayUtils.displayInfo.size.x, DisplayUtils.displayInfo.size.y);
		if (bitmap == null) {
			backgroundSpenPoller.showToast(getString(R.string.general_fileNotFound, images[position].getName()), 1);
			return;
		}
		closeImage();
		shown = bitmap;
		viewer.setImageBitmap(shown);
		viewer.setVisibility(View.VISIBLE);
		grid.setVisibility(View.GONE);
	}

	// Back to the list; the image shown is freed.
	private void closeImage() {
		viewer.setVisibility(View.GONE);
		viewer.setImageDrawable(null);
		grid.setVisibility(View.VISIBLE);
		if (shown != null) {
			shown.recycle();
			shown = null;
		}
	}

	@Override
	public void onBackPressed() {
		if (viewer != null && viewer.getVisibility() == View.VISIBLE) {
			closeImage();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (viewer != null) {
			closeImage();
		}
		super.onDestroy();
	}

	static final class PngFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			return file.isFile() && file.getName().toLowerCase().endsWith(".png");
		}
	}

	static final class NewestFirst implements Comparator<File> {
		@Override
		public int compare(File a, File b) {
			return Long.compare(b.lastModified(), a.lastModified());
		}
	}

	/**
	 * Square thumbnails, top-cropped (ImageViewTopCrop), one per image.
	 */
	static final class Thumbnails extends BaseAdapter {
		private final Context context;
		private final File[] files;
		private final int size;

		Thumbnails(Context context, File[] files) {
			this.context = context;
			this.files = files;
			this.size = (int) (110 * context.getResources().getDisplayMetrics().density);
		}

		@Override
		public int getCount() {
			return files.length;
		}

		@Override
		public Object getItem(int position) {
			return files[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ImageViewTopCrop cell = (convertView instanceof ImageViewTopCrop)
					? (ImageViewTopCrop) convertView : new ImageViewTopCrop(context);
			cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
			// An unreadable file gets a grey square.
			Bitmap thumbnail = decodeThumbnail(files[position], size);
			if (thumbnail == null) {
				thumbnail = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				thumbnail.eraseColor(Color.DKGRAY);
			}
			cell.setImageBitmap(thumbnail);
			return cell;
		}

		// Decoded at the smallest power-of-two step that keeps both sides at least size.
		private static Bitmap decodeThumbnail(File file, int size) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			int sample = 1;
			while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		}
	}
}
