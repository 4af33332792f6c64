/*
 * Drives the main activity under Robolectric and checks it through the web view's shadow. The
 * tests call the bridge object that the page sees as "h5plus" directly with JSON-RPC text. They
 * read answers back from the last script the view evaluated and from the bridge's result store.
 * Replies are posted to the view, so the helpers wait by sleeping and idling the main looper.
 * Sign-in tests send the default async HTTP client to a loopback server through a middleware,
 * which the teardown removes again.
 */
package com.weldelio.mgame.doll;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.weldelio.lib.h5plus.JSHelper;
import com.weldelio.lib.h5plus.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView webView;
	private ShadowWebView page;
	private JSHelper h5plus;
	private AsyncHttpServer userInfoServer;
	private SimpleMiddleware toLoopback;
	/**
	 * Counted down once the rerouted connect completes, whether it worked or failed, so the
	 * failed-server test can wait for the attempt itself.
	 */
	private final CountDownLatch connected = new CountDownLatch(1);

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume, so the page load and
		// interface registration are done before each test.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.mainView);
		page = shadowOf(webView);
		h5plus = (JSHelper) page.getJavascriptInterface("h5plus");
	}

	@After
	public void stopUserInfoServer() {
		if (userInfoServer != null) {
			userInfoServer.stop();
			// The default client is one shared instance, so a leftover middleware would send later
			// tests' requests to a stopped port.
			AsyncHttpClient.getDefaultInstance().getMiddleware().remove(toLoopback);
		}
	}

	/** Plays the 360 user-info server on loopback, answering user info built from the token sent, then clicks login. */
	private void signIn(boolean serverUp) {
		userInfoServer = new AsyncHttpServer();
		userInfoServer.get("/user/me.json", (request, response) -> {
			try {
				// Returning the token as id "u-<token>" lets a test tie the stored user info to
				// the exact token the activity got. A missing access_token throws and the server
				// answers 500.
				response.send(new JSONObject().put("id", "u-" + request.getQuery().getString("access_token")));
			} catch (Exception e) {
				response.code(500);
				response.end();
			}
		});
		// Port 0 lets the system pick a free port, and getLocalPort reads back which one.
		int port = userInfoServer.listen(AsyncServer.getDefault(), 0).getLocalPort();
		if (!serverUp) {
			// Stopping right after listen keeps the port number but refuses connections, so the
			// client's request fails.
			userInfoServer.stop();
		}
		toLoopback = new SimpleMiddleware() {
			@Override
			public Cancellable getSocket(GetSocketData data) {
				// Ignores the requested host, so every socket the client opens, such as one to the
				// real user-info host, lands on this loopback port.
				return AsyncServer.getDefault().connectSocket("127.0.0.1", port, (e, socket) -> {
					data.connectCallback.onConnectCompleted(e, socket);
					// Runs even when e is set, so a refused connect still releases the latch.
					connected.countDown();
				});
			}
		};
		AsyncHttpClient.getDefaultInstance().insertMiddleware(toLoopback);
		view(R.id.login360).performClick();
	}

	private void idle(int seconds) {
		// idleFor moves the paused looper's clock forward and runs delayed tasks that a plain idle
		// would leave pending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private void rpc(int id, String method, String params, String domain) {
		// Params are pasted in as raw JSON text, e.g. rpc(2, "readFile", "[\"a.txt\"]", d) sends
		// {"id":2,"method":"readFile","params":["a.txt"]}.
		h5plus.__jsonrpc("{\"id\":" + id + ",\"method\":\"" + method + "\",\"params\":" + params + "}", domain);
	}

	private void rpc(int id, String method, String params) {
		rpc(id, method, params, "native://weldelio");
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		// Polls at most 250 times, 20 ms apart, about five seconds in all, and idles the main
		// looper on each pass so posted work runs. The last assert fails the test if the condition
		// never held.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The page's message event for reply id, as the view evaluates it. */
	private String reply(int id) throws InterruptedException {
		// The reply sits inside a quoted string in the script, so its quotes appear
		// backslash-escaped. The trailing comma stops id 1 from matching 10 or 12.
		String tag = "\\\"id\\\":" + id + ",";
		await(() -> page.getLastEvaluatedJavascript() != null && page.getLastEvaluatedJavascript().contains(tag));
		return page.getLastEvaluatedJavascript();
	}

	/** The text of a successful reply, as the page reads it. */
	private String result(int id) throws InterruptedException {
		// Error replies carry an "error" key, so a failed call fails here instead of waiting on a
		// result that never comes.
		assertFalse(reply(id).contains("error"));
		// Polled on its own rather than assumed present once the event script shows up.
		await(() -> h5plus.__get_jsonrpc_result(id) != null);
		return h5plus.__get_jsonrpc_result(id);
	}

	@Test
	public void startLoadsTheGameUnderTheSplash() {
		assertEquals("https://games.example/html/doll.html", page.getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertNotNull(h5plus);
		assertTrue(page.getJavascriptInterface("AndAud") instanceof AudioInterface);
		assertEquals(View.VISIBLE, view(R.id.splashView).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.login360).getVisibility());
	}

	@Test
	public void bridgeRoutesCallsByDomainAndAnswersThePage() throws Exception {
		assertEquals("hi", h5plus.echo("hi"));
		webView.setItem("userInfo", "{}");
		assertEquals("{}", h5plus.getItem("userInfo"));

		// A caller domain of "*" still gets an answer, and its origin names the fixed native
		// domain rather than the caller's.
		rpc(1, "writeFile", "[\"a.txt\",\"x\"]", "*");
		assertTrue(reply(1).startsWith("window.dispatchEvent(new MessageEvent('message'"));
		assertTrue(reply(1).contains("origin: \"native:\\/\\/weldelio\""));
		// A successful writeFile stores an empty result string.
		assertEquals("", result(1));

		rpc(2, "readFile", "[\"a.txt\"]", "native://elsewhere");
		// A call from an unrouted domain gets no reply at all, so there is nothing to await; the
		// test sleeps and idles once, then checks that nothing for id 2 appeared.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(page.getLastEvaluatedJavascript().contains("\\\"id\\\":2,"));
		assertNull(h5plus.__get_jsonrpc_result(2));
	}

	@Test
	public void showToastUpdatesOneToastAndHideToastHidesIt() {
		rpc(1, "showToast", "[\"one\"]");
		Toast toast = ShadowToast.getLatestToast();
		assertEquals("one", ShadowToast.getTextOfLatestToast());
		rpc(2, "showToast", "[\"two\"]");
		// assertSame shows the second call changes the text of the same Toast instead of showing a
		// new one.
		assertSame(toast, ShadowToast.getLatestToast());
		assertEquals("two", ShadowToast.getTextOfLatestToast());
		rpc(3, "hideToast", "[]");
		assertTrue(shadowOf(toast).isCancelled());
	}

	@Test
	public void writeFileThenReadFileGivesTheTextBack() throws Exception {
		// Java and JSON escaping together make the saved text {"level":3}; the second file checks
		// that non-ASCII text survives a write and read.
		rpc(1, "writeFile", "[\"save.json\",\"{\\\"level\\\":3}\"]");
		result(1);
		rpc(2, "writeFile", "[\"name.txt\",\"娃娃机\"]");
		result(2);
		rpc(3, "readFile", "[\"save.json\"]");
		assertEquals("{\"level\":3}", result(3));
		rpc(4, "readFile", "[\"name.txt\"]");
		assertEquals("娃娃机", result(4));
	}

	@Test
	public void fileErrorsAnswerTheirCodes() throws Exception {
		rpc(1, "readFile", "[\"missing.txt\"]");
		// A missing file answers code 100, while missing arguments, such as readFile with [] or
		// writeFile with no content, answer 101.
		assertTrue(reply(1).contains("{\\\"code\\\":100,\\\"message\\\":\\\"file not found\\\"}"));
		rpc(2, "readFile", "[]");
		assertTrue(reply(2).contains("{\\\"code\\\":101,\\\"message\\\":\\\"json error\\\"}"));
		rpc(3, "writeFile", "[\"only-a-name\"]");
		assertTrue(reply(3).contains("{\\\"code\\\":101,\\\"message\\\":\\\"json error\\\"}"));
		// An error reply leaves no result stored for its id.
		assertNull(h5plus.__get_jsonrpc_result(1));
	}

	@Test
	public void signInWithThePageReadyStoresUserInfoAndFadesTheSplash() throws Exception {
		// displayWebView runs first, so sign-in can finish at once: the login button hides, user
		// info is stored, the ready event fires, and the splash is gone after two more seconds of
		// looper time.
		rpc(1, "displayWebView", "[]");
		signIn(true);
		await(() -> view(R.id.login360).getVisibility() == View.GONE);
		// The id shows the stored user info came from the server queried with the activity's own
		// token.
		assertEquals("u-" + activity.mAccessToken, new JSONObject(h5plus.getItem("userInfo")).getString("id"));
		assertEquals("document.dispatchEvent(new Event('h5plusready'));", page.getLastEvaluatedJavascript());
		idle(2);
		assertEquals(View.GONE, view(R.id.splashView).getVisibility());
	}

	@Test
	public void signInBeforeThePageIsReadyWaitsForIt() throws Exception {
		signIn(true);
		// Without displayWebView first, the waiting toast appears and user info is stored, but the
		// splash stays up until the page calls displayWebView.
		await(() -> "数据读取中，请稍候...".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(h5plus.getItem("userInfo"));
		assertEquals(View.VISIBLE, view(R.id.splashView).getVisibility());
		rpc(1, "displayWebView", "[]");
		idle(2);
		assertEquals(View.GONE, view(R.id.login360).getVisibility());
		assertEquals(View.GONE, view(R.id.splashView).getVisibility());
	}

	@Test
	public void failedUserInfoRequestLeavesTheSplashUpWhenThePageIsReady() throws Exception {
		rpc(1, "displayWebView", "[]");
		signIn(false);
		// Waits for the refused connect, then gives the failure path 200 ms and two seconds of
		// looper time before checking that nothing changed.
		assertTrue(connected.await(5, TimeUnit.SECONDS));
		Thread.sleep(200);
		idle(2);
		assertNull(h5plus.getItem("userInfo"));
		assertEquals(View.VISIBLE, view(R.id.splashView).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.login360).getVisibility());
	}

	@Test
	public void logoutOnceSignedInBringsTheSplashBack() throws Exception {
		rpc(1, "logout", "[]");
		// A logout before any sign-in shows no toast.
		assertEquals(0, ShadowToast.shownToastCount());
		rpc(2, "displayWebView", "[]");
		signIn(true);
		await(() -> view(R.id.login360).getVisibility() == View.GONE);
		idle(2);
		rpc(3, "logout", "[]");
		idle(1);
		// The toast shows the sign-in service's raw answer to the logout call.
		assertEquals("{\"errno\":0}", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, view(R.id.splashView).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.login360).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savepicStoresAJpegAndTellsTheMediaScanner() throws Exception {
		Bitmap image = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		// An 8 by 6 red PNG, Base64-encoded without line breaks so it fits in one JSON string.
		rpc(1, "savepic", "[\"" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"]");
		assertEquals("ok", result(1));
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		// The first two bytes read big-endian must be 0xFFD8, the JPEG start-of-image marker.
		assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | (jpeg[1] & 0xFF));
		// A width of 8 shows the file decodes to an image of the input's size.
		assertEquals(8, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved[0]), scan.getData());
		// Two bad inputs follow: valid Base64 of bytes that are not an image, then text sent
		// without Base64 encoding; both must answer with an error.
		rpc(2, "savepic", "[\"" + Base64.encodeToString("no picture".getBytes(), Base64.NO_WRAP) + "\"]");
		assertTrue(reply(2).contains("\\\"error\\\""));
		rpc(3, "savepic", "[\"no picture\"]");
		assertTrue(reply(3).contains("\\\"error\\\""));
	}

	@Test
	public void musicLoopsAndPausesWithThePageAndTheActivity() {
		// Gives every source a 1000 ms duration and no preparation delay, so players can prepare
		// and start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioInterface audio = (AudioInterface) page.getJavascriptInterface("AndAud");
		audio.playAudio("bg.mp3");
		MediaPlayer music = audio.bg_mp;
		assertTrue(music.isLooping());
		assertEquals(State.STARTED, shadowOf(music).getState());
		// A file that fails to load leaves the current player in place and still playing.
		audio.playAudio("missing.mp3");
		assertSame(music, audio.bg_mp);
		assertEquals(State.STARTED, shadowOf(music).getState());
		audio.pauseAudio();
		assertEquals(State.PAUSED, shadowOf(music).getState());
		audio.resumeAudio();
		assertEquals(State.STARTED, shadowOf(music).getState());
		// Pausing and resuming the activity pauses and restarts the same player.
		controller.pause();
		assertEquals(State.PAUSED, shadowOf(music).getState());
		controller.resume();
		assertEquals(State.STARTED, shadowOf(music).getState());
		audio.playAudio("bg.mp3");
		// Playing again, even the same file, ends the old player and starts a new one in bg_mp.
		assertEquals(State.END, shadowOf(music).getState());
		assertEquals(State.STARTED, shadowOf(audio.bg_mp).getState());
	}
}
