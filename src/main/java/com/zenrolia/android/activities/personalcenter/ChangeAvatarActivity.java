/*
 * Runs with no screen of its own. On first creation it opens a picker for any image;
 * onActivityResult then decodes the chosen image, writes it as a JPEG into the app cache and
 * finishes with that file's Uri. The caller gets RESULT_OK only when a file was written; a cancel,
 * missing data or a failed decode finish with the default cancelled result.
 */
package com.zenrolia.android.activities.personalcenter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user pick a picture, saves it as a JPEG file in the app's cache and returns its file
 * Uri as the extra "crop_image_uri".
 */
public class ChangeAvatarActivity extends Activity {

	private static final int REQUEST_PICK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a recreation the earlier picker's result still arrives, so the picker is started
		// only the first time.
		if (savedInstanceState == null) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			try {
				startActivityForResult(pick, REQUEST_PICK);
			} catch (ActivityNotFoundException e) {
				// No app handles ACTION_GET_CONTENT for images, so the user is told and the screen
				// closes without a result.
				Toast.makeText(this, "没有可以选择图片的应用", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			File file = saveAsJpeg(data.getData());
			if (file != null) {
				setResult(RESULT_OK, new Intent().putExtra("crop_image_uri", Uri.fromFile(file)));
			} else {
				Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
			}
		}
		// Finishes in every case, so the screen never stays open after the picker returns.
		finish();
	}

	private File saveAsJpeg(Uri uri) {
		// The same fixed name is used for every pick, so each pick overwrites the last.
		File file = new File(getCacheDir(), "avatar_pick.jpeg");
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				// The stream is closed even when decoding throws.
				in.close();
			}
			// decodeStream gives null for data that is not an image, which is reported as a
			// failure.
			if (bitmap == null) {
				return null;
			}
			FileOutputStream out = new FileOutputStream(file);
			try {
				// Quality 90 of 100; the whole decoded bitmap is written at its full size.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
