package com.weldelio.mgame.doll;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.weldelio.lib.h5plus.JSHelper;
import com.weldelio.lib.h5plus.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView webView;
	private ShadowWebView page;
	private JSHelper h5plus;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.mainView);
		page = shadowOf((android.webkit.WebView) webView);
		h5plus = (JSHelper) page.getJavascriptInterface("h5plus");
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private void rpc(int id, String method, String params, String domain) {
		h5plus.__jsonrpc("{\"id\":" + id + ",\"method\":\"" + method + "\",\"params\":" + params + "}", domain);
	}

	private void rpc(int id, String method, String params) {
		rpc(id, method, params, "native://weldelio");
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The page's message event for reply id, as the view evaluates it. */
	private String reply(int id) throws InterruptedException {
		String tag = "\\\"id\\\":" + id + ",";
		await(() -> page.getLastEvaluatedJavascript() != null && page.getLastEvaluatedJavascript().contains(tag));
		return page.getLastEvaluatedJavascript();
	}

	/** The text of a successful reply, as the page reads it. */
	private String result(int id) throws InterruptedException {
		assertFalse(reply(id).contains("error"));
		await(() -> h5plus.__get_jsonrpc_result(id) != null);
		return h5plus.__get_jsonrpc_result(id);
	}

	@Test
	public void startLoadsTheGameUnderTheSplash() {
		assertEquals("http://games.example/html/doll.html", page.getLastLoadedUrl());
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

		rpc(1, "writeFile", "[\"a.txt\",\"x\"]", "*");
		assertTrue(reply(1).startsWith("window.dispatchEvent(new MessageEvent('message'"));
		assertTrue(reply(1).contains("origin: \"native:\\/\\/weldelio\""));
		assertEquals("", result(1));

		rpc(2, "readFile", "[\"a.txt\"]", "native://elsewhere");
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
		assertSame(toast, ShadowToast.getLatestToast());
		assertEquals("two", ShadowToast.getTextOfLatestToast());
		rpc(3, "hideToast", "[]");
		assertTrue(shadowOf(toast).isCancelled());
	}

	@Test
	public void writeFileThenReadFileGivesTheTextBack() throws Exception {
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
		assertTrue(reply(1).contains("{\\\"code\\\":100,\\\"message\\\":\\\"file not found\\\"}"));
		rpc(2, "readFile", "[]");
		assertTrue(reply(2).contains("{\\\"code\\\":101,\\\"message\\\":\\\"json error\\\"}"));
		rpc(3, "writeFile", "[\"only-a-name\"]");
		assertTrue(reply(3).contains("{\\\"code\\\":101,\\\"message\\\":\\\"json error\\\"}"));
		assertNull(h5plus.__get_jsonrpc_result(1));
	}

	@Test
	public void pageReadyAloneKeepsTheSplashUntilSignIn() {
		rpc(1, "displayWebView", "[]");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, view(R.id.splashView).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.login360).getVisibility());
	}
}
