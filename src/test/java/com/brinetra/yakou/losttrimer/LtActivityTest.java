/*
 * Drives the app under Robolectric the way a device would: Phone launches through the launcher
 * intent, answers picker requests and builds share intents, while MediaStoreStub serves the
 * generated PNGs as content URIs. Each test writes synthetic screenshots with black bands into a
 * temporary Screenshots folder and runs setup, which stores margins, the folder and flags in
 * shared preferences. It then trims or shares and checks the saved _trim.png files, the
 * preferences and the last alert message. Trim and share need setup first, so those tests call
 * setupPhone before them.
 */
package com.brinetra.yakou.losttrimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;

/**
 * LtActivity の各機能を、端末と同じ起動・操作で確認する
 */
@RunWith(RobolectricTestRunner.class)
public class LtActivityTest {

	//コンテンツの色(黒以外)
	private static final int CONTENT = 0xFF3366CC;

	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so files and folders
	 * never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The folder whose path setup is expected to store under DIR, as phoneSetupSavesMargins
	 * checks.
	 */
	private File shots;

	@Before
	public void setUp() throws Exception {
		// The provider must be registered before any pick or share, because both hand the activity
		// content URIs that it serves.
		MediaStoreStub.install();
		shots = tmp.newFolder("Screenshots");
	}

	/**
	 * 上下左右に黒い余白のあるPNGを作る
	 */
	private static String png(File dir, String name, int width, int height, int left, int top, int right, int bottom) throws Exception {
		// Unfilled pixels stay 0, black with zero alpha; only rows top..height-bottom-1 and
		// columns left..width-right-1 get CONTENT.
		int[] pixels = new int[width * height];
		for (int yy = top; yy < height - bottom; yy++) {
			for (int xx = left; xx < width - right; xx++) {
				pixels[yy * width + xx] = CONTENT;
			}
		}
		File file = new File(dir, name);
		try (FileOutputStream fos = new FileOutputStream(file)) {
			// PNG is lossless and its quality argument is ignored, so the margin scan sees exactly
			// these pixel values.
			Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, fos);
		}
		return file.getPath();
	}

	/** 2160x1080、左右120pxの黒帯のスクリーンショットを作る */
	private static String screenshot(File dir, String name) throws Exception {
		// 2160 - 120 - 120 leaves 1920 content columns, the width assertCut expects.
		return png(dir, name, 2160, 1080, 120, 0, 120, 0);
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(LtCommon.MY_NAME, Activity.MODE_PRIVATE);
	}

	private static String lastMessage() {
		// Only the latest dialog is read, so each test checks a message right after the step that
		// shows it.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** 黒帯のスクリーンショットで初期設定する */
	private Activity setupPhone() throws Exception {
		Activity act = Phone.launch();
		// Setup uses the same band layout as later screenshots, so the stored margins cut those to
		// 1920x1080.
		Phone.pick(act, R.id.btnIni, screenshot(shots, "Ini.png"));
		return act;
	}

	/** 切り抜かれた画像が1920x1080で、角までコンテンツであること */
	private static void assertCut(String path) {
		Bitmap cut = BitmapFactory.decodeFile(path);
		assertEquals(1920, cut.getWidth());
		assertEquals(1080, cut.getHeight());
		// A corner would be black if any band were left; content in both opposite corners, with
		// the exact size, shows only the bands were cut.
		assertEquals(CONTENT, cut.getPixel(0, 0));
		assertEquals(CONTENT, cut.getPixel(1919, 1079));
	}

	@Test
	public void startScreenDisablesTrimBeforeSetup() throws Exception {
		Activity act = Phone.launch();
		// Before setup only the setup button is usable, and the tablet box starts unchecked.
		assertTrue(act.findViewById(R.id.btnIni).isEnabled());
		assertFalse(act.findViewById(R.id.btnTrim).isEnabled());
		assertFalse(((CheckBox) act.findViewById(R.id.chkTablet)).isChecked());
	}

	@Test
	public void backKeyClosesApp() throws Exception {
		Activity act = Phone.launch();
		// Only a key-down event is sent, with no key-up, so the activity must finish on key down.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(act.isFinishing());
	}

	@Test
	public void phoneSetupSavesMargins() throws Exception {
		Activity act = setupPhone();
		SharedPreferences pref = prefs();
		// The defaults -1 and null make a missing key fail instead of passing as 0.
		assertEquals(120, pref.getInt("LEFT", -1));
		assertEquals(120, pref.getInt("RIGHT", -1));
		assertEquals(0, pref.getInt("TOP", -1));
		assertEquals(0, pref.getInt("BOTTOM", -1));
		assertEquals(shots.getPath(), pref.getString("DIR", null));
		assertTrue(act.findViewById(R.id.btnTrim).isEnabled());
		assertEquals("初期設定が終了しました", lastMessage());
	}

	@Test
	public void setupAcceptsPlainMediaUriFromPicker() throws Exception {
		File shot = new File(screenshot(shots, "Media.png"));
		// Answers with a media URI instead of the document URI that pick(String) sends, so setup
		// must accept both forms.
		Phone.pick(Phone.launch(), R.id.btnIni, MediaStoreStub.mediaUri(MediaStoreStub.add(shot)));
		assertEquals("初期設定が終了しました", lastMessage());
		assertEquals(120, prefs().getInt("RIGHT", -1));
	}

	@Test
	public void unreadablePickIsReportedAndKeepsState() throws Exception {
		// newFile creates an empty file, which cannot be decoded as an image.
		File broken = tmp.newFile("Broken.png");
		Activity act = Phone.launch();
		Phone.pick(act, R.id.btnIni, broken.getPath());
		assertEquals("画像を読み込めませんでした", lastMessage());
		// A failed setup must neither set INI nor enable trimming.
		assertFalse(prefs().getBoolean("INI", false));
		assertFalse(act.findViewById(R.id.btnTrim).isEnabled());

		act = setupPhone();
		Phone.pick(act, R.id.btnTrim, broken.getPath());
		assertEquals("画像を読み込めませんでした", lastMessage());
		// Broken.png lies in the temporary root, so its would-be output is looked for there.
		assertFalse(new File(tmp.getRoot(), "Broken_trim.png").exists());
	}

	@Test
	public void tabletSetupTakesBottomFromWidth() throws Exception {
		Activity act = Phone.launch();
		act.findViewById(R.id.chkTablet).performClick();
		Phone.pick(act, R.id.btnIni, png(shots, "Tab.png", 2048, 1536, 0, 0, 0, 0));
		// No pixel of this 2048x1536 image is black, so the bottom margin of 384 must come from
		// tablet mode, not from black rows.
		assertEquals(384, prefs().getInt("BOTTOM", -1));
		assertEquals(0, prefs().getInt("RIGHT", -1));
		//次の起動でもタブレットの選択が残る
		Activity next = Phone.launch();
		assertTrue(((CheckBox) next.findViewById(R.id.chkTablet)).isChecked());
		assertTrue(next.findViewById(R.id.btnTrim).isEnabled());
	}

	@Test
	public void topAndBottomBlackRowsAreMargins() throws Exception {
		LtAnalyze lta = new LtAnalyze(RuntimeEnvironment.getApplication());
		// Calls the analyzer directly, without the activity, on 1920x1200 with 50 black rows on
		// top and 70 below.
		lta.exec(png(shots, "Bars.png", 1920, 1200, 0, 50, 0, 70), false);
		assertEquals(50, lta.getMarginTop());
		assertEquals(70, lta.getMarginBottom());
		assertEquals(0, lta.getMarginLeft());
		assertEquals(0, lta.getMarginRight());
	}

	@Test
	public void saveNameReplacesPngInAnyCase() {
		// The extension match ignores case: .PNG also becomes _trim.png.
		assertEquals("/a/Shot_trim.png", LtCommon.getSaveName("/a/Shot.PNG"));
		//元のファイルを上書きしない
		assertEquals("/a/Shot.jpg_trim.png", LtCommon.getSaveName("/a/Shot.jpg"));
	}

	@Test
	public void trimButtonSavesCutBesideSource() throws Exception {
		Activity act = setupPhone();
		Phone.pick(act, R.id.btnTrim, screenshot(shots, "Shot.png"));
		String saved = new File(shots, "Shot_trim.png").getPath();
		assertCut(saved);
		// The new file must also be handed to the media scanner; the message is its path, a
		// newline and the completion text.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved));
		assertEquals(saved + "\nを作成しました", lastMessage());
	}

	@Test
	public void shareOneCutsIt() throws Exception {
		setupPhone();
		// Phone.share builds ACTION_SEND with a media URI, and start launches whatever activity
		// the manifest resolves for it.
		Phone.start(Phone.share(screenshot(shots, "One.png")));
		assertCut(new File(shots, "One_trim.png").getPath());
	}

	@Test
	public void shareReportsFailedSave() throws Exception {
		//初期設定したフォルダが消え、同じ名前の別のフォルダにスクリーンショットがある
		File old = tmp.newFolder("old", "Screenshots");
		Activity act = Phone.launch();
		Phone.pick(act, R.id.btnIni, screenshot(old, "Ini.png"));
		// The image goes first because File.delete removes only an empty directory; afterwards the
		// stored DIR points at a missing folder.
		new File(old, "Ini.png").delete();
		old.delete();
		Phone.start(Phone.share(screenshot(shots, "New.png")));
		// The expected path joins the deleted setup folder with the shared file's name, so saving
		// there fails and the scanner never gets it.
		String saved = new File(old, "New_trim.png").getPath();
		assertEquals(saved + "\nを保存できませんでした", lastMessage());
		assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(saved));
	}

	@Test
	public void shareSeveralCutsEach() throws Exception {
		setupPhone();
		// Two files make share send ACTION_SEND_MULTIPLE; each gets its own output.
		Phone.start(Phone.share(screenshot(shots, "A.png"), screenshot(shots, "B.png")));
		assertCut(new File(shots, "A_trim.png").getPath());
		assertCut(new File(shots, "B_trim.png").getPath());
	}

	@Test
	public void shareIsRefusedBeforeSetupOrOutsideSetupFolder() throws Exception {
		String shot = screenshot(shots, "Early.png");
		// No setup has run yet, so the share is refused.
		Phone.start(Phone.share(shot));
		assertEquals("初期設定が行われていません", lastMessage());

		setupPhone();
		String photo = screenshot(tmp.newFolder("Camera"), "Photo.png");
		// Photo.png lies in a folder named Camera, not in the setup folder.
		Phone.start(Phone.share(photo));
		assertEquals("スクリーンショット以外には未対応です", lastMessage());
		// Neither refused share may write an output.
		assertFalse(new File(shots, "Early_trim.png").exists());
		assertFalse(new File(photo.replace(".png", "_trim.png")).exists());
	}
}
