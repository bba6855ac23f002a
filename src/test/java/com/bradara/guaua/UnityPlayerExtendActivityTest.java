/*
 * Tests the activity's Unity-facing methods under Robolectric and supplies the shared helpers that
 * the BLE, USB and example classes use. Everything the activity sends outward is observed through
 * logs: Unity messages under the "Unity" tag at INFO and synth calls under "SynthEngine". unity()
 * and synth() therefore return those messages in order since the test began. idle advances the
 * main looper's clock, which is how delayed dialogs, loads and posted view changes are made to
 * run. The activity's content view is expected to hold an overlay FrameLayout whose first child is
 * the WebView and whose second is the progress bar.
 */
package com.bradara.guaua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerExtendActivityTest {
	// What Unity received (the stand-in logs it at INFO; the activity's own "Unity" logs are DEBUG), less
	// the drum ticks of every activity's timer.
	static List<String> unity() {
		// Dropping drum ticks keeps the list independent of timer timing, so tests can compare
		// whole strings.
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			if (item.type == Log.INFO && !item.msg.startsWith("CameraPlay.Drum"))
				messages.add(item.msg);
		return messages;
	}

	static List<String> synth() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SynthEngine"))
			calls.add(item.msg);
		return calls;
	}

	static void idle(long millis) {
		// Runs every main-looper task that falls due within the given time, advancing the clock;
		// idle(0) runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	// Started as Android's launcher starts the app.
	static UnityPlayerExtendActivity launch() {
		// Uses the package's launcher intent; setup then takes the activity through create, start
		// and resume.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.bradara.guaua");
		return Robolectric.buildActivity(UnityPlayerExtendActivity.class, launcher).setup().get();
	}

	static String dialogMessage() {
		// Returns null once the latest dialog has been dismissed. It expects some dialog to have
		// been created earlier in the test.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	private static FrameLayout overlay(Activity activity) {
		// The content frame's first child is the overlay the activity places over Unity.
		return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static WebView webView(Activity activity) {
		return (WebView) overlay(activity).getChildAt(0);
	}

	private static ProgressBar progress(Activity activity) {
		return (ProgressBar) overlay(activity).getChildAt(1);
	}

	private static int timerThreads() {
		// Counts java.util.Timer threads by their default "Timer-" name, so a new activity timer
		// shows as one more.
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("Timer-"))
				count++;
		return count;
	}

	@Test
	public void startShowsHiddenWebViewOverUnityAndDrums() throws Exception {
		int timers = timerThreads();
		UnityPlayerExtendActivity activity = launch();
		assertEquals(View.GONE, webView(activity).getVisibility());
		assertEquals(View.GONE, progress(activity).getVisibility());
		assertTrue(shadowOf(webView(activity)).getJavascriptInterface("UnityInterface") instanceof UnityPlayerExtendActivity.JSInterface);
		// Launching starts exactly one new timer thread.
		assertEquals(timers + 1, timerThreads());
		// The drum tick comes from the timer thread in real time, so looper idling cannot bring it
		// forward.
		Thread.sleep(1200);
		assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(item -> item.msg.equals("CameraPlay.Drum(1)")));
	}

	@Test
	public void intiFluidLoadsTheSoundFontBehindADialog() {
		// With the keyboard plugged in before launch, loading the sound font also ends with the
		// USB connection message.
		UsbMidiTest.plugIn();
		UnityPlayerExtendActivity activity = launch();
		activity.IntiFluid();
		assertEquals("加载中，请稍等。。。", dialogMessage());
		// The load waits behind the dialog, and the synth log stays empty until 500 ms of looper
		// time pass.
		assertTrue(synth().isEmpty());
		idle(500);
		assertEquals("[IntiFluid(guaguasound.sf2)]", synth().toString());
		assertNull(dialogMessage());
		assertEquals("[CameraPlay.SoundOK(1), BlePanel.Connected(yes)]", unity().toString());
	}

	@Test
	public void synthGetsProgramAndMidiSplitIntoTypeAndChannel() {
		UnityPlayerExtendActivity activity = launch();
		activity.SetProgramSelect(2, 0, 25);
		activity.SendMidi(0x93, 60, 100);
		// 0x93 is split into type 0x90 (144) and channel 3, while the program select values pass
		// through unchanged.
		assertEquals("[SetProgramSelect(2, 0, 25), SendMidi(144, 3, 60, 100)]", synth().toString());
	}

	@Test
	public void updateWebViewLoadsPlacesShowsAndHides() {
		UnityPlayerExtendActivity activity = launch();
		WebView web = webView(activity);
		// Margins land on the WebView's FrameLayout params in left, top, right, bottom order. The
		// load is posted, so idle(0) is needed to run it.
		activity.updateWebView("https://example.com/score", true, true, 10, 20, 30, 40);
		idle(0);
		assertEquals("https://example.com/score", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) web.getLayoutParams();
		assertArrayEquals(new int[] {10, 20, 30, 40}, new int[] {params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin});

		// With both flags false, the new URL is not loaded and the view is hidden.
		activity.updateWebView("https://example.com/other", false, false, 10, 20, 30, 40);
		// Gives the WebView history, so the single goBack counted comes from GoBack.
		shadowOf(web).setCanGoBack(true);
		activity.GoBack();
		activity.ReLoad();
		idle(0);
		assertEquals("https://example.com/score", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// Progress below 100 shows the bar with that value, and 100 hides it.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, progress(activity).getVisibility());
		assertEquals(40, progress(activity).getProgress());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, progress(activity).getVisibility());
	}

	private static boolean followLink(WebView web, final String url) {
		// The proxy answers every WebResourceRequest method with the parsed URI, which is enough
		// for getUrl.
		WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request);
	}

	@Test
	public void appLinksGoToUnityAndWebLinksStayInTheWebView() {
		WebView web = webView(launch());
		// A custom scheme goes to Unity, and true keeps the WebView from loading it. An https link
		// returns false, so the WebView loads it itself.
		assertTrue(followLink(web, "myapp://x"));
		assertFalse(followLink(web, "https://example.com/"));
		assertEquals("[CameraPlay.OpenURL(myapp://x)]", unity().toString());
	}

	@Test
	public void pageMessagesReachTheThreadThatTakesThem() throws Exception {
		final UnityPlayerExtendActivity.JSInterface bridge = (UnityPlayerExtendActivity.JSInterface) shadowOf(webView(launch())).getJavascriptInterface("UnityInterface");
		// pushMessage needs @JavascriptInterface to be callable from the page. take blocks until
		// the message pushed from another thread arrives in the queue.
		assertTrue(bridge.getClass().getMethod("pushMessage", String.class).isAnnotationPresent(JavascriptInterface.class));
		new Thread(() -> bridge.pushMessage("score:12")).start();
		assertEquals("score:12", bridge.mMessageQueue.take());
	}

	@Test
	public void openUrlStartsAView() {
		UnityPlayerExtendActivity activity = launch();
		activity.openUrl("https://example.com/help");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.com/help", started.getDataString());
	}

	@Test
	public void phoneIsNoPad() {
		UnityPlayerExtendActivity activity = launch();
		// The default phone configuration is no pad by either check.
		assertFalse(activity.isPad1());
		assertFalse(activity.isPad2());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-mdpi")
	public void tabletIsAPad() {
		UnityPlayerExtendActivity activity = launch();
		// An xlarge 1280x800 dp screen counts as a pad by both checks.
		assertTrue(activity.isPad1());
		assertTrue(activity.isPad2());
	}

	private static UnityPlayerExtendActivity openedWith(Intent intent) {
		return Robolectric.buildActivity(UnityPlayerExtendActivity.class, intent).setup().get();
	}

	@Test
	public void openFileReadsTheViewedFileOnlyForAFreshView() throws Exception {
		File score = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.pv");
		try (FileOutputStream out = new FileOutputStream(score)) {
			out.write(new byte[] {1, 2, 3});
		}
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(score));
		assertArrayEquals(new byte[] {1, 2, 3}, openedWith(view).OpenFile());
		assertNull(openedWith(new Intent(view).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).OpenFile());
		assertNull(launch().OpenFile());
		assertNull(openedWith(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(score.getParent(), "gone.pv")))).OpenFile());
		// A stream that reports only part of its bytes as available is still read to its end.
		Uri shared = Uri.parse("content://mail/attachments/song.pv");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(shared,
				new SequenceInputStream(new ByteArrayInputStream(new byte[] {1, 2}), new ByteArrayInputStream(new byte[] {3})));
		// The stream first reports 2 of its 3 bytes as available, yet all three are returned.
		assertArrayEquals(new byte[] {1, 2, 3}, openedWith(new Intent(Intent.ACTION_VIEW, shared)).OpenFile());
	}

	@Test
	public void shareFileOffersTheFileThroughTheProvider() {
		// The file is offered through a chooser as an application/pv stream with a content URI
		// from the app's file provider.
		UnityPlayerExtendActivity activity = launch();
		File file = new File(activity.getExternalFilesDir(null), "song.pv");
		activity.shareFile(file.getPath());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/pv", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertEquals("com.bradara.guaua.fileprovider", uri.getAuthority());
	}

	@Test
	public void startPhotoAsksForStorageFirst() {
		// Under run-time permissions, StartPhoto shows an explanation dialog at the top and
		// requests READ_EXTERNAL_STORAGE. The permission request is the only activity it starts,
		// and no picker opens yet.
		UnityPlayerExtendActivity activity = launch();
		// Android 6.0, the first to ask at run time.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
		activity.StartPhoto();
		assertEquals("此功能需要打开相册，选择相册中的曲谱图片，用于曲谱翻谱功能！", dialogMessage());
		assertEquals(Gravity.TOP, ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().gravity);
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	// The picker's provider: one row whose data column holds the path, or, with no path, neither row nor column.
	private static BaseCursor images(final String path) {
		return new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				// Returning false with no path makes the cursor look empty.
				return path != null;
			}

			@Override
			public int getColumnIndex(String column) {
				return path != null && MediaStore.Images.Media.DATA.equals(column) ? 0 : -1;
			}

			@Override
			public String getString(int index) {
				return path;
			}

			@Override
			public void close() {
			}
		};
	}

	@Test
	public void pickedPhotoPathGoesToUnity() {
		// With storage already granted, the picker opens at once. A cancelled result sends
		// nothing. A URI with a row sends its data column, and a URI with no cursor (/images/7) or
		// an empty one (/images/8) sends the URI's own path.
		UnityPlayerExtendActivity activity = launch();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.StartPhoto();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());

		Uri image = Uri.parse("content://gallery/images/1152");
		shadowOf(activity.getContentResolver()).setCursor(image, images("/sdcard/DCIM/score.jpg"));
		shadowOf(activity.getContentResolver()).setCursor(Uri.parse("content://other/images/8"), images(null));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://other/images/7")));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://other/images/8")));
		assertEquals("[Book.GetImgPath(/sdcard/DCIM/score.jpg), Book.GetImgPath(/images/7), Book.GetImgPath(/images/8)]", unity().toString());
	}

	private static void resolves(String url) {
		// Registers an app for exactly this URL, so the package manager reports that it can be
		// opened.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "store";
		info.activityInfo.name = "store.Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
	}

	@Test
	public void gotoMarketPrefersTheStoreAppThenTheWebPage() {
		UnityPlayerExtendActivity activity = launch();
		activity.GotoMarket();
		assertNull(shadowOf(activity).getNextStartedActivity());
		resolves("https://play.google.com/store/apps/details?id=com.bradara.guaua");
		activity.GotoMarket();
		assertEquals("https://play.google.com/store/apps/details?id=com.bradara.guaua", shadowOf(activity).getNextStartedActivity().getDataString());
		resolves("market://details?id=com.bradara.guaua");
		activity.GotoMarket();
		assertEquals("market://details?id=com.bradara.guaua", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
