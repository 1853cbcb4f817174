/*
 * Shows the images supplied by GalleryAdapter in a grid of square cells. When an item is tapped,
 * it returns that item's Uri to the calling activity as the result data with RESULT_OK, then
 * finishes. Cell size and vertical spacing are derived from the screen width at creation.
 */
package jp.co.calrolio.refacef;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import jp.co.calrolio.common.GalleryAdapter;

public class ImageViewer
	extends
		ActivityBase
	implements
		AdapterView.OnItemClickListener {
	private int		_mGridSize;

	/**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 画面の構築
		setContentView(R.layout.viewer);
		
		// GridLayoutの大きさを計算
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		int w = wm.getDefaultDisplay().getWidth();
		// Each cell gets an equal share of the width less 12 px, for example 720 px over 4 columns
		// gives 180 - 12 = 168.
		_mGridSize = ((w / Config.GRID_DIVNUM_H) - 12);

		// プロジェクトバーの設定
		setTopbar();

		// ナビゲーションバーの設定
		setBottombar();

		// イメージ一覧を取得
		GalleryAdapter adapter = new GalleryAdapter(this, _mGridSize, _mGridSize);

		// コンテントが０ならトースト表示
		if (adapter.getCount() == 0) {
			// The empty grid is still set up below; the toast only tells the user there is nothing
			// to pick.
			Resources res = getResources();
			String message = res.getString(R.string.message_no_target);
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
		
		// イメージ一覧を表示
		GridView grid = (GridView) findViewById(R.id.viewer_grid);
		grid.setAdapter(adapter);
		// A sixth of the width left over by the cells becomes the vertical spacing, with a minimum
		// of 1; with the figures above this is (720 - 672) / 6 = 8.
		int gap = (w - (_mGridSize * Config.GRID_DIVNUM_H)) / 6;
		if (gap < 1) {
			gap = 1;
		}
		grid.setVerticalSpacing(gap);
		grid.setOnItemClickListener(this);

		return;
	}
	
	/**
	 * finish
	 */
	@Override
	public void finish() {
		super.finish();
		
		return;
	}

	@Override
	public void onSave() {
	}
	
	@Override
	public void onReset() {
	}
	
	/**
	 * メニュー表示準備
	 */
	@Override
	public void onMenuVisible(Menu menu) {
		// Nothing on this screen can be saved or reset, so both menu items are disabled.
		menu.findItem(R.id.menu_save).setEnabled(false);
		menu.findItem(R.id.menu_reset).setEnabled(false);
	}

	/**
	 * プロジェクトバーの処理を行う(現在は処理なし)
	 * @param	-
	 * @return	-
	 */
	private void setTopbar() {
		return;
	}
	
	/**
	 * ナビゲーションバーの処理を行う(現在は処理なし)
	 * @param	-
	 * @return	-
	 */
	private void setBottombar() {
		return;
	}
	
	/**
	 * Item選択時の処理
	 * @param	parent : item表示Class
	 * @param	view : 選択されたview
	 * @param	position : 選択されたindex
	 * @param	id : view id
	 * @return	-
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Uri targetUri = (Uri) parent.getItemAtPosition(position);
		// A null item leaves the activity open and sets no result.
		if (targetUri != null) {
			Intent intent = new Intent();
			intent.setData(targetUri);
			setResult(RESULT_OK, intent);
			finish();
		}
		
		return;
	}
}
