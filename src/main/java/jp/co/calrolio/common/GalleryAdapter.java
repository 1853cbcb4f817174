/*
 * Lists every image the media store reports on the internal and then the external volume, and
 * serves them to an adapter-backed view as orientation-corrected thumbnails. The constructor fills
 * the item list once through loadItems, so getCount, getItem and getItemId all read from that
 * fixed snapshot. Each item keeps its volume's content Uri with the row id appended. getView
 * passes that Uri to the content resolver to load a thumbnail, rotates it by the stored
 * orientation, then center-crops it to the cell size given at construction.
 */
package jp.co.calrolio.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter
{
	// Private data.
	private ArrayList<GalleryItem> _mItems = new ArrayList<GalleryItem>();
	private ContentResolver _mContentResolver = null;
	private Context _mContext = null;
	/**
	 * Target size in pixels for extractThumbnail; these defaults are always replaced by the
	 * constructor arguments.
	 */
	private int _mCellWidth = 200;
	private int _mCellHeight = 200;

	//----------------------------------------------------------------------------------------------
	// Constructer.
	//----------------------------------------------------------------------------------------------
	public GalleryAdapter(Context context, int cellWidth, int cellHeight)
	{
		_mContentResolver = context.getContentResolver();
		_mContext = context;
		_mCellWidth = cellWidth;
		_mCellHeight = cellHeight;

		// The internal volume is queried before the external one, so its images take the lower
		// positions; e.g. 3 internal and 5 external rows give positions 0-2 and 3-7.
		loadItems(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		loadItems(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	}

	//----------------------------------------------------------------------------------------------
	// @Override method of the BaseAdapter.
	//----------------------------------------------------------------------------------------------
	@Override
	public int getCount()
	{
		return _mItems.size();
	}

	//----------------------------------------------------------------------------------------------
	// @Override method of the BaseAdapter.
	//----------------------------------------------------------------------------------------------
	@Override
	public Object getItem(int position)
	{
		Uri itemUri = null;

		// A position at or past the end yields null rather than an item Uri.
		if (_mItems.size() > position)
		{
			GalleryItem item = _mItems.get(position);
			if (item != null)
			{
				itemUri = item.getUri();
			}
		}

		return itemUri;
	}

	//----------------------------------------------------------------------------------------------
	// @Override method of the BaseAdapter.
	//----------------------------------------------------------------------------------------------
	@Override
	public long getItemId(int position)
	{
		long itemId = 0;

		// Returns the media store row id, or 0 when the position is at or past the end or the
		// entry is null.
		if (_mItems.size() > position)
		{
			GalleryItem item = _mItems.get(position);
			if (item != null)
			{
				itemId = item.getID();
			}
		}

		return itemId;
	}

	//----------------------------------------------------------------------------------------------
	// @Override method of the BaseAdapter.
	//----------------------------------------------------------------------------------------------
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView retView;
		if (convertView == null)
		{
			// New a view.
			retView = new ImageView(_mContext);
		}
		else
		{
			// Reuse an existing view.
			retView = (ImageView)convertView;
		}

		// CENTER shows the bitmap unscaled, so the cell size passed to extractThumbnail below
		// decides what is displayed.
		retView.setScaleType(ImageView.ScaleType.CENTER);

		GalleryItem item = _mItems.get(position);
		if (item != null)
		{
			// The thumbnail is looked up by the item's own Uri, so that an internal item gets its own,
			// in the mini size (512x384); none when it can't be made.
			Bitmap thumbnail = null;
			try
			{
				thumbnail = _mContentResolver.loadThumbnail(item.getUri(), new Size(512, 384), null);
			}
			catch (IOException e)
			{
			}
			// Rotation is applied only for a nonzero orientation, so upright images skip the extra
			// bitmap copy; a 90 degree value turns a landscape thumbnail into a portrait one
			// before cropping.
			if (thumbnail != null && item.getOrientation() != 0)
			{
				// Set rotation matrix.
				Matrix matrix = new Matrix();
				matrix.setRotate(item.getOrientation());

				// Rotate the thumbnail image.
				thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, false);
			}
			// extractThumbnail scales and center-crops to exactly the cell size, so every cell
			// shows the same dimensions whatever the rotation.
			retView.setImageBitmap(ThumbnailUtils.extractThumbnail(thumbnail, _mCellWidth, _mCellHeight));
		}

		return retView;
	}

	//----------------------------------------------------------------------------------------------
	/// Load items which have gallery contents.
	//----------------------------------------------------------------------------------------------
	private void loadItems(Uri contentUri)
	{
		// All-null arguments ask for every column of every row in the provider's default order.
		String[] columns = null;
		String where = null;
		String[] args = null;
		String sort = null;

		// Get cursor object.
		Cursor cursor = _mContentResolver.query(contentUri, columns, where, args, sort);
		if (cursor == null)
		{
			// The volume is not available, e.g. unmounted.
			return;
		}

		// Extract content vector.
		while (cursor.moveToNext())
		{
			// Get cursor items.
			long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			// ORIENTATION is in degrees; it is stored per item and applied only when getView
			// builds the thumbnail.
			int orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));

			// Create new item.
			_mItems.add(new GalleryItem(contentUri, id, orientation));
		}

		// The items hold only copies of the id and orientation, so the cursor can be closed once
		// the loop ends.
		cursor.close();
	}

	//------------------------------------------------------------------------
	// Private class.
	//------------------------------------------------------------------------
	private class GalleryItem
	{
		// Private data.
		long _mID = 0;
		Uri _mUri = null;
		int _mOrientation = 0;

		// Constructer.
		public GalleryItem(Uri itemUri, long id, int orientation)
		{
			_mID = id;
			// The item Uri is the volume Uri plus the id as its last path segment; e.g. id 42 on
			// the external volume gives the external images Uri ending in /42.
			_mUri = Uri.withAppendedPath(itemUri, Long.toString(_mID));
			_mOrientation = orientation;
		}

		// Accessor.
		public long getID()
		{
			return _mID;
		}

		// Accessor.
		public Uri getUri()
		{
			return _mUri;
		}

		// Accessor.
		public int getOrientation()
		{
			return _mOrientation;
		}
	}
}
