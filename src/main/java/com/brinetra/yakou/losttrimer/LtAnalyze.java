/*
 * Computes crop margins from one screenshot that has black bars at its edges, and stores them in
 * private SharedPreferences along with the source directory and the tablet flag. The constructor
 * restores the saved values, exec recomputes and saves them, and the getters feed
 * LtCommon.cutPicture and the activity. Margins are runs of pure black pixels counted inward from
 * the edges along the centre column and centre row. The remaining side is derived by assuming the
 * picture is 16:9.
 */
package com.brinetra.yakou.losttrimer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;

/**
 * 画像解析クラス
 */
public class LtAnalyze {

	//クラス名(ログ等で使用)
	private static final String TAG = "LtAnalyze";

	//初期化済かどうか
	private boolean initial = false;
	/**
	 * exec writes all of these keys together, and the constructor reads them back.
	 */
	private static final String KEY_INI = "INI";

	//スクリーンショットのディレクトリ
	private String saveDir = null;
	private static final String KEY_DIR = "DIR";

	//タブレットかどうか
	private boolean tablet = false;
	private static final String KEY_TABLET = "TABLET";

	//余白、実際の画像の開始位置を表す
	private int marginLeft = 0;
	private static final String KEY_LEFT = "LEFT";

	private int marginRight = 0;
	private static final String KEY_RIGHT = "RIGHT";

	private int marginTop = 0;
	private static final String KEY_TOP = "TOP";

	private int marginBottom = 0;
	private static final String KEY_BOTTOM = "BOTTOM";

	//設定保持用
	private static SharedPreferences pref;

	/**
	 * 設定の反映
	 * @param context コンテキスト
	 */
	public LtAnalyze(Context context){

		//設定の読み込み
		pref = context.getSharedPreferences(LtCommon.MY_NAME, Activity.MODE_PRIVATE);

		//初期化
		initial = pref.getBoolean(KEY_INI, false);
		// Before any calibration the defaults give uninitialised state, a null directory and zero
		// margins, so cutPicture would return the whole image.
		saveDir = pref.getString(KEY_DIR, null);
		tablet = pref.getBoolean(KEY_TABLET, false);
		marginTop = pref.getInt(KEY_TOP, 0);
		marginBottom = pref.getInt(KEY_BOTTOM, 0);
		marginLeft = pref.getInt(KEY_LEFT, 0);
		marginRight = pref.getInt(KEY_RIGHT, 0);
	}

	/**
	 * 画像を解析する
	 * @param filePath ファイルパス
	 * @param realTablet タブレットかどうか
	 * @return 画像を読み込めたらtrue(読み込めない場合は設定を変えない)
	 */
	public boolean exec(String filePath,boolean realTablet){
		Log.i(TAG, "Analyze start!!");
		//解析用画像を取得
		Bitmap mapIni = BitmapFactory.decodeFile(filePath);
		// Returning before any field changes keeps the previous calibration when the file cannot
		// be decoded.
		if(mapIni == null){
			return false;
		}
		// The margins are reset to zero because the loops below only increment them.
		initial = true;
		tablet = realTablet;
		marginTop = 0;
		marginBottom = 0;
		marginLeft = 0;
		marginRight = 0;

		//ファイルの保存ディレクトリを取得
		File file = new File(filePath);
		// The folder of the calibration image becomes the only folder that handleImage accepts for
		// shared images.
		saveDir = file.getParent();

		//幅、高さを取得
		int widthFull = mapIni.getWidth();
		int heightFull = mapIni.getHeight();


		//上端ドットを取得
		int[] pixels = new int[heightFull];

		//左右中央の列で調べる
		mapIni.getPixels(pixels, 0, 1, widthFull / 2, 0, 1,heightFull);

		// Counting stops at the first pixel that is not black, or at half the height. Alpha is
		// masked off, so only RGB must be zero; 60 black rows followed by content give marginTop
		// 60.
		for(int ii = 0;ii < heightFull / 2;ii++){
			//色だけ取得したいので
			if((pixels[ii] & 0x00FFFFFF) != 0){

				//黒ではない場合は終了
				break;
			}else{
				marginTop ++;
			}
		}
		//左端ドットを取得
		pixels = new int[widthFull];
		// The left margin is counted the same way along the middle row, up to half the width.
		mapIni.getPixels(pixels, 0, widthFull, 0, heightFull / 2, widthFull, 1);
		for(int ii = 0;ii < widthFull / 2;ii++){
			//色だけ取得したいので
			if((pixels[ii] & 0x00FFFFFF) != 0){

				//黒ではない場合は終了
				break;
			}else{
				marginLeft ++;
			}
		}
		//縦横比は16:9固定とする
		//タブレットの場合は、下端を調べない

		//スマフォの場合
		if(!tablet){

			//下端を見る
			pixels = new int[heightFull];
			// This reads the same centre column again and scans upward from the last row.
			mapIni.getPixels(pixels, 0, 1, widthFull / 2, 0, 1,heightFull);
			for(int ii = heightFull - 1; ii >=  heightFull / 2; ii --){
				//色だけ取得したいので
				if((pixels[ii] & 0x00FFFFFF) != 0){

					//黒ではない場合は終了
					break;
				}else{
					marginBottom ++;
				}
			}
			//上下の余白を除いた高さから、16:9で幅を逆算する
			int heightSS = heightFull - (marginTop + marginBottom);
			// For example, a 2400x1080 image with no top or bottom bars gives heightSS 1080 and
			// widthSS round(1080/9*16) = 1920; with marginLeft 240, marginRight is 2400-(240+1920)
			// = 240.
			int widthSS = Math.round(heightSS / 9F * 16);
			marginRight = widthFull - (marginLeft + widthSS);
		}else{

			//横幅いっぱいとして、16:9で高さを逆算する
			int widthSS = widthFull;
			// For example, width 2000 gives heightSS 1125; with height 1200 and marginTop 40,
			// marginBottom is 35.
			int heightSS = Math.round(widthSS / 16F * 9);
			marginBottom = heightFull - (marginTop + heightSS);
		}

		//画像を解放
		mapIni.recycle();

		//保存
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_INI, initial);
		editor.putString(KEY_DIR, saveDir);
		editor.putBoolean(KEY_TABLET, tablet);
		editor.putInt(KEY_TOP, marginTop);
		editor.putInt(KEY_BOTTOM, marginBottom);
		editor.putInt(KEY_LEFT, marginLeft);
		editor.putInt(KEY_RIGHT, marginRight);
		// commit writes the values before true is returned.
		editor.commit();
		return true;
	}


	/**
	 * @return initial 初期化済みならtrue
	 */
	public boolean isInitial() {
		return initial;
	}


	/**
	 * @return saveDir
	 */
	public String getSaveDir() {
		// This is null until calibration; handleImage calls it only after isInitial is true.
		return saveDir;
	}

	/**
	 * @return tablet
	 */
	public boolean isTablet() {
		return tablet;
	}
	/**
	 * @return marginTop
	 */
	public int getMarginTop() {
		return marginTop;
	}

	/**
	 * @return marginBottom
	 */
	public int getMarginBottom() {
		return marginBottom;
	}

	/**
	 * @return marginLeft
	 */
	public int getMarginLeft() {
		return marginLeft;
	}

	/**
	 * @return marginRight
	 */
	public int getMarginRight() {
		return marginRight;
	}
}
