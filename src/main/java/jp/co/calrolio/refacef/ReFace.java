/*
 * Lets the user pick a background image and a front image from the gallery. Each image is analysed
 * by a native call that finds a face and a skin color, and Detail is then opened to composite the
 * two. onCreate first copies the detection dictionary from assets and seeds the background with a
 * bundled sample, and only then wires the tap targets and buttons. Each selection is turned into a
 * scaled, rotated PNG work file in app storage and analysed inside a DetectFaceThread. DetectFace
 * lets one analysis run at a time and remembers one pending side. Results go into the shared
 * mCompositeImage, while status_back and status_front (none, analysing or complete) gate the
 * composite and swap buttons.
 */
package jp.co.calrolio.refacef;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ReFaceアクティビティ
 */

public class ReFace extends ActivityBase {
    static {
        // The native library is loaded when the class is loaded, so it is available before any
        // DetectFaceOneJNI call.
        System.loadLibrary("refacejni");
    }
	/**
	 * Native detection on the image at filename, using the dictionary at pathname_dictionary. The
	 * caller passes rect and color as output buffers and treats a false return as a detection
	 * failure. It is called only from the background thread in DetectFaceThread.
	 */
	public native boolean DetectFaceOneJNI(Rect rect,int[] color,String filename, String pathname_dictionary);

    /**
     * ステータス(初期状態)
     */
    private static final int ID_STATUS_NONE = 0;

    /**
     * ステータス(分析中)
     */
    private static final int ID_STATUS_ANALYSING = 1;

    /**
     * ステータス(分析完了)
     */
    private static final int ID_STATUS_COMPLETE = 2;

    /**
     * 分析対象(なし)
     */
    private static final int ID_TARGET_NONE = 0;

    /**
     * 分析対象(背景)
     */
    private static final int ID_TARGET_BACK = 1;

    /**
     * 分析対象(正面)
     */
    private static final int ID_TARGET_FRONT = 2;

	@Override
    public void onDestroy() {

		super.onDestroy();

		// 一時画像を削除する
		new TempImageManager().deleteTempImage();

		// グローバルなものを解放する
		mApp.Terminate();

	}

	/**
     * アプリケーション生成時処理
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reface);

		// 辞書ファイルを複写
		if(!InitDictionary())
		{
			// The dictionary copy must succeed first, because every detection passes its path to
			// the native call. On failure the out-of-memory and exit texts are shown and the app
			// finishes without wiring any views.
			Resources CommonResource = this.getResources();
			String buf_message = CommonResource.getString(R.string.message_out_of_memory)+"\n"+CommonResource.getString(R.string.message_exit);
			mApp.finishApplicationAlert(ReFace.this,buf_message);
            AppThrough.LogActivity("ReFace", "finish-ng11");
        }
		else
		{
			// Every work path is in the app's private files directory. This is the same place
			// openFileOutput writes the same resource names in MakeWorkImage, PrivideSampleBack
			// and InitDictionary, so the paths and the written files match.
			mApp.pathname_dictionary = getFilesDir().getPath() + "/" + getResources().getString(R.string.dictionary);
			mApp.pathname_small_back = getFilesDir().getPath() + "/" + getResources().getString(R.string.file_back);
			mApp.pathname_small_front = getFilesDir().getPath() + "/" + getResources().getString(R.string.file_front);
			mApp.pathname_sample_back = getFilesDir().getPath() + "/" + getResources().getString(R.string.sample_back);
			// pathname_swap is only a transit name, used by ButtonSwap_OnClick while it exchanges
			// the two work files.
			pathname_swap = getFilesDir().getPath() + "/" + getResources().getString(R.string.swap_tmp_file);

			detect_face = new DetectFace();
			if (detect_face == null) {
				Log.e("ReFace(ERR)","no DetectFace");
				Resources CommonResource = this.getResources();
				String buf_message = CommonResource.getString(R.string.message_out_of_memory)+"\n"+CommonResource.getString(R.string.message_exit);
				mApp.finishApplicationAlert(ReFace.this,buf_message);
                AppThrough.LogActivity("ReFace", "finish-ng12");
            }
			else
			{
				// The front starts empty. SetSampleBack needs pathname_small_back and
				// pathname_sample_back, so it must come after the path setup above.
				SetImputImageStatus(ID_TARGET_FRONT, ID_STATUS_NONE);
		   		if(!SetSampleBack())
				{
					Resources CommonResource = this.getResources();
					String buf_message = CommonResource.getString(R.string.message_out_of_memory)+"\n"+CommonResource.getString(R.string.message_exit);
					mApp.finishApplicationAlert(ReFace.this,buf_message);
                    AppThrough.LogActivity("ReFace", "finish-ng13");
                }
				else
				{
					is_change_image = true;

			        FrameLayout layout_back_view = (FrameLayout)findViewById(R.id.layout_back_view);
			        FrameLayout layout_back_title = (FrameLayout)findViewById(R.id.layout_back_title);
			        FrameLayout layout_front_view = (FrameLayout)findViewById(R.id.layout_front_view);
			        FrameLayout layout_front_title = (FrameLayout)findViewById(R.id.layout_front_title);
			        Button button_composite = (Button)findViewById(R.id.button_composite);
			        Button button_swap = (Button)findViewById(R.id.button_swap);

			        // The image area and the title of each side both open the picker for that
			        // side.
			        layout_back_view.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v){
			            	LayoutBack_OnClick();
			            }
			        });
			        layout_back_title.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v){
			            	LayoutBack_OnClick();
			            }
			        });
			        layout_front_view.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v){
			            	LayoutFront_OnClick();
			            }
			        });
			        layout_front_title.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v){
			            	LayoutFront_OnClick();
			            }
			        });
			        button_composite.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v){
			            	ButtonComposite_OnClick(true);
			            }
			        });
			        button_swap.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v){
			            	ButtonSwap_OnClick();
			            }
			        });

					// A banner ad view is appended at the end of the top layout once the other
					// views are wired.
					AdView adView = new AdView( this );
					adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
					adView.setAdSize(AdSize.BANNER);
					AdRequest adRequest = new AdRequest.Builder().build();
					LinearLayout layout_top = (LinearLayout) findViewById(R.id.layout_reface);
					layout_top.addView(adView);
					adView.loadAd(adRequest);

					//----------------------------------------------------------
					// 重要なタイミングで
					// アプリ起動アニメを停止する
					//----------------------------------------------------------
					if (m_ActType != Settings.OPENING_ACT_NOTHING)
					{
						AppThrough.ShowOpening(this);
					}
				}
		    }
		}
    }

    /**
     * [戻る]クリック処理
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // Both the down and up events of the back key are consumed by returning true. The app is
        // finished only on ACTION_UP, so one press finishes it once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            switch(event.getAction()){
                case KeyEvent.ACTION_UP:
                	mApp.finishApplicationNormal(ReFace.this);
                    AppThrough.LogActivity("ReFace", "finish-back");
                    break;
                default:
            }
        }else{
            return super.dispatchKeyEvent(event);
        }

        return true;
    }

    /**
     * 背景画像をタップした時の処理
     */
    private void LayoutBack_OnClick()
    {
		// A side that is still analysing cannot be re-picked, and the user gets a wait message
		// instead. An empty or completed side can be picked again.
		if(status_back != ID_STATUS_ANALYSING)
		{
       		StartSelectFile(ID_TARGET_BACK);
		}
		else
		{
			Resources CommonResource = this.getResources();
			String buf_message = CommonResource.getString(R.string.message_analyzing)+"\n"+CommonResource.getString(R.string.message_please_wait);
	        Toast toast = Toast.makeText(this,buf_message,Toast.LENGTH_SHORT);
			toast.show();
        }
    }

    /**
     * 正面画像をタップした時の処理
     */
    private void LayoutFront_OnClick()
    {
		// The same rule as LayoutBack_OnClick, applied to the front side.
		if(status_front != ID_STATUS_ANALYSING)
		{
       		StartSelectFile(ID_TARGET_FRONT);
		}
		else
		{
			Resources CommonResource = this.getResources();
			String buf_message = CommonResource.getString(R.string.message_analyzing)+"\n"+CommonResource.getString(R.string.message_please_wait);
	        Toast toast = Toast.makeText(this,buf_message,Toast.LENGTH_SHORT);
			toast.show();
        }
    }

    /**
     * 合成実行ボタンクリック処理
     *
     * @param animation		合成結果画面でアニメーションを行うかどうか
     */
    private void ButtonComposite_OnClick(boolean animation)
    {
		// The checks run in a fixed order: back before front, and empty before analysing. Only the
		// first unmet condition is reported, and Detail opens only when both sides are
		// ID_STATUS_COMPLETE.
		if(status_back == ID_STATUS_NONE)
		{
			Resources CommonResource = this.getResources();
			String buf_message = CommonResource.getString(R.string.message_select_back);
	        Toast toast = Toast.makeText(this,buf_message,Toast.LENGTH_SHORT);
			toast.show();
		}
		else if(status_back == ID_STATUS_ANALYSING)
		{
			Resources CommonResource = this.getResources();
			String buf_message = CommonResource.getString(R.string.message_getting_ready_back)+"\n"+CommonResource.getString(R.string.message_please_wait);
            Toast toast = Toast.makeText(this,buf_message,Toast.LENGTH_SHORT);
			toast.show();
		}
		else if(status_front == ID_STATUS_NONE)
		{
			Resources CommonResource = this.getResources();
			String buf_message = CommonResource.getString(R.string.message_select_front);
            Toast toast = Toast.makeText(this,buf_message,Toast.LENGTH_SHORT);
			toast.show();
		}
		else if(status_front == ID_STATUS_ANALYSING)
		{
			Resources CommonResource = this.getResources();
			String buf_message = CommonResource.getString(R.string.message_getting_ready_front)+"\n"+CommonResource.getString(R.string.message_please_wait);
            Toast toast = Toast.makeText(this,buf_message,Toast.LENGTH_SHORT);
			toast.show();
		}
		else
		{
            AppThrough.LogMemory();
			// MoveAutoPosition runs once after an image change (sample load, detection result or
			// swap). A repeated composite with no new image skips it.
			if(is_change_image)
			{
				mCompositeImage.MoveAutoPosition();
				is_change_image = false;
			}
			final Intent intent = new Intent(this, Detail.class);
			startActivity(intent);
			// The transition animation needs both the mDoAnimation setting and the caller's flag.
			// The button listener always passes true.
			if(mDoAnimation && animation)
			{
				overridePendingTransition(R.anim.enter, R.anim.exit);
			}
    	}
    }

    /**
     * 左右差し替えクリック処理
     */
    private void ButtonSwap_OnClick()
    {
		// Swap needs both sides fully analysed, because it exchanges the face rectangle and color
		// that mCompositeImage holds for each side.
		if((status_back != ID_STATUS_COMPLETE) || (status_front != ID_STATUS_COMPLETE))
		{
			Resources CommonResource = this.getResources();
			String buf_message = CommonResource.getString(R.string.message_invalid_select);
            Toast toast = Toast.makeText(this,buf_message,Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		// * 左右差し替えを依頼された状態(標準)
		//---------------------------------------------------------------------------------------------------------
		//								Back			Front
		// pathname_org...				back.org		front.org
		// orientation_org...			back.ori		front.ori
		// pathname_use...				back.use		front.use
		// mCompositeImage 				back(small)		front(small)
		// mApp.pathname_small_back		back.small
		// mApp.pathname_small_front					front.small
		//
		// 左右それぞれの画像情報を入れ替える
		//---------------------------------------------------------------------------------------------------------
        AppThrough.LogMemory();
		String super_tmp;
		int super_itmp;
		// The original paths and orientations are exchanged in memory. A later re-pick of the same
		// gallery file is then compared against the side that now shows it.
		super_tmp = pathname_org_back;
		pathname_org_back = pathname_org_front;
		pathname_org_front = super_tmp;
		super_itmp = orientation_org_back;
		orientation_org_back = orientation_org_front;
		orientation_org_front = super_itmp;

		File file_sbk = new File(mApp.pathname_small_back);
		File file_swp = new File(pathname_swap);
		File file_sfr = new File(mApp.pathname_small_front);
		// Three renames through pathname_swap exchange the two work files on disk.
		// pathname_use_back and pathname_use_front stay unchanged because they always name these
		// fixed small files, whose contents now belong to the other side.
		file_sbk.renameTo(file_swp);	//small.back	-> swap.org
		file_sfr.renameTo(file_sbk);	//small.front	-> small.back
		file_swp.renameTo(file_sfr);	//swap.org		-> small.front

		// Both faces and colors are copied out before either setter runs. The back therefore
		// receives the front's pre-swap values and the front receives the back's.
		Rect tmp_front_face = new Rect(mCompositeImage.GetFrontFace());
		int tmp_front_color = mCompositeImage.GetFrontColor();
		Rect tmp_back_face = new Rect(mCompositeImage.GetBackFace());
		int tmp_back_color = mCompositeImage.GetBackColor();

		mCompositeImage.SetBackImage(pathname_use_back,tmp_front_face,tmp_front_color);
		mCompositeImage.SetFrontImage(pathname_use_front,tmp_back_face,tmp_back_color);

		// Setting both statuses to complete again redraws each thumbnail from its work file, which
		// now holds the swapped image.
		SetImputImageStatus(ID_TARGET_BACK,ID_STATUS_COMPLETE);
		SetImputImageStatus(ID_TARGET_FRONT,ID_STATUS_COMPLETE);
		is_change_image = true;
        AppThrough.LogMemory();
	}

    /**
     * 保存クリック処理
     */
    @Override
    public void onSave()
    {
    	// 何もしない
    }

    /**
     * リセットクリック処理
     */
    @Override
    public void onReset()
    {
    	// 何もしない
    }

    /**
     * オプションメニュー表示時処理
     *
     * 「保存」、「リセット」はDisableにする
     *
     * @param menu
     */
    @Override
    public void onMenuVisible(Menu menu)
    {
        // This screen has nothing to save or reset, which matches the empty onSave and onReset.
        MenuItem item_save = menu.findItem(R.id.menu_save);
        item_save.setEnabled(false);

        MenuItem item_reset = menu.findItem(R.id.menu_reset);
        item_reset.setEnabled(false);
	}

	/**
     * 画像の状態を設定する
     *
     * @param id_target		設定対象
     * @param id_status		設定内容
     */
    private void SetImputImageStatus (int id_target, int id_status)
    {
    	// Any target other than ID_TARGET_BACK writes status_front, including an id that the
    	// switch below rejects before any view is touched.
    	if(id_target == ID_TARGET_BACK)
    	{
    		status_back = id_status;
    	}
    	else
    	{
    		status_front = id_status;
    	}
    	int id_message_text;
    	int id_message_image;
    	switch(id_target)
    	{
    	case ID_TARGET_BACK:
	        id_message_text = R.id.status_back;
	        id_message_image = R.id.image_back;
	        break;
    	case ID_TARGET_FRONT:
	        id_message_text = R.id.status_front;
	        id_message_image = R.id.image_front;
	        break;
    	default:
    		Log.e("ReFace(ERR)","invalid identifier");
    		return;
    	}

    	// Any status other than complete or analysing shows the no-image text.
    	int id_message;
    	switch(id_status)
    	{
    	case ID_STATUS_COMPLETE:
    		id_message = R.string.status_complete;
    		break;
    	case ID_STATUS_ANALYSING:
    		id_message = R.string.status_analysing;
    		break;
    	default:
    		id_message = R.string.status_no;
    		break;
    	}

        TextView ctrl_text = (TextView) findViewById(id_message_text);
        ctrl_text.setText(id_message);

        ImageView ctrl_view = (ImageView) findViewById(id_message_image);
    	switch(id_status)
    	{
    	// Only a completed side shows a thumbnail, decoded at full size from its work file. For
    	// none or analysing, the image view is set to GONE, so it takes no layout space.
    	case ID_STATUS_COMPLETE:
            Bitmap bitmap;
            AppThrough.LogMemory();
    		if(id_target == ID_TARGET_BACK)
    		{
            	bitmap = BitmapFactory.decodeFile(pathname_use_back);
    		}
    		else
    		{
            	bitmap = BitmapFactory.decodeFile(pathname_use_front);
    		}
            ctrl_view.setImageBitmap(bitmap);
            ctrl_view.setVisibility(View.VISIBLE);
            AppThrough.LogMemory();
    		break;
    	case ID_STATUS_NONE:
    	case ID_STATUS_ANALYSING:
    	default:
            ctrl_view.setVisibility(View.GONE);
    		break;
    	}
    }

    /**
     * 画像選択依頼処理
     *
     * @param id_target		Back/Frontどちらを選択するか
     */
    private void StartSelectFile (int id_target)
    {
    	// The target id doubles as the request code, so onActivityResult can tell the back pick
    	// (1) from the front pick (2).
    	Intent i = new Intent();
    	i.setType("image/*");
    	i.setAction(Intent.ACTION_PICK);
    	startActivityForResult(i, id_target);
    }

    /**
     * アルバム一覧で選択後処理
     *
     * @param requestCode	Back/FrontどちらのActivityから遷移したか
     * @param resultCode	結果コード
     * @param data			アルバム一覧からの返送データ
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns no data and is ignored. resultCode itself is not checked.
        if (data != null)
        {
        	Uri uri = data.getData();

            // パスを取得
            String[] colums = {MediaStore.MediaColumns.DATA,MediaStore.Images.ImageColumns.ORIENTATION};
            // The media store is asked for the file path and the rotation in degrees. That
            // rotation is later handed to Matrix.postRotate in MakeWorkImage.
            Cursor cursor = getContentResolver().query(uri, colums, null, null, null);
            cursor.moveToFirst();

            int index_path = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            int index_orientation = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
            String pathname = cursor.getString(index_path);
            int orientation = cursor.getInt(index_orientation);
            cursor.close();
            boolean isNormal = true;
        	if (pathname == null)
        	{
            	// パスが取れないものは一時領域に画像を生成
            	TempImageManager imgMgr = new TempImageManager();
            	// For items with no file path, the image is decoded from the URI and saved as a
            	// PNG under a fixed name for the side. The stored original path is set to null so
            	// that the equality check in FinishSelectFile always sees a change and runs
            	// detection, even though the temp name is the same every time.
            	isNormal = imgMgr.createTempImage(requestCode, uri);
            	if (isNormal) {
            		pathname = imgMgr.getTempImagePath(requestCode);
                	if (ID_TARGET_BACK == requestCode)
                	{
                		pathname_org_back = null;	// バックアップはnullで保持
                	}
                	else
                	{
                		pathname_org_front = null;	// バックアップはnullで保持
                	}
            	}
        	}

            // The invalid-image message appears only when the temp copy failed. A path from the
            // media store goes straight on.
            if (!isNormal)
            {
    			Toast.makeText(ReFace.this, getResources().getString(R.string.message_invalid_image), Toast.LENGTH_SHORT).show();
            }
            else
            {
            	FinishSelectFile(requestCode, pathname, orientation);
            }
        }
    }

    /**
     * アルバム一覧で選択後処理(パス取得後)
     *
     * @param requestCode	Back/FrontどちらのActivityから遷移したか
     * @param pathname		パス
     * @param orientation	画像の向き
     */
    private void FinishSelectFile (int requestCode, String pathname, int orientation)
    {
		switch(requestCode)
		{
		case ID_TARGET_BACK:
			// Picking the same file again skips detection and keeps the current result. A
			// different path first replaces the stored original and its orientation, because
			// MakeWorkImage reads both from these fields once Detect starts the thread.
			if(!pathname.equals(pathname_org_back))
			{
				pathname_org_back = pathname;
				orientation_org_back = orientation;
            	detect_face.Detect(ID_TARGET_BACK);
			}
			break;
		case ID_TARGET_FRONT:
			if(!pathname.equals(pathname_org_front))
			{
				pathname_org_front = pathname;
				orientation_org_front = orientation;
            	detect_face.Detect(ID_TARGET_FRONT);
			}
			break;
		default:
			Log.e("Reface(ERR)","unknown request");
			break;
		}
    }

    /**
     * ワークイメージ生成処理
     *
     * @param target	生成対象
     * @return			成功失敗
     */
    private boolean MakeWorkImage (int target)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight, so no pixels are allocated while
        // the sample size is chosen.
        options.inJustDecodeBounds = true;
        AppThrough.LogMemory();
        if(target == ID_TARGET_BACK)
        {
            BitmapFactory.decodeFile(pathname_org_back, options);
        }
        else
        {
            BitmapFactory.decodeFile(pathname_org_front, options);
        }
        AppThrough.LogMemory();
        int original_size = options.outWidth * options.outHeight;
        // The chosen power-of-two sample size is the smallest one whose pixel count fits within
        // four times mMaxInputPixels; the remaining excess is removed by the exact scale below.
        // For example, with a limit of 1,000,000 pixels, a 4000x3000 image (12,000,000) fails at
        // sample 1 and gives 3,000,000 at sample 2, so it is decoded at 2000x1500.
        if(original_size > mMaxInputPixels)
        {
	        long sample;
	        // sample is a long, so sample*sample cannot overflow before the loop bound of 2^30
	        // ends the search.
	        for(sample = 1 ; sample < 1024L*1024L*1024L ; sample = sample<<1)
		    {
            	int sampled_size = (int)(original_size / (sample*sample));
            	if(sampled_size <= (mMaxInputPixels*4))
            	{
            		break;
            	}
	        }
	        options.inSampleSize = (int)sample;
        }
        else
        {
            options.inSampleSize = 1;
        }
        options.inJustDecodeBounds = false;
        AppThrough.LogMemory();
        Bitmap open_image;
        Bitmap use_image;
        int orientation;
        if(target == ID_TARGET_BACK)
        {
        	open_image = BitmapFactory.decodeFile(pathname_org_back, options);
            orientation = orientation_org_back;
        }
        else
        {
        	open_image = BitmapFactory.decodeFile(pathname_org_front, options);
            orientation = orientation_org_front;
        }
        if(open_image == null)
        {
        	return false;
        }
        AppThrough.LogMemory();
        int sampled_size = open_image.getHeight() * open_image.getWidth();
        Matrix matrix = new Matrix();
        // If the decoded image still exceeds the limit, both axes are scaled by the square root of
        // the pixel ratio, so the area lands near mMaxInputPixels. Continuing the example,
        // 1,000,000 / 3,000,000 is 0.333, and its root, 0.577, turns 2000x1500 into about
        // 1155x866.
        if(sampled_size > mMaxInputPixels)
        {
        	float zoom = ((float) mMaxInputPixels) / (open_image.getWidth()* open_image.getHeight());
        	zoom = FloatMath.sqrt(zoom);
        	matrix.postScale(zoom,zoom);
        }
        // Rotation is applied after the scale, so the work file is upright according to the media
        // store orientation. createBitmap then builds the final filtered image from the matrix.
        matrix.postRotate(orientation);
        use_image = Bitmap.createBitmap(open_image, 0, 0, open_image.getWidth(), open_image.getHeight(), matrix, true);
        int out_id;
        boolean result;
        if(target == ID_TARGET_BACK)
        {
            out_id = R.string.file_back;
        }
        else
        {
            out_id = R.string.file_front;
        }
		try
		{
            String out_filename = getResources().getString(out_id);
			FileOutputStream out = openFileOutput(out_filename, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality value of 100 has no effect. This file is what the
            // native detector, mCompositeImage and the thumbnails read.
            use_image.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            result = true;
       	}
		catch (IOException e)
		{
			result = false;
		}
		catch (SecurityException e)
		{
			Log.e("Reface(WARN)", "SE(mwi)="+e.getMessage());
			result = false;
		}
        // The use path always names the fixed small file for the side. The returned flag is what
        // tells the caller whether that file was written.
        if(target == ID_TARGET_BACK)
        {
            pathname_use_back = mApp.pathname_small_back;
        }
        else
        {
            pathname_use_front = mApp.pathname_small_front;
        }
        AppThrough.LogMemory();
		// Both bitmaps are recycled before returning because only the file is used afterwards. A
		// garbage collection is then requested.
		if (use_image != null)
		{
			use_image.recycle();
		}
		if (open_image != null)
		{
        	open_image.recycle();
		}
        Runtime.getRuntime().gc();
        AppThrough.LogMemory();
		return result;
    }

    /**
     * サンプル背景画像設定処理
     *
     * サンプル背景画像を背景画像としてセットする
     *
     * @return        動作結果(true=成功、false=不正)
     */
    private boolean SetSampleBack ()
    {
        // リソースから読み込んでファイルに出力
        if(PrivideSampleBack())
        {
        	// The sample becomes the back side's original, and its work image is the copy
        	// PrivideSampleBack has just written. No MakeWorkImage or detection runs for it: a
        	// fixed face rectangle and color are supplied directly, with orientation 0.
        	pathname_org_back = mApp.pathname_sample_back;
            pathname_use_back = mApp.pathname_small_back;
	        orientation_org_back = 0;
			if(!mCompositeImage.SetBackImage(pathname_use_back, new Rect(130,98,253,221), 0xC07824))
			{
		        Log.e("ReFace(ERR)","SSB-SBI");
		        return false;
			}
			else
			{
				SetImputImageStatus(ID_TARGET_BACK, ID_STATUS_COMPLETE);
				is_change_image = true;
		        return true;
			}
        }
        else
        {
        	return false;
        }
    }

    /**
     * サンプル背景画像生成
     *
     * 資源から読み込んでファイルに出力
     *
     * @return        動作結果(true=成功、false=不正)
     */
    private boolean PrivideSampleBack ()
    {
		Resources res = this.getResources();

        try {
            // The raw resource is streamed once into two files: the sample original and the back
            // work file that mCompositeImage reads.
            FileOutputStream output = openFileOutput(res.getString(R.string.sample_back), Context.MODE_PRIVATE);
            FileOutputStream output2 = openFileOutput(res.getString(R.string.file_back), Context.MODE_PRIVATE);
            byte[] buffer = new byte[4096];
	        // 資源から背景画像を取得
	        InputStream input = res.openRawResource(R.drawable.monalisa);
	        for (;;)
	        {
		        // read returns -1 at end of stream. A value of 0 would also stop the copy.
		        int readsize = input.read(buffer);
		        if (readsize <= 0) break;
	            output.write(buffer, 0, readsize);
	            output2.write(buffer, 0, readsize);
	        }
	        input.close();
            output.flush();
            output.close();
            output2.flush();
            output2.close();
        }
        catch (FileNotFoundException e)
		{
			Log.e("ReFace(ERR)", "FNFE(id)="+e.getMessage());
			return false;
		}
		catch (IOException e)
		{
			Log.e("ReFace(ERR)", "IOE(id)="+e.getMessage());
			return false;
		}
		catch (SecurityException e)
		{
			Log.e("Reface(WARN)", "SE(id)="+e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * アプリケーション起動時辞書出力
	 *
	 * @return    動作結果(true=成功、false=不正)
	 */
	private boolean InitDictionary()
	{
		Resources res = this.getResources();
		String filename = res.getString(R.string.dictionary);
        try {
            // The asset parts, named 1_ plus the dictionary name, 2_ plus the name and so on, are
            // appended in order into one output file. With a loop bound of 1, only the part
            // prefixed 1_ is read.
            FileOutputStream output = openFileOutput(filename, Context.MODE_PRIVATE);
            byte[] buffer = new byte[4096];

	        for (int files = 1 ; files <= 1 ; files++)
	        {
		        String inputname = files + "_" + filename;
   				InputStream input = getAssets().open(inputname, AssetManager.ACCESS_STREAMING);
		        for (;;)
		        {
			        int readsize = input.read(buffer);
			        if (readsize <= 0) break;
		            output.write(buffer, 0, readsize);
		        }
		        input.close();
	        }
            output.flush();
            output.close();
        }
        catch (FileNotFoundException e)
		{
			// Any failure returns false, and onCreate then shows the exit message and finishes the
			// app.
			Log.e("ReFace(ERR)", "FNFE(id)="+e.getMessage());
			return false;
		}
		catch (IOException e)
		{
			Log.e("ReFace(ERR)", "IOE(id)="+e.getMessage());
			return false;
		}
		catch (SecurityException e)
		{
			Log.e("Reface(WARN)", "SE(id)="+e.getMessage());
			return false;
		}
		return true;
	}

    /**
     * Created once in onCreate. onPostExecute reports each result through it.
     */
    private DetectFace detect_face;
	/**
	 * The gallery file chosen for each side, or null after a temp copy. FinishSelectFile compares
	 * against these to skip repeated picks.
	 */
	private String pathname_org_back;
	private String pathname_org_front;
	/**
	 * The small work files fed to the detector, to mCompositeImage and to the thumbnails.
	 */
	private String pathname_use_back;
	private String pathname_use_front;
	private String pathname_swap;


    /**
     * アルバム選択された画像の情報保持
     */
    private int orientation_org_back;
    private int orientation_org_front;

    /**
     * Set whenever a side's image changes. ButtonComposite_OnClick clears it after
     * MoveAutoPosition.
     */
    private boolean is_change_image;

    /**
     * 保持ステータス
     */
    private int status_back;
    /**
     * status_back and status_front hold ID_STATUS_* values and are written only through
     * SetImputImageStatus. Both start at 0, which is ID_STATUS_NONE.
     */
    private int status_front;

    /**
     * 顔推定
     *
     * この処理では主にUIに制御にかかわる処理を行う
     *
     * 顔推定処理はスレッドを用いてUI動作とは非同期に実行する。
     * 実行中に別の対象が要求された場合は予約しておき、
     * 実行完了後に処理する。
     */
    public class DetectFace
    {
    	/**
    	 * status and the target fields are changed only on the UI thread: Detect is reached from
    	 * onActivityResult and from OnDetectFinished, which runs from onPostExecute. No locking is
    	 * used.
    	 */
    	private static final int STATUS_IDOL = 0;
    	private static final int STATUS_DETECT = 1;
		boolean exit_flag = false;
    	int status = STATUS_IDOL;
    	int target_current = ID_TARGET_NONE;
    	/**
    	 * Only one pending target is kept. A second request made while busy overwrites the first,
    	 * and requesting the running side again queues it to run once more.
    	 */
    	int target_reserve = ID_TARGET_NONE;

    	/**
    	 * 分析実行依頼
    	 *
    	 * @param id_target		分析実行対象
    	 */
    	public void Detect (int id_target)
    	{
	        // The side shows as analysing at once, even when its work is only queued.
	        SetImputImageStatus(id_target, ID_STATUS_ANALYSING);

        	if(status == STATUS_IDOL)
            {
        		target_current = id_target;
            	status = STATUS_DETECT;
            	// DetectFaceThread receives the target id as its only parameter.
            	new DetectFaceThread().execute(id_target);
        	}
            else
            {
            	// 実行中なので予約しておく
            	target_reserve = id_target;
            }
    	}

    	/**
    	 * 処理完了時アクション
    	 *
    	 * @param face    処理結果
		 */
    	public void OnDetectFinished (DetectFaceThreadData face)
    	{
			if(face == null)
			{
				Log.e("Reface(ERR)","what happened!(001)");
			}

			boolean result = true;
			int cause = R.string.message_out_of_memory;
			// With R_OK, result stays true only if mCompositeImage accepts the rectangle and
			// color[0]. The failure codes leave result true, and the result-code test below
			// catches them.
			switch(face.result)
			{
			case DetectFaceThreadData.R_OK:
		        if(target_current == ID_TARGET_BACK)
		        {
		        	result = mCompositeImage.SetBackImage(pathname_use_back,face.rect,face.color[0]);
		        }
		        else
		        {
		            result = mCompositeImage.SetFrontImage(pathname_use_front,face.rect,face.color[0]);
		        }
		        if(result)
		        {
		            SetImputImageStatus(target_current, ID_STATUS_COMPLETE);
		            is_change_image = true;
		        }
		        else
		        {
		        	Log.e("Reface(ERR)","no memory(Set#Image)"+target_current);
		        	cause = R.string.message_out_of_memory;
		        }
				break;
			case DetectFaceThreadData.R_NG_DETECT:
	        	cause = R.string.message_detect_failed;
				break;
			case DetectFaceThreadData.R_NG_FILE:
			default:
	        	Log.e("Reface(ERR)","no memory(Move#Image)"+target_current);
	        	cause = R.string.message_out_of_memory;
				break;
			}

			// Any failure empties that side and shows the cause together with a prompt to pick
			// that side again, as a long toast.
			if(!result || face.result != DetectFaceThreadData.R_OK)
			{
		        SetImputImageStatus(target_current, ID_STATUS_NONE);
				int detect_retry_guide = R.string.message_select_back;
				if(target_current != ID_TARGET_BACK)
				{
					detect_retry_guide = R.string.message_select_front;
				}
				Resources CommonResource = getResources();
		        String buf_message = CommonResource.getString(cause)+"\n"+CommonResource.getString(detect_retry_guide);
		        Toast toast = Toast.makeText(ReFace.this, buf_message, Toast.LENGTH_LONG);
				toast.show();
			}
        	// The detector is marked idle before the reserve is handled, so Detect starts a new
        	// thread instead of queueing again. The reserve is cleared only after that call has
        	// started the run.
        	status = STATUS_IDOL;
        	target_current = ID_TARGET_NONE;
        	if(target_reserve != ID_TARGET_NONE)
        	{
        		Detect(target_reserve);
        		target_reserve = ID_TARGET_NONE;
        	}
    	}
    }

    /**
	 * ワークスレッドデータ
	 */
	public class DetectFaceThreadData {
		/**
		 * rect and color are output buffers filled by the native call. color has one slot so that
		 * the skin color can be written back through the array.
		 */
		public Rect rect = new Rect();			// 顔座標
		public static final int R_OK = 0;
		public static final int R_NG_DETECT = -1;
		public static final int R_NG_FILE = -2;
		/**
		 * Stays R_OK unless MakeWorkImage or the detection fails. Both failure codes are negative.
		 */
		int result;
		public int[] color = new int[1];		// 肌の色
	}

    /**
     * 顔推定スレッド
     */
    private class DetectFaceThread extends AsyncTask<Integer, Void, DetectFaceThreadData>
    {
		@Override
		protected DetectFaceThreadData doInBackground(Integer... params) {
			// Runs off the UI thread, so the bitmap work and the native detection do not block the
			// screen. It reads the original path and orientation that FinishSelectFile stored
			// before Detect started the task.
			int target = params[0];

			DetectFaceThreadData face = new DetectFaceThreadData();
			face.result = DetectFaceThreadData.R_OK;
			if(!MakeWorkImage(target))
			{
				// ワークファイルの生成に失敗
				face.result = DetectFaceThreadData.R_NG_FILE;
			}
			else
			{
				// 肌の色と顔座標
				String filename = (target==ID_TARGET_BACK)?pathname_use_back:pathname_use_front;
				// The work file just written for the side is the detection input.
				if(!DetectFaceOneJNI(face.rect, face.color, filename, mApp.pathname_dictionary))
				{
					face.result = DetectFaceThreadData.R_NG_DETECT;
				}
			}
			return face;
		}
        /**
         * スレッドの処理が完了した後にUIスレッド上で実行する処理
         *
         * @param face    スレッドの処理結果
         */
	    @Override
	    protected void onPostExecute(DetectFaceThreadData face)
	    {
	    	// onPostExecute runs on the UI thread, so OnDetectFinished can update views and start
	    	// the next queued detection.
	    	detect_face.OnDetectFinished(face);
	    }
    }

    /**
     * 一時画像管理
     */
    public class TempImageManager {
    	/**
    	 * Indexed by target id: slot 1 is the back and slot 2 is the front. Slot 0 matches
    	 * ID_TARGET_NONE and is skipped by deleteTempImage.
    	 */
    	private String[] _mFacePath = new String[]{"", "_RF_Back.png", "_RF_Front.png"};

    	public String getTempImagePath(int target_id) {
    		if (_mFacePath.length < target_id) return null;
    		// The path is built from the application context's files directory, which is where
    		// openFileOutput in createTempImage writes.
    		return mApp.getBaseContext().getFilesDir().getPath() + "/" + _mFacePath[target_id];
    	}

    	/**
    	 * 一時画像処理
    	 *
    	 * @param target_id		生成対象
    	 * @param uri			画像のURI
    	 * @return				成功失敗
    	 */
    	public boolean createTempImage(int target_id, Uri uri)
    	{
    		boolean result = false;
    		Bitmap bmp = null;
    		if (_mFacePath.length < target_id) return result;

            try{
                // The full image is decoded from the content URI with no downsampling.
                // MakeWorkImage shrinks it later.
                bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                if (bmp == null) return result;

                String out_filename = _mFacePath[target_id];
    			FileOutputStream out = openFileOutput(out_filename, Context.MODE_PRIVATE);

                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

                out.flush();
                out.close();
                result = true;
        	}
            catch (IOException e)
            {
            }
    		catch (SecurityException e)
    		{
    			Log.e("Reface(WARN)", "SE(mwi)="+e.getMessage());
    		}
    		// The bitmap is recycled on both the success and the failure path, because only the
    		// PNG is kept.
    		if (bmp != null)
			{
    			bmp.recycle();
			}
    		Runtime.getRuntime().gc();
	        AppThrough.LogMemory();

    		return result;
    	}

    	public void deleteTempImage() {
        	//一時画像ファイルの削除
    		for (int i = 1; i < _mFacePath.length; i++)
    		{
                // deleteFile returns false for a missing file instead of throwing, so a side that
                // never needed a temp copy needs no special case.
                deleteFile(_mFacePath[i]);
    		}
    	}
    }

}
