package jp.drarino.DrarinoCamera;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The chooser's own target when the editor shares: copies the shared JPEG into DCIM/DRARINO under
 * the editor's name rule, enters it into the media store and finishes with RESULT_OK.
 */
public class SaveToCameraRollActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The source is opened before the folder is made, so a missing stream or no
			// EXTRA_STREAM ends in RESULT_CANCELED with no DRARINO folder.
			InputStream in = getContentResolver().openInputStream((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
			File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "DRARINO");
			// Only the last level is made and the result goes unchecked; if the folder cannot
			// exist, createNewFile throws and the catch cancels.
			dir.mkdir();
			// Same rule as EditorActivity.saveToCameraRoll: 1, 2, ... before .jpg on a clash.
			String fname = DateFormat.format("yyyyMMddkkmm", System.currentTimeMillis()).toString();
			File file = new File(dir, fname + ".jpg");
			// createNewFile claims a name only if it is free, so a clash tries name1.jpg,
			// name2.jpg and so on.
			for (int i = 1; !file.createNewFile(); i++) {
				file = new File(dir, fname + i + ".jpg");
			}
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();

			ContentValues values = new ContentValues(4);
			values.put(MediaStore.Images.Media.TITLE, file.getName());
			values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
			getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			setResult(RESULT_OK);
		} catch (Exception e) {
			// Any failure reports RESULT_CANCELED, and finish runs either way.
			e.printStackTrace();
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
