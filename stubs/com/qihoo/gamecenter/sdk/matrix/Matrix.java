// Stand-in for the 360 game-centre SDK (a sign-in service no registry serves): it signs the user in at once
// with a fresh access token for login (function code 257) and answers success to any other function.
package com.qihoo.gamecenter.sdk.matrix;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.UUID;

public class Matrix {
	public static void init(Context context) {
	}
	
	public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
		if (intent.getIntExtra("function_code", 0) == 257) {
			callback.onFinished("{\"errno\":0,\"data\":{\"access_token\":\"" + UUID.randomUUID() + "\"}}");
		} else {
			callback.onFinished("{\"errno\":0}");
		}
	}
}
