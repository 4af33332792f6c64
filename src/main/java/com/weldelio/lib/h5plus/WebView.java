/*
 * Extends the platform web view so the page reaches a bridge object as "h5plus", and native code
 * can push message and ready events into the page. init installs the clients and exposes the
 * bridge, so it must run before a page uses the bridge. Each script is posted to the view's thread
 * before it is evaluated, so callers may be on any thread.
 */
package com.weldelio.lib.h5plus;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class WebView extends android.webkit.WebView {
	/**
	 * Built with the view, so registerRPCReceiver and setItem can reach it before init exposes it
	 * to the page.
	 */
	private final JSHelper mJSHelper = new JSHelper(this);
	private boolean mDebug = false;
	
	public WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setDebug(boolean debug) {
		mDebug = debug;
	}
	
	public void init() {
		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				if (mDebug) {
					Log.d("Web Console", cm.message() + " -- line " + cm.lineNumber() + " of " + cm.sourceId());
				}
				return true;
			}
		});
		addJavascriptInterface(mJSHelper, "h5plus");
	}
	
	public void registerRPCReceiver(String domain, Object receiver) {
		mJSHelper.registerRPCReceiver(domain, receiver);
	}
	
	public void setItem(String key, String value) {
		mJSHelper.setItem(key, value);
	}
	
	public void dispatchEvent(String json, String domain) {
		// JSONObject.quote turns both values into string literals, so the page gets the JSON as
		// text, not an object, and slashes arrive escaped, e.g. native:\/\/weldelio.
		runJS("window.dispatchEvent(new MessageEvent('message', {data: " + JSONObject.quote(json)
				+ ", origin: " + JSONObject.quote(domain) + "}));");
	}
	
	public void initJS() {
		runJS("document.dispatchEvent(new Event('h5plusready'));");
	}
	
	private void runJS(final String js) {
		post(new Runnable() {
			@Override
			public void run() {
				evaluateJavascript(js, null);
			}
		});
	}
}
