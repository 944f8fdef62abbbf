/*
 * Routes MediaStore.Images.Media.getBitmap straight to the framework code, so images are really
 * decoded instead of shadowed.
 */
package com.brinetra.yakou.losttrimer;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.IOException;

/**
 * MediaStore.Images.Media.getBitmap の代用品(シャドウ)
 * Robolectric標準のシャドウは空の100x100画像を返すため、本物のメソッドを呼び、実際にデコードさせる。
 * robolectric.properties の shadows= で登録する。
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowGetBitmap {

	@Implementation
	protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
		return reflector(MediaReflector.class).getBitmap(cr, url);
	}

	/**
	 * 本物の getBitmap を呼ぶための反射
	 */
	@ForType(MediaStore.Images.Media.class)
	interface MediaReflector {
		@Static
		@Direct
		Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException;
	}
}
