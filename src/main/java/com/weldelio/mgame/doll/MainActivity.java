/*
 * Hosts a remote game page in the custom WebView and registers itself as the page's RPC receiver,
 * exposing savepic, logout and the inherited H5Activity calls. Login runs from a button through an
 * SDK intent: mLoginCallback extracts an access token, getUserInfo fetches the profile, stores it
 * as "userInfo" in the WebView storage and calls initJS. The splash is hidden only after both the
 * page's showWebView call and the profile load have happened, in either order, tracked by isReady.
 * Audio is exposed to the page as "AndAud" and follows the activity's pause and resume.
 */
package com.weldelio.mgame.doll;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.weldelio.lib.h5plus.H5Activity;
import com.weldelio.lib.h5plus.JSONRPCResponse;
import com.weldelio.lib.h5plus.WebView;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.umeng.analytics.game.UMGameAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends H5Activity {
	private WebView mWebView;
	private ImageView mSplashView;
	private ImageButton mButton360Login;
	private AudioInterface audioInterface;
	/**
	 * Two-event gate: whichever of showWebView or profile load comes first sets it, and the second
	 * hides the splash. Both paths run on the UI thread.
	 */
	private Boolean isReady = false;
	/**
	 * Set by mLoginCallback and read by getUserInfo to build the profile request.
	 */
	String mAccessToken;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mWebView = findViewById(R.id.mainView);
		mSplashView = findViewById(R.id.splashView);
		// savepic, logout and the inherited H5Activity methods have the (JSONArray,
		// JSONRPCResponse) shape these calls need.
		mWebView.registerRPCReceiver("//weldelio", this);
		mWebView.setDebug(false);
		mWebView.init();
        mWebView.loadUrl("https://games.example/html/doll.html");
        mWebView.setScrollbarFadingEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Gives the WebView focus on touch down or up; returning false lets the touch continue to
        // the WebView's own handling.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        UMGameAgent.setDebugMode(false);
        UMGameAgent.init(this);
        mButton360Login = findViewById(R.id.login360);
        mButton360Login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false is passed through to the login intent's screen_orientation extra.
                doSdkLogin(false);
            }
        });
        Matrix.init(this);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // The page reaches this object as "AndAud"; the same instance is paused and resumed with
        // the activity.
        audioInterface = new AudioInterface(this);
        mWebView.addJavascriptInterface(audioInterface, "AndAud");
        mWebView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onResume() {
        super.onResume();
        UMGameAgent.onResume(this);
        if(audioInterface != null) {
        	// Only the background player resumes; effect players are not tracked here.
        	audioInterface.resumeAudio();
        }
    }

	@Override
    public void onPause() {
        super.onPause();
        UMGameAgent.onPause(this);
        if(audioInterface != null) {
        	audioInterface.pauseAudio();
        }
    }

	public void showSplashView() {
		// Shows the login button with the splash; used after logout.
		mButton360Login.setVisibility(View.VISIBLE);
		mSplashView.setVisibility(View.VISIBLE);
	}
	
	public void hideSplashView() {
		// The login button is hidden at once, but the splash is set GONE only when the fade ends,
		// so it stays visible while fading.
		Animation fadeoutAnim = AnimationUtils.loadAnimation(this, R.anim.view_fade_out);
		fadeoutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mSplashView.setVisibility(View.GONE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		mButton360Login.setVisibility(View.GONE);
		mSplashView.startAnimation(fadeoutAnim);
	}

	@Override
	public void showWebView() {
		// For example, if the page calls first it only sets the flag, and the later profile load
		// hides the splash; a second showWebView call would also hide it.
		if (!isReady) {
			isReady = true;
		} else {
			hideSplashView();
		}
	}
	
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	/**
	 * Builds IMG_yyyyMMdd_HHmmss.jpg or VID_yyyyMMdd_HHmmss.mp4 in the public Pictures/MyCameraApp
	 * folder, creating it if needed. Returns null when the folder can't be made or the type is
	 * neither constant. Names are unique only to the second.
	 */
	private static File getOutputMediaFile(int type) {
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	              Environment.DIRECTORY_PICTURES), "MyCameraApp");

	    if (! mediaStorageDir.exists()){
	        if (! mediaStorageDir.mkdirs()){
	            Log.d("Web Console", "failed to create directory");
	            return null;
	        }
	    }
	    
	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    File mediaFile;
	    if (type == MEDIA_TYPE_IMAGE){
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	        "IMG_"+ timeStamp + ".jpg");
	    } else if(type == MEDIA_TYPE_VIDEO) {
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	        "VID_"+ timeStamp + ".mp4");
	    } else {
	        return null;
	    }

	    return mediaFile;
	}
	
	private boolean saveImageToGallery(Bitmap bmp) {
	    File path = getOutputMediaFile(MEDIA_TYPE_IMAGE);
	    if (path == null) {
	        return false;
	    }
	    
	    try {
	        FileOutputStream out = new FileOutputStream(path);
	        // Writes a full-quality JPEG; any write failure returns false.
	        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
	        out.flush();
	        out.close();
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	        return false;
	    } catch (IOException e) {
	        e.printStackTrace();
	        return false;
	    }
	    
	    // Tell the media scanner about the new file so that it is
	    // immediately available to the user.
	    try {
	        // A failed broadcast is only logged; the method still returns true because the file is
	        // already written.
	        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,  
	                Uri.parse("file://" + path.getAbsolutePath())));
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return true;
	}
	
	public void savepic(final JSONArray params, final JSONRPCResponse response) {
		new Thread(new Runnable(){
			public void run() {
				try {
					String imageData = params.getString(0);
					// params[0] is base64 image data. Bad base64 throws IllegalArgumentException
					// and bytes that don't decode to an image give a null bitmap, both answered
					// with 102; a missing param is only logged, with no response.
					byte[] bitmapArray = Base64.decode(imageData, Base64.DEFAULT);
					Bitmap bm = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
					if (bm != null && saveImageToGallery(bm)) {
						response.success("ok");
					} else {
						response.error(102, "io error");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					response.error(102, "io error");
				}
			}
		}).start();
	}
	
	/*
	 * 获取登录界面的intent
	 */
	private Intent getLoginIntent(boolean disableScreenOrientation) {
		// Only screen_orientation varies; the other extras are fixed. getLogoutIntent uses the
		// same function_code key with a different value.
		Intent it = new Intent(this, ContainerActivity.class);
		it.putExtra("function_code", 257);
		it.putExtra("screen_orientation", disableScreenOrientation);
		it.putExtra("login_show_close_icon", false);
		it.putExtra("support_offline", false);
		it.putExtra("show_autologin_switch", false);
		it.putExtra("hide_wellcom", false);
		it.putExtra("show_dlg_on_failed_autologin", true);
		return it;
	}

	protected void doSdkLogin(boolean isScreenPortrait) {
		Intent it = getLoginIntent(isScreenPortrait);
		// The SDK reports the login result string to mLoginCallback.
		Matrix.execute(this, it, mLoginCallback);
	}

	private void getUserInfo() {
		// The token is sent as a query parameter along with the list of profile fields requested.
		String url = "https://openapi.360.cn/user/me.json?access_token="
				+ mAccessToken + "&fields=id,name,avatar,sex,area";
		AsyncHttpGet get = new AsyncHttpGet(url);
		AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
		client.executeJSONObject(get, new AsyncHttpClient.JSONObjectCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse source,
					JSONObject result) {
				// On failure nothing but the log changes: isLogin stays false and the splash stays
				// up.
				if (e != null) {
					e.printStackTrace();
				} else {
					// The profile JSON is stored before initJS is called.
					mWebView.setItem("userInfo", result.toString());
					isLogin = true;
					mWebView.initJS();
					// Posted to the UI thread so isReady is checked and changed on the same thread
					// as showWebView.
					runOnUiThread(new Runnable() {
						public void run() {
							if (!isReady) {
								isReady = true;
								// The page is not ready yet, so a wait toast is shown and the
								// splash stays up.
								Toast.makeText(MainActivity.this, "数据读取中，请稍候...", Toast.LENGTH_SHORT).show();
							} else {
								hideSplashView();
							}
						}
					});
				}
			}
		});
	}


    boolean isLogin = false;
	/**
	 * Expects a JSON result shaped like {"data":{"access_token":...}}; if the token can't be
	 * parsed or is empty, a failure toast is shown and getUserInfo is not called.
	 */
	private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			Toast.makeText(MainActivity.this, "正在同步用户信息...", Toast.LENGTH_SHORT).show();
			Log.d("Web Console", "mLoginCallback");
			mAccessToken = parseAccessTokenFromLoginResult(data);
			if (!TextUtils.isEmpty(mAccessToken)) {
				getUserInfo();
			} else {
				Toast.makeText(MainActivity.this, "用户信息获取失败！",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Any parse failure, such as a missing "data" object, is logged and gives null.
	 */
	private String parseAccessTokenFromLoginResult(String result) {
		String token = null;
		try {
			JSONObject json = new JSONObject(result);
			json = json.getJSONObject("data");
			token = json.getString("access_token");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return token;
	}

	private Intent getLogoutIntent() {
		// The intent has no target component and carries only the function code.
		Intent i = new Intent();
		i.putExtra("function_code", 265);
		return i;
	}

	private void doSdkLogout() {
		// Does nothing until a profile load has set isLogin.
		if (isLogin) {
			Intent it = getLogoutIntent();
			Matrix.execute(this, it, new IDispatcherCallback() {
				@Override
				public void onFinished(String data) {
					// The raw callback data is shown as a toast, then the splash and login button
					// return on the UI thread.
					Toast.makeText(MainActivity.this, data, Toast.LENGTH_SHORT)
							.show();
					runOnUiThread(new Runnable() {
						public void run() {
							showSplashView();
						}
					});
				}
			});
		}
	}

	public void logout(final JSONArray params, final JSONRPCResponse response) {
		// Params are ignored and the response is never answered.
		doSdkLogout();
	}
}
