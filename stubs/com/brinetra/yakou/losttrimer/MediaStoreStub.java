/*
 * Serves files registered by add() through content URIs under the media and picker authorities,
 * each looked up by its 1-based position.
 */
package com.brinetra.yakou.losttrimer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * メディアストアの代用品(スタブ)
 * Robolectricには端末のメディアストアが無いため、呼び出し側が渡した実ファイルをIDで提供する。
 * 権限 media (ギャラリーの共有URI) と com.android.providers.media.documents (ピッカーの答え) に登録する。
 */
public class MediaStoreStub extends ContentProvider {

	//登録されたファイル(IDは1から)
	private static final List<File> FILES = new ArrayList<File>();

	/**
	 * 両方の権限にプロバイダを登録し、端末と同じくピッカーの権限をドキュメントプロバイダとして公開する
	 */
	public static void install() {
		Robolectric.setupContentProvider(MediaStoreStub.class, "media");
		Robolectric.setupContentProvider(MediaStoreStub.class, "com.android.providers.media.documents");
		ResolveInfo info = new ResolveInfo();
		info.providerInfo = new ProviderInfo();
		info.providerInfo.authority = "com.android.providers.media.documents";
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
	}

	/**
	 * ファイルを登録する
	 * @param file 画像ファイル
	 * @return ID
	 */
	public static synchronized long add(File file) {
		FILES.add(file.getAbsoluteFile());
		return FILES.size();
	}

	/**
	 * @param id ID
	 * @return ピッカーが返すドキュメントURI
	 */
	public static Uri documentUri(long id) {
		return Uri.parse("content://com.android.providers.media.documents/document/image%3A" + id);
	}

	/**
	 * @param id ID
	 * @return ギャラリーが共有するメディアURI
	 */
	public static Uri mediaUri(long id) {
		return Uri.parse("content://media/external/images/media/" + id);
	}

	/**
	 * URI末尾(image:ID または ID)か _id=? の値からファイルを探す
	 */
	private static synchronized File find(Uri uri, String selection, String[] selectionArgs) throws FileNotFoundException {
		String id = "_id=?".equals(selection) ? selectionArgs[0] : uri.getLastPathSegment();
		int index = Integer.parseInt(id.substring(id.lastIndexOf(':') + 1)) - 1;
		if (index < 0 || index >= FILES.size()) {
			throw new FileNotFoundException(uri.toString());
		}
		return FILES.get(index);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file;
		try {
			file = find(uri, selection, selectionArgs);
		} catch (FileNotFoundException e) {
			//該当する行が無い
			return new MatrixCursor(projection);
		}
		//聞かれた列だけを答える
		Object[] row = new Object[projection.length];
		for (int ii = 0; ii < projection.length; ii++) {
			switch (projection[ii]) {
				case "_data":
					row[ii] = file.getPath();
					break;
				case "_display_name":
					row[ii] = file.getName();
					break;
				case "title":
					row[ii] = file.getName().replaceFirst("\\.[^.]*$", "");
					break;
				case "bucket_display_name":
					row[ii] = file.getParentFile().getName();
					break;
				default:
					break;
			}
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(find(uri, null, null), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Always image/png here, whatever the URI; the platform media provider reports each item's
		// own MIME type.
		return "image/png";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Stores nothing and returns null, where the platform media provider inserts a row and
		// returns its URI.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
