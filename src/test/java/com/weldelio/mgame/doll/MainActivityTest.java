package com.weldelio.mgame.doll;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.weldelio.lib.h5plus.JSHelper;
import com.weldelio.lib.h5plus.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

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

	@Test
	public void startLoadsTheGameUnderTheSplash() {
		assertEquals("http://games.example/html/doll.html", page.getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertNotNull(h5plus);
		assertTrue(page.getJavascriptInterface("AndAud") instanceof AudioInterface);
		assertEquals(View.VISIBLE, view(R.id.splashView).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.login360).getVisibility());
	}
}
