/*
 * Asserts nothing: each test launches one activity, echoes every log line to stdout and plays a
 * fixed scenario. A headset is plugged in, a volume key is pressed, then the methods Unity's
 * scripts call are invoked by name. A popup answer is clicked, and focus is given back last.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import jp.co.cyroRia.FPTsukuren1405.AndroidInterface1405;
import jp.co.melvinor.android.hitsujinoyumedrill.AndroidInterfaceCapTsukuren1405;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: each activity launched as the launcher would, with Unity's part played by hand, the
 * log on stdout. Run it with: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void androidInterface1405() {
		play(AndroidInterface1405.class);
	}

	@Test
	public void androidInterfaceCapTsukuren1405() {
		play(AndroidInterfaceCapTsukuren1405.class);
	}

	private static void play(Class<? extends Activity> type) {
		// Lines print as they are logged, so the Unity messages and the activity's own lines show
		// in order.
		ShadowLog.stream = System.out;
		System.out.println("== " + type.getSimpleName());
		Activity activity = Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN))
				.setup().windowFocusChanged(true).get();

		// A headset is plugged in, 50 ms after the launch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// AudioManager is switched on as well, so any later read of the plug state agrees with the
		// broadcast; the 50 ms wait keeps the broadcast out of the window the activity ignores
		// after launch.
		activity.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
		activity.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
		shadowOf(Looper.getMainLooper()).idle();
		// The headset is in by now, so this sends OnVolumeButtonPressed and raises the alarm
		// stream.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));

		// Unity's scripts call these by name.
		ReflectionHelpers.callInstanceMethod(activity, "setAudioFocus");
		ReflectionHelpers.callInstanceMethod(activity, "SetMuteOFF");
		ReflectionHelpers.callInstanceMethod(activity, "GeneratePop",
				ReflectionHelpers.ClassParameter.from(String.class, "Sound"),
				ReflectionHelpers.ClassParameter.from(String.class, "Play with sound?"),
				ReflectionHelpers.ClassParameter.from(String.class, "Yes"),
				ReflectionHelpers.ClassParameter.from(String.class, "No"),
				ReflectionHelpers.ClassParameter.from(String.class, "Not now"));
		// Lets the popup be shown before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button sends SetResult("0") to Unity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ReflectionHelpers.callInstanceMethod(activity, "restoreAudioFocus");
	}
}
