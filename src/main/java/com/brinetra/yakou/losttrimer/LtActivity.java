/*
 * Lets the user calibrate crop margins from one chosen screenshot, then crop other screenshots
 * with those margins, whether they are picked in the app or shared into it. onCreate builds
 * LtAnalyze from saved preferences and enables the trim button only once calibration exists.
 * Picker results return through onActivityResult, keyed by request code. REQUEST_INI runs the
 * analysis on the file's path, while REQUEST_TRIM decodes the picked stream, crops it with
 * LtCommon.cutPicture, saves it under the "_trim" name and scans it into the gallery. Shared
 * images go through handleImage, which accepts only images whose media folder name matches the end
 * of the calibrated directory.
 */
package com.brinetra.yakou.losttrimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * メインのアクティビティ
 * @see Activity
 */
public class LtActivity extends Activity implements View.OnClickListener{
	//クラス名(ログ等で使用)
	private static final String TAG = "LtActivity";

	//インテントのリクエストコード
	private static final int REQUEST_INI = 0;
	/**
	 * The request codes tell picker results apart in onActivityResult; both buttons launch the
	 * same picker intent built in onClick.
	 */
	private static final int REQUEST_TRIM = 1;

	//ボタン等
	private Button btnIni = null;
	private Button btnTrim = null;
	/**
	 * The checkbox is read only when calibrating, where it is passed to LtAnalyze.exec; at startup
	 * it shows the saved tablet flag.
	 */
	private CheckBox chkTablet = null;

	//画像解析クラス
	private LtAnalyze ltAnalyze;

	/**
	 * 生成時処理
	 * @param savedInstanceState 状態復帰用データ
	 * @see Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		//継承元を実行
		super.onCreate(savedInstanceState);

		//レイアウトを設定
		this.setContentView(R.layout.activity_main);

		//画像解析クラスを生成
		ltAnalyze = new LtAnalyze(getApplicationContext());

		//ボタン等のイベント設定
		btnIni = findViewById(R.id.btnIni);
		btnIni.setOnClickListener(this);

		btnTrim = findViewById(R.id.btnTrim);
		btnTrim.setOnClickListener(this);

		chkTablet = findViewById(R.id.chkTablet);

		//初期化済みでない場合は、トリミングボタンは無効とする
		btnTrim.setEnabled(ltAnalyze.isInitial());
		//タブレットチェック状態を反映
		chkTablet.setChecked(ltAnalyze.isTablet());

		//インテントを受信
		Intent intent = getIntent();
		// Shared content arrives either as ACTION_SEND with one stream or as ACTION_SEND_MULTIPLE
		// with a list. Both need calibration first, because cropping uses the stored margins.
		String action = intent.getAction();
		String type = intent.getType();

		try{
			if (Intent.ACTION_SEND.equals(action) && type != null) {
				//画像を受け取った場合・・・画像をトリミングする
				if(!ltAnalyze.isInitial()){
					showDialog("初期設定が行われていません");
				}else{
					//1枚だけ送られてくる
					if(type.equals("image/png")){
						// A single share is handled only when its type is exactly image/png; any
						// other type does nothing and shows no message.
						Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
						handleImage(uri);
					}
				}
			}else if(Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null){

				//初期化チェック
				if(!ltAnalyze.isInitial()){
					showDialog("初期設定が行われていません");
				}else{
					// Multiple shares accept any image/ subtype, unlike the single-share branch.
					if(type.startsWith("image/")){
						ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
						for(Uri uri : uriList){
							handleImage(uri);
						}
					}
				}
			}
		}catch(Exception e){
			// Any exception that escapes handleImage stops the loop, and images already processed
			// keep their saved output.
			e.printStackTrace();
			showDialog("画像を読み込めませんでした");
		}
	}

	/**
	 * 画像トリミング処理
	 * @param uri 画像のURI
	 */
	private void handleImage(Uri uri){
		// A null URI is skipped without a dialog.
		if(uri != null){
			Log.v(TAG,"intent start");
			//画像データを取得
			Bitmap mapOrg = null;
			try{
				// If decoding throws, the dialog is shown and mapOrg stays null, so the rest of
				// the method is skipped.
				mapOrg = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
			}catch(Exception e){
				e.printStackTrace();
				showDialog("画像を読み込めませんでした");
			}

			if(mapOrg != null){

				//ファイル名を取得
				Cursor cursor = MediaStore.Images.Media.query(getContentResolver(),
																uri,
																new String[] {MediaStore.Images.ImageColumns.DISPLAY_NAME,
																		MediaStore.Images.ImageColumns.TITLE,
																		MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME},
																null,
																null);
				// Column 0 is DISPLAY_NAME and column 2 is BUCKET_DISPLAY_NAME, the folder name;
				// TITLE at index 1 is queried but not read.
				cursor.moveToFirst();

				String fileOrg = cursor.getString(0);
				// The folder name is matched against the end of the calibrated path, so a saveDir
				// ending in "/Pictures/Screenshots" accepts bucket "Screenshots".
				String fileDir = cursor.getString(2);
				cursor.close();

				//念のため、ディレクトリを確認
				if (ltAnalyze.getSaveDir().endsWith(fileDir)) {

					//保存先
					String fileSave = LtCommon.getSaveName(ltAnalyze.getSaveDir() + LtCommon.FILE_PATH_SEPARATOR + fileOrg);
					Bitmap mapCut = LtCommon.cutPicture(mapOrg, ltAnalyze);
					boolean saved = LtCommon.savePicture(mapCut, fileSave);

					// The cropped bitmap is freed whether or not the save worked; mapOrg is freed
					// below on both directory branches.
					mapCut.recycle();

					if(saved){
						setTrimToGallery(fileSave);

						showDialog(fileSave + "\nを作成しました");
					}else{
						showDialog(fileSave + "\nを保存できませんでした");
					}

				}else{
					//スクショディレクトリ以外は対象外
					showDialog("スクリーンショット以外には未対応です");
				}
				mapOrg.recycle();
			}
		}
	}

	/**
	 * 各種クリック時の処理
	 * @param view ビュー
	 * @see View.OnClickListener#onClick(View)
	 */
	@Override
	public void onClick(View view) {

		//画像選択用のインテント
		Intent intent = new Intent();
		// Only the request code differs between the two buttons, and the picker offers only PNG
		// files.
		intent.setType("image/png");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		switch(view.getId()){

			case R.id.btnTrim:
				//トリミングボタン

				//画像選択
				startActivityForResult(intent,REQUEST_TRIM);
				break;

			case R.id.btnIni:
				//初期設定ボタン

				//初期設定ボタンから、ファイル選択を呼び出す
				startActivityForResult(intent, REQUEST_INI);
				break;

			default:
				break;
		}

	}

	/**
	 * インテントの復帰処理
	 * @param requestCode リクエストコード
	 * @param resultCode 結果コード
	 * @param data データ
	 * @see Activity#onActivityResult(int, int, Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and non-OK results, such as a cancelled picker, are ignored without
		// a dialog.
		if (requestCode == REQUEST_INI || requestCode == REQUEST_TRIM) {
			if (resultCode == RESULT_OK) {
				// The pick is turned into a filesystem path, because calibration decodes by path
				// and the output name is built from it.
				String filePath = getFilePathFromUri(data.getData());
				if(filePath == null){
					showDialog("画像を読み込めませんでした");
					return;
				}
				//保存先
				String savePath = LtCommon.getSaveName(filePath);

				if(requestCode == REQUEST_INI){
					//初期化処理

					//初期化処理を実行
					if(!ltAnalyze.exec(filePath,chkTablet.isChecked())){
						showDialog("画像を読み込めませんでした");
						return;
					}
					btnTrim.setEnabled(true);

					showDialog("初期設定が終了しました");
				}else if(requestCode == REQUEST_TRIM){
					//トリミング処理

					Bitmap mapTrim = null;
					//画像を取得
					try{
						// Trimming decodes through the content resolver rather than the resolved
						// path; the path only sets where the output is saved.
						InputStream is = getContentResolver().openInputStream(data.getData());
						mapTrim = BitmapFactory.decodeStream(is);
						is.close();
					}catch(Exception e){
						e.printStackTrace();
					}
					// This covers both a caught exception and a stream that decodeStream could not
					// turn into an image.
					if(mapTrim == null){
						showDialog("画像を読み込めませんでした");
						return;
					}
					//カット
					Bitmap mapCut = LtCommon.cutPicture(mapTrim,ltAnalyze);
					//保存
					boolean saved = LtCommon.savePicture(mapCut, savePath);

					// Both bitmaps are freed before the save result is checked, so they are
					// released on either outcome.
					mapCut.recycle();
					mapTrim.recycle();

					if(!saved){
						showDialog(savePath + "\nを保存できませんでした");
						return;
					}

					// The scan registers the new file so gallery apps list it.
					setTrimToGallery(savePath);

					showDialog(savePath + "\nを作成しました");
				}
			}
		}
	}

	/**
	 * キー押下時処理
	 * @param keyCode キーコード
	 * @param event イベント
	 * @see Activity#onKeyDown(int, KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// バックキー押下
		if ( keyCode == KeyEvent.KEYCODE_BACK){
			//アプリを終了する
			finish();
		}
		// Returning false leaves other keys to default handling; for the back key finish has
		// already been called.
		return false;
	}

	/**
	 * ダイアログ表示
	 * @param msg メッセージ
	 */
	private void showDialog(String msg){
		//ダイアログを表示
		new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(
					"OK",
					new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//破棄のみ。何もしない
							}
					} )
			.create()
			.show();
	}

	/**
	 * ファイルパス取得
	 * @param uri URI
	 * @return ファイルパス
	 */
	private String getFilePathFromUri(Uri uri){

		// path stays null when the query finds no row, and onActivityResult reports that as an
		// unreadable image.
		String path;

		// Before API 19, or when the URI is not a document whose id has the "type:ID" form (e.g. a
		// plain media URI), the picker URI is queried directly for its DATA column.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !DocumentsContract.isDocumentUri(this, uri)
				|| !DocumentsContract.getDocumentId(uri).contains(":")){
			//Android4.3以下、またはメディアのドキュメント以外
            String[] col = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(uri,col,null,null,null);
            path = cursor.moveToFirst() ? cursor.getString(0) : null; // ここでフルパスのファイル名(行が無ければnull)
            cursor.close();
        }else{
        	//Android4.4以上
        	String wholeID = DocumentsContract.getDocumentId(uri);
        	// A document id such as "image:1234" holds the media row id after the colon, so the
        	// external images table is queried for _ID = "1234".
        	String colName = MediaStore.Images.Media._ID + "=?";
        	String[] colData = new String[] {wholeID.split(":")[1]};
        	String[] columns = {MediaStore.Images.Media.DATA};
        	Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,columns,colName,colData,null);
        	path = cursor.moveToFirst() ? cursor.getString(0) : null;
        	cursor.close();
        }

		return path;
	}

	/**
	 * ギャラリーにファイルを表示させる
	 * @param path ファイルパス
	 */
	private void setTrimToGallery(String path){
		//ギャラリーに表示されるようにスキャンする
		MediaScannerConnection.scanFile(this,
                new String[] { path },
                new String[] { "image/png" },
                null);
	}
}
