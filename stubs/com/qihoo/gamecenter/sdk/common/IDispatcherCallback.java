// Stand-in for the 360 game-centre SDK (a sign-in service no registry serves): only what the app calls.
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
	public void onFinished(String data);
}
