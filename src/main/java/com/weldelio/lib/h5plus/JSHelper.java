/*
 * Connects page JavaScript to Java through a string key-value store and a JSON-RPC dispatcher.
 * __jsonrpc parses a request, finds the object registered for its domain, and on the UI thread
 * calls that object's public method taking (JSONArray, JSONRPCResponse). On success the result is
 * kept in rpc_result under the request id and only the id is sent back as an event, so the page
 * then fetches the result with __get_jsonrpc_result. Errors are sent inline in the event.
 */
package com.weldelio.lib.h5plus;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSHelper {
	private WebView view;
	/**
	 * Only Java writes here through setItem; pages read through getItem, which returns null for an
	 * unknown key.
	 */
	private Map<String, String> mKVStorage = Collections.synchronizedMap(new HashMap<String, String>());
	private HashMap<String, Object> rpc_receivers = new HashMap<String, Object>();
	/**
	 * Holds success results by request id until the page fetches them; a repeated id replaces the
	 * earlier result.
	 */
	private Map<Integer, String> rpc_result = Collections.synchronizedMap(new HashMap<Integer, String>());
	
	public JSHelper(WebView webview) {
		view = webview;
	}
	
	public void setItem(String key, String value) {
		mKVStorage.put(key, value);
	}
	
	@JavascriptInterface
	public String getItem(String key) {
		return mKVStorage.get(key);
	}
	
	@JavascriptInterface
	public String echo(String str) {
		return str;
	}
	
	@JavascriptInterface
	public void __jsonrpc(String str, String domain) {
		// "*" resends the request to each registered domain, each with its own response bound to
		// that domain; afterwards the check below matches only if a receiver is registered under
		// "*" itself.
		if (domain.equals("*"))
			for(Map.Entry<String, Object> entry : rpc_receivers.entrySet())
				__jsonrpc(str, entry.getKey());
		
		if (rpc_receivers.containsKey(domain)) {
			try {
				JSONObject json = new JSONObject(str);
				// A missing id, params or method throws JSONException, which is only logged, so no
				// event is dispatched.
				final int id = json.getInt("id");
				final JSONArray params = json.getJSONArray("params");
				final String methodName = json.getString("method");
				JSONRPCResponse res = new JSONRPCResponse() {
					@Override
					public void success(final String response) {
						JSONObject json = new JSONObject();
						try {
							json.put("id", id);
							json.put("jsonrpc", "2.0");
							// Stored before dispatching so the result can be fetched as soon as
							// the page reacts to the event.
							rpc_result.put(id, response);
							view.dispatchEvent(json.toString(), domain);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void error(int code, String message) {
						JSONObject json = new JSONObject();
						JSONObject error = new JSONObject();
						try {
							error.put("code", code);
							error.put("message", message);
							json.put("id", id);
							json.put("jsonrpc", "2.0");
							json.put("error", error);
							view.dispatchEvent(json.toString(), domain);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
				};

				final Object receiver = rpc_receivers.get(domain);
				// The view's context must be an Activity; receiver methods run on its UI thread,
				// though they may answer later from other threads.
				Activity context = (Activity)view.getContext();
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// getMethod finds public methods only, inherited ones included, so
							// H5Activity's methods are reachable through a subclass receiver.
							// -32601 and -32603 are the JSON-RPC error codes for method not found
							// and internal error.
							Method m = receiver.getClass().getMethod(methodName, JSONArray.class, JSONRPCResponse.class);
							m.invoke(receiver, params, res);
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
							res.error(-32601, "method not found");
						} catch (IllegalAccessException e) {
							// These two cases are only logged and no response is sent.
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
							res.error(-32603, "internal error");
						}				
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void registerRPCReceiver(String domain, Object r) {
		if (domain.startsWith("//")) {
			domain = "native:" + domain;
		}
		if (rpc_receivers.containsKey(domain)) {
			Log.w("Web Console", "receiver already exists!");
		}else{
			rpc_receivers.put(domain, r);
		}
	}

	@JavascriptInterface
	public String __get_jsonrpc_result(int id) {
		// Returns null for an unknown id and for requests that ended in an error.
		return rpc_result.get(id);
	}
}
