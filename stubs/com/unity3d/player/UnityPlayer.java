// Stand-in for Unity's player (the engine is not rebuilt here): the one member the activity calls.
// Each message the game's scripts would receive is logged as "gameObject.methodName(message)".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
