// Stand-in for the 360 game-centre SDK (a sign-in service no registry serves): the login screen's activity.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
