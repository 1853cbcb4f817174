// Stand-in for the device's media store (the provider of authority "media"), which Robolectric
// lacks. It keeps the rows of each volume (internal, external) in memory and opens the file that a
// row's DATA names. The host registers it (Robolectric.setupContentProvider), not the app.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
	private static final String[] COLUMNS = {
		MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
		MediaStore.Images.Media.TITLE, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE,
		MediaStore.Images.Media.ORIENTATION
	};

	private final Map<String, List<ContentValues>> mVolumes = new HashMap<String, List<ContentValues>>();
	private long mNextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	// content://media/<volume>/images/media, or a row: .../media/<id>
	private List<ContentValues> rows(Uri uri) {
		String volume = uri.getPathSegments().get(0);
		if (!mVolumes.containsKey(volume)) {
			mVolumes.put(volume, new ArrayList<ContentValues>());
		}
		return mVolumes.get(volume);
	}

	private boolean isRow(Uri uri) {
		return uri.getPathSegments().size() > 3;
	}

	private ContentValues row(Uri uri) {
		long id = ContentUris.parseId(uri);
		for (ContentValues row : rows(uri)) {
			if (row.getAsLong(MediaStore.Images.Media._ID) == id) {
				return row;
			}
		}
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = (projection != null) ? projection : COLUMNS;
		MatrixCursor cursor = new MatrixCursor(columns);
		for (ContentValues row : rows(uri)) {
			if (isRow(uri) && row != row(uri)) {
				continue;
			}
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = row.get(columns[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put(MediaStore.Images.Media._ID, mNextId++);
		rows(uri).add(row);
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
		ContentValues row = isRow(uri) ? row(uri) : null;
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
