package com.brinetra.yakou.losttrimer;

import android.graphics.Bitmap;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * 共通クラス
 */
public class LtCommon {

	//自分の名前(プリファレンスの読み込みキーなどに使用)
	public static final String MY_NAME = "LostTrimer";

	//ファイルのパスセパレータ
	public static final String FILE_PATH_SEPARATOR = "/";

	//保存ファイル名の末尾
	public static final String FILE_SUFFIX = "_trim.png";

	/**
	 * コンストラクタ
	 */
	private LtCommon(){
		//処理なし
	}

	/**
	 * 保存ファイル名を取得
	 * @param fileOrg 元のファイル名
	 * @return 保存用ファイル名
	 */
	public static String getSaveName(String fileOrg){
		// The ".png" ending is matched in any case, e.g. "Shot.PNG" becomes "Shot_trim.png". A
		// name without that ending gets the suffix added ("Shot.jpg_trim.png"), so the original is
		// never overwritten.
		return fileOrg.replaceFirst("(\\.[pP][nN][gG])?$", FILE_SUFFIX);
	}

	/**
	 * ファイルに保存
	 * @param bmpCut 画像
	 * @param savePath 保存ファイルパス
	 * @return 保存できたらtrue
	 */
	public static boolean savePicture(Bitmap bmpCut,String savePath){
		//保存
		FileOutputStream fos = null;
		boolean saved = false;

		try {
			fos = new FileOutputStream(savePath);
			// PNG is lossless, so the quality argument 0 has no effect.
			saved = bmpCut.compress(Bitmap.CompressFormat.PNG, 0, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}finally{

			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return saved;
	}

	/**
	 * 切り抜き処理
	 * @param bmpOrg 元画像
	 * @param lta 解析情報
	 * @return 切り抜いた画像
	 */
	public static Bitmap cutPicture(Bitmap bmpOrg,LtAnalyze lta){
		// The crop size is the full size minus both margins, e.g. 2160 - (120 + 120) = 1920 wide.
		// The region must lie within bmpOrg.
		return Bitmap.createBitmap(bmpOrg,
									lta.getMarginLeft(),
									lta.getMarginTop(),
									bmpOrg.getWidth() - (lta.getMarginLeft() + lta.getMarginRight()),
									bmpOrg.getHeight() - (lta.getMarginTop() + lta.getMarginBottom()),
									null,
									false);
	}
}
