/*
 * Plays the user under Robolectric: launches whatever activity the launcher intent resolves to,
 * clicks buttons, answers picker requests, builds gallery share intents and prints screen state
 * and new dialog messages; run() chains these from system properties.
 */
package com.brinetra.yakou.losttrimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 端末の代用品(起動用)
 * Robolectric上で利用者の代わりに端末を操作する。
 * mvn -q test -Dtest=Phone -Dsetup=PNG [-Dtablet=true] [-Dtrim=PNG] [-Dshare=PNG[,PNG...]]
 * ランチャーから LtActivity を起動して画面の状態を表示し、タブレット指定、初期設定、トリミング、
 * ギャラリーからの共有を順に行い、表示されたダイアログのメッセージを表示する。
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	//表示済みのダイアログ数
	private int shown = 0;

	/**
	 * 指定された操作を順に行う
	 */
	@Test
	public void run() throws Exception {
		MediaStoreStub.install();
		Activity act = launch();
		print(act);

		CheckBox chkTablet = act.findViewById(R.id.chkTablet);
		if (Boolean.getBoolean("tablet") && !chkTablet.isChecked()) {
			chkTablet.performClick();
		}
		if (System.getProperty("setup") != null) {
			pick(act, R.id.btnIni, System.getProperty("setup"));
			printDialogs();
		}
		if (System.getProperty("trim") != null) {
			pick(act, R.id.btnTrim, System.getProperty("trim"));
			printDialogs();
		}
		if (System.getProperty("share") != null) {
			start(share(System.getProperty("share").split(",")));
			printDialogs();
		}
	}

	/**
	 * ランチャーと同じく起動する
	 * @return 起動したアクティビティ
	 */
	static Activity launch() throws Exception {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/**
	 * 端末と同じくインテントを解決し、アクティビティを起動する
	 * @param intent インテント
	 * @return 起動したアクティビティ
	 */
	static Activity start(Intent intent) throws Exception {
		intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
	}

	/**
	 * ボタンを押し、ピッカーにファイルを選ばせる
	 * @param act アクティビティ
	 * @param id ボタンのID
	 * @param png 選ぶファイル
	 */
	static void pick(Activity act, int id, String png) {
		pick(act, id, MediaStoreStub.documentUri(MediaStoreStub.add(new File(png))));
	}

	/**
	 * ボタンを押し、ピッカーにURIを答えさせる
	 * @param act アクティビティ
	 * @param id ボタンのID
	 * @param uri ピッカーの答え
	 */
	static void pick(Activity act, int id, Uri uri) {
		//無効なボタンは端末と同じく押せない
		TextView button = act.findViewById(id);
		if (!button.isEnabled()) {
			System.out.println("<" + button.getText() + "> は無効です");
			return;
		}
		button.performClick();
		ShadowActivity shadow = shadowOf(act);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		// Answers every request with RESULT_OK and the given URI, whatever was asked; no picker
		// appears and the user can never cancel, unlike on a device.
		shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/**
	 * ギャラリーと同じ共有インテントを作る(1枚はSEND、複数はSEND_MULTIPLE)
	 * @param pngs 共有するファイル
	 * @return インテント
	 */
	static Intent share(String... pngs) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String png : pngs) {
			uris.add(MediaStoreStub.mediaUri(MediaStoreStub.add(new File(png))));
		}
		if (uris.size() == 1) {
			return new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uris.get(0));
		}
		return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
	}

	/**
	 * 画面の状態を表示する
	 * @param act アクティビティ
	 */
	private static void print(Activity act) {
		System.out.println("画面: " + act.getTitle());
		CheckBox chkTablet = act.findViewById(R.id.chkTablet);
		System.out.println((chkTablet.isChecked() ? "[x] " : "[ ] ") + chkTablet.getText());
		for (int id : new int[] {R.id.btnIni, R.id.btnTrim}) {
			TextView button = act.findViewById(id);
			System.out.println("<" + button.getText() + "> " + (button.isEnabled() ? "有効" : "無効"));
		}
	}

	/**
	 * 新たに表示されたダイアログのメッセージを表示する
	 */
	private void printDialogs() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; shown < dialogs.size(); shown++) {
			System.out.println("ダイアログ: " + shadowOf((AlertDialog) dialogs.get(shown)).getMessage());
		}
	}
}
