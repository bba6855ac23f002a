// Stand-in for Unity's activity (the engine is not rebuilt here): a plain Activity that the game's
// activity extends, so that it starts and runs under Android's host.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
