/*
 * Stand-in for the device's media store, which Robolectric lacks: a provider for the media
 * authority over one SQLite table of images, and shadows of MediaStore.Images.Media.getBitmap and
 * MediaStore.Images.Thumbnails.getThumbnail that decode the row's own file.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Rows live in an in-memory database made in onCreate, so they last only while this provider
 * instance does.
 */
public class MediaStoreStandIn extends ContentProvider {

	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, mime_type TEXT, orientation INTEGER,"
				+ " title TEXT, _display_name TEXT, date_added INTEGER, date_modified INTEGER)");
		return true;
	}

	// A row's uri (content://media/external/images/media/ID) narrows the selection to that row.
	static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 4) return selection;
		return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	static String[] args(Uri uri, String[] args) {
		if (uri.getPathSegments().size() < 4) return args;
		String[] a = new String[args == null ? 1 : args.length + 1];
		a[0] = uri.getLastPathSegment();
		if (args != null) System.arraycopy(args, 0, a, 1, args.length);
		return a;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query("images", projection, where(uri, selection), args(uri, args), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long now = System.currentTimeMillis() / 1000;
		values = new ContentValues(values);
		values.put("date_added", now);
		values.put("date_modified", now);
		return ContentUris.withAppendedId(uri, db.insert("images", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update("images", values, where(uri, selection), args(uri, args));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete("images", where(uri, selection), args(uri, args));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
			if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
		}
	}

	@Override
	public String getType(Uri uri) {
		// Every uri gets a null type here, while the platform's media provider answers with a MIME
		// type.
		return null;
	}

	@Implements(MediaStore.Images.Media.class)
	public static class Media {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
			try (InputStream in = cr.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	@Implements(MediaStore.Images.Thumbnails.class)
	public static class Thumbnails {
		@Implementation
		protected static Bitmap getThumbnail(ContentResolver cr, long id, int kind, BitmapFactory.Options options) {
			try {
				Bitmap b = Media.getBitmap(cr, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
				// The longer side scales to 96 or 512 pixels and options is ignored, while the
				// platform's micro thumbnail is a 96 by 96 square.
				float s = (kind == MediaStore.Images.Thumbnails.MICRO_KIND ? 96f : 512f) / Math.max(b.getWidth(), b.getHeight());
				return Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * s), Math.round(b.getHeight() * s), true);
			} catch (Exception e) {
				return null;
			}
		}
	}
}
