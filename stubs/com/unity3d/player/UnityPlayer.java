// Stand-in for the Unity engine's UnityPlayer, only as much as the activities use. A Unity build
// brings the real class; this one writes each message that Unity would get to the Android log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + "(\"" + message + "\")");
	}
}
