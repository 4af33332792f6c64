/*
 * Exposes asset audio under www/other/ to page JavaScript. "bg.mp3" goes to one looping background
 * player that pauseAudio and resumeAudio act on, while any other name gets a new one-shot player
 * that releases itself when finished. Load and playback errors are only logged.
 */
package com.weldelio.mgame.doll;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.webkit.JavascriptInterface;

import java.io.IOException;

public class AudioInterface {
    public Context mContext;
	public MediaPlayer bg_mp;
	public MediaPlayer effect_mp;

    /** Instantiate the interface and set the context */
    AudioInterface(Context c) {
        mContext = c;
    }
    
    /** Play Audio **/
    @JavascriptInterface
    public void playAudio(String aud) {
    	try {
			// A missing asset throws IOException, which is only logged.
			AssetFileDescriptor fd = mContext.getAssets().openFd("www/other/" + aud);
			if (aud.equals("bg.mp3")) {
				if (bg_mp != null) {
					// The old background player is released first so a second call restarts the
					// loop instead of playing two at once.
					bg_mp.release();
				}
				bg_mp = new MediaPlayer();
				bg_mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
				bg_mp.prepare();
				bg_mp.setLooping(true);
				bg_mp.start();
			} else {
				// effect_mp only tracks the newest effect; earlier effects keep playing and each
				// releases itself on completion.
				effect_mp = new MediaPlayer();
				effect_mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				effect_mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
				effect_mp.prepare();
				effect_mp.start();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    }
    
    @JavascriptInterface
    public void pauseAudio() {
    	// Only the background player is paused; effects play on.
    	if(bg_mp != null) {
    		bg_mp.pause();
    	}
    }
    
    @JavascriptInterface
    public void resumeAudio() {
    	if(bg_mp != null) {
    		bg_mp.start();
    	}
    }
}
