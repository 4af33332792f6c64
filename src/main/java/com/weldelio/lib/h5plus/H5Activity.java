/*
 * Provides an activity base whose public methods take a JSONArray of parameters and a
 * JSONRPCResponse, so pages can call them as remote procedures for toasts, private file storage
 * and showing the web view. Toasts go through one MyToast that reflectively drives the Toast's
 * inner "mTN" object, and it falls back to the public Toast API when that fails. File reads and
 * writes each run on a new thread and answer through the response with success or error codes 100,
 * 101 and 102. Subclasses supply showWebView.
 */
package com.weldelio.lib.h5plus;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class H5Activity extends Activity {
	/**
	 * The one toast this activity shows; showToast creates it on first use and reuses it, and
	 * hideToast drops it so the next show builds a fresh one.
	 */
	private MyToast mToast = null;
	
	public void showToast(JSONArray params, JSONRPCResponse response) {
		try {
			// params[0] is the toast text; a missing entry throws JSONException, which is only
			// logged, and the response is not answered on any path.
			final String text = params.getString(0);
			if (mToast == null) {
				mToast = new MyToast(this, text);
			}else{
				mToast.setText(text);
			}
			mToast.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing when no toast is shown; params and response are ignored.
	 */
	public void hideToast(JSONArray params, JSONRPCResponse response) {
		if (mToast != null) {
			mToast.hide();
			mToast = null;
		}
	}
	
	public void writeFile(final JSONArray params, final JSONRPCResponse response) {
		// Runs off the calling thread, so response is invoked from this worker thread.
		new Thread (new Runnable() {
			@Override
			public void run() {
				try {
					String fn = params.getString(0);
					String content = params.getString(1);
					// MODE_PRIVATE replaces any existing contents; getBytes uses the default
					// charset, which on Android is UTF-8, matching how readFile decodes.
					FileOutputStream fOut = openFileOutput(fn,Context.MODE_PRIVATE);
					fOut.write(content.getBytes());
					fOut.close();
					// Error codes are shared: 100 file not found, 101 bad params, 102 other I/O
					// failure.
					response.success("");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					response.error(100, "file not found");
				} catch (JSONException e) {
					e.printStackTrace();
					response.error(101, "json error");
				} catch (IOException e) {
					e.printStackTrace();
					response.error(102, "io error");
				}
				
			}
		}).start();
	}
	public void readFile(final JSONArray params, final JSONRPCResponse response) {
		new Thread (new Runnable() {
			@Override
			public void run() {
				try {
					String fn = params.getString(0);
					FileInputStream fIn = openFileInput(fn);
					// The buffer is sized from available() and filled by one read call before
					// decoding as UTF-8.
					int size = fIn.available();
					byte[] buffer = new byte[size];
					fIn.read(buffer);
					fIn.close();
					String result = new String(buffer,"utf-8");
					response.success(result);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					response.error(100, "file not found");
				} catch (JSONException e) {
					e.printStackTrace();
					response.error(101, "json error");
				} catch (IOException e) {
					e.printStackTrace();
					response.error(102, "io error");
				}
				
			}
		}).start();
	}
	
	/**
	 * Params are ignored and the response is never answered; the subclass decides what showing the
	 * web view means.
	 */
	public void displayWebView(final JSONArray params, final JSONRPCResponse response) {
		showWebView();
	}
	
	public abstract void showWebView();
	
	/**
	 * Wraps a Toast and, when reflection succeeds, shows and hides it through the Toast's inner
	 * "mTN" object instead of the public methods.
	 */
	protected class MyToast {
		private final Toast mToast;
		private Object mTNObject;
		private Method mShowMethod = null;
		private Method mHideMethod = null;
		
		public MyToast(Context context, String text) {
			mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
			Field f;
			try {
				// Any failure here (field absent or inaccessible) is caught below and leaves
				// mShowMethod and mHideMethod null, so show and hide use the public Toast calls.
				f = mToast.getClass().getDeclaredField("mTN");
				f.setAccessible(true);
				mTNObject = f.get(mToast);
				try {
					// show() calls the inner object directly rather than Toast.show, so the
					// toast's view is handed to its mNextView field here; a failure is ignored and
					// the method lookups still run.
					View nextView = mToast.getView();
					Field nextViewField = mTNObject.getClass().getDeclaredField("mNextView");
					nextViewField.setAccessible(true);
					nextViewField.set(mTNObject, nextView);
				} catch (Exception e) { /* ignore */}
				// If "show" is not found, "hide" is never looked up, so hide then falls back to
				// cancel.
				mShowMethod = mTNObject.getClass().getDeclaredMethod("show");
				mHideMethod = mTNObject.getClass().getDeclaredMethod("hide");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		public void setText(String text) {
			mToast.setText(text);
		}
		
		public void show() {
			if (mShowMethod != null) {
				try {
					mShowMethod.invoke(mTNObject);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					// Reflection failed at call time, so the public show is used instead.
					mToast.show();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					mToast.show();
				}
			}else{
				mToast.show();
			}
		}
		
		public void hide() {
			if (mHideMethod != null) {
				try {
					mHideMethod.invoke(mTNObject);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					// Same fallback as show, using cancel to remove the toast.
					mToast.cancel();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					mToast.cancel();
				}
			}else{
				mToast.cancel();
			}
		}
	}
}
