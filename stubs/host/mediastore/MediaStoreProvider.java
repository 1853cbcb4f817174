// Stand-in for the device's media store (the provider of authority "media"), which Robolectric
// lacks. It keeps the rows of the volumes (internal, external) in memory, each row found only
// under its own volume, and opens the file that a row's DATA names. The host registers it
// (Robolectric.setupContentProvider), not the app.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps image rows in memory, each found only under the volume named by the first path segment of
 * its URI. Unlike the device's media store, query ignores the selection, its arguments and the
 * sort order, while update and delete change no row and always return 0.
 */
public class MediaStoreProvider extends ContentProvider {
	private static final String[] COLUMNS = {
		MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
		MediaStore.Images.Media.TITLE, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE,
		MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.VOLUME_NAME
	};

	// 全ボリュームの行
	private final List<ContentValues> mRows = new ArrayList<ContentValues>();
	private long mNextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	// A table: content://media/<volume>/images/media; a row: .../media/<id>
	private static boolean isRow(Uri uri) {
		return uri.getPathSegments().size() > 3;
	}

	private boolean matches(ContentValues row, Uri uri) {
		if (isRow(uri) && row.getAsLong(MediaStore.Images.Media._ID) != ContentUris.parseId(uri)) {
			return false;
		}
		return row.getAsString(MediaStore.Images.Media.VOLUME_NAME).equals(uri.getPathSegments().get(0));
	}

	private ContentValues row(Uri uri) {
		if (isRow(uri)) {
			for (ContentValues row : mRows) {
				if (matches(row, uri)) {
					return row;
				}
			}
		}
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = (projection != null) ? projection : COLUMNS;
		MatrixCursor cursor = new MatrixCursor(columns);
		for (ContentValues row : mRows) {
			if (matches(row, uri)) {
				Object[] values = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					values[i] = row.get(columns[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put(MediaStore.Images.Media._ID, mNextId++);
		row.put(MediaStore.Images.Media.VOLUME_NAME, uri.getPathSegments().get(0));
		mRows.add(row);
		return ContentUris.withAppendedId(uri, row.getAsLong(MediaStore.Images.Media._ID));
	}

	@Override
	public String getType(Uri uri) {
		if (!isRow(uri)) {
			return MediaStore.Images.Media.CONTENT_TYPE;
		}
		ContentValues row = row(uri);
		return (row == null) ? null : row.getAsString(MediaStore.Images.Media.MIME_TYPE);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		ContentValues row = row(uri);
		if (row == null || row.getAsString(MediaStore.Images.Media.DATA) == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.Images.Media.DATA)),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
