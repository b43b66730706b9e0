/*
 * Runs every test once for each of the two activities under Robolectric. Each test launches the
 * activity with a chosen wired-headset state and window focus, then drives it with headset
 * broadcasts, key events and reflective calls by method name. What reaches Unity is read back from
 * the stub's "Unity" log tag, and AndroidInterface1405's own lines from "AndroidInterface"; each
 * helper clears ShadowLog before acting, so it returns only what that action caused. Every test
 * must call launch first, since it sets all the mutable fields.
 */
package com.unity3d.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.cyroRia.FPTsukuren1405.AndroidInterface1405;
import jp.co.melvinor.android.hitsujinoyumedrill.AndroidInterfaceCapTsukuren1405;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What each activity tells SoundEnvInterface, and does to the audio, for each of its jobs. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundEnvInterfaceTest {

	/**
	 * The "{0}" name labels each run with the activity class it uses.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> activities() {
		return Arrays.asList(new Object[] {AndroidInterface1405.class},
				new Object[] {AndroidInterfaceCapTsukuren1405.class});
	}

	private final Class<? extends Activity> type;
	/**
	 * Kept after launch so tests can pause, resume and change window focus.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private AudioManager audio;

	public SoundEnvInterfaceTest(Class<? extends Activity> type) {
		this.type = type;
	}

	/** Launches the activity as the launcher does, with the wired headset in or out, and focused. */
	private void launch(boolean headsetOn) {
		// The wired-headset state is set before the activity is built, so its launch-time read
		// sees it.
		audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
		audio.setWiredHeadsetOn(headsetOn);
		// setup() runs create, start and resume; focus is given because, without it, headset
		// changes send nothing to Unity (see the focus test).
		controller = Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN)).setup().windowFocusChanged(true);
		activity = controller.get();
	}

	/**
	 * The values of the "state" extra in ACTION_HEADSET_PLUG.
	 */
	private static final int OUT = 0, IN = 1;

	/** A HEADSET_PLUG broadcast with the given state, the given time after the last, and what Unity got. */
	private List<String> plug(long afterMillis, int state) {
		// The clock moves before the broadcast so spacing is exact: plug(49, IN) right after
		// plug(50, OUT) arrives 49 ms after it.
		ShadowSystemClock.advanceBy(Duration.ofMillis(afterMillis));
		ShadowLog.clear();
		activity.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state));
		// Runs the receiver, which is dispatched on the main looper.
		shadowOf(getMainLooper()).idle();
		return log("Unity");
	}

	private List<String> key(int keyCode) {
		ShadowLog.clear();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		return log("Unity");
	}

	/** Calls a method by name, as Unity's scripts do. */
	private void call(String method, ClassParameter<?>... args) {
		// callInstanceMethod also reaches non-public methods; idling then runs whatever the method
		// posted to the main thread, such as a dialog or a Unity message.
		ReflectionHelpers.callInstanceMethod(activity, method, args);
		shadowOf(getMainLooper()).idle();
	}

	private static List<String> log(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	/** AndroidInterface1405's own log lines; the other activity logs none. */
	private void assertLogged(String... lines) {
		// For AndroidInterfaceCapTsukuren1405 any logged line fails the check, since only an empty
		// list matches.
		assertEquals(type == AndroidInterface1405.class ? Arrays.asList(lines) : List.of(), log("AndroidInterface"));
	}

	private static List<String> unity(String method, String message) {
		// For example, unity("SetResult", "0") gives the one line
		// SoundEnvInterface.SetResult("0"), as the stub writes it.
		return List.of("SoundEnvInterface." + method + "(\"" + message + "\")");
	}

	@Test
	public void launchReadsThePlugStateAndListensForHeadsetChanges() {
		launch(true);
		// The state is read twice, once at creation and once on resume.
		assertLogged("first false", "Resume!!", "first false");
		// An OUT is reported only because launch read the headset as in; the receiver is
		// registered by then.
		assertEquals(unity("OnHeadPhonePluggedOut", ""), plug(50, OUT));
	}

	@Test
	public void resumeAndInitHeadPhonePluggedOutReadThePlugStateAgain() {
		launch(false);
		audio.setWiredHeadsetOn(true);
		ShadowLog.clear();
		// Resume reads the headset again, so the OUT that follows counts as a change.
		controller.pause().resume();
		assertLogged("Resume!!", "first false");
		assertEquals(unity("OnHeadPhonePluggedOut", ""), plug(50, OUT));

		// The headset is still on in AudioManager, so this re-read sets the flag back to in, and a
		// second OUT is reported.
		call("initHeadPhonePluggedOut");
		assertEquals(unity("OnHeadPhonePluggedOut", ""), plug(50, OUT));
	}

	@Test
	public void headsetChangesReachUnityOnceWithin50MillisecondsAndNotWhenTheStateRepeats() {
		launch(false);
		// Arriving at the instant of launch, this IN is dropped without changing the flag, since
		// the same IN 50 ms later is still reported.
		assertEquals(List.of(), plug(0, IN));
		assertEquals(unity("OnHeadPhonePluggedIn", ""), plug(50, IN));
		assertLogged("isHeadPhonePluggedOut true");
		assertEquals(unity("OnHeadPhonePluggedOut", ""), plug(50, OUT));
		assertLogged("isHeadPhonePluggedOut false");
		// Same state as before, so nothing is sent.
		assertEquals(List.of(), plug(50, OUT));
		// 49 ms is one short of the 50 ms the activity needs between changes.
		assertEquals(List.of(), plug(49, IN));
	}

	@Test
	public void withoutWindowFocusTheFlagFollowsTheIntentSilently() {
		launch(true);
		controller.windowFocusChanged(false);
		for (int i = 0; i < 2; i++) {
			// Nothing reaches Unity either time, yet the flag follows the intent: otherwise the IN
			// below would repeat the launch state and be dropped.
			assertEquals(List.of(), plug(50, OUT));
		}
		controller.windowFocusChanged(true);
		assertEquals(unity("OnHeadPhonePluggedIn", ""), plug(50, IN));
	}

	@Test
	public void volumeKeysSetTheAlarmOneStepFromTheMusicVolumeWithinItsMaximum() {
		launch(false);
		// The alarm stream may go above the music maximum, so the activity's own limit shows.
		Object alarm = ((Map<?, ?>) ReflectionHelpers.getField(shadowOf(audio), "streamStatus")).get(AudioManager.STREAM_ALARM);
		ReflectionHelpers.callInstanceMethod(alarm, "setMaxVolume", ClassParameter.from(int.class, 99));
		// The music stream's maximum, which the activity caps the alarm at.
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		assertEquals(unity("OnVolumeButtonPressed", ""), key(KeyEvent.KEYCODE_VOLUME_UP));
		assertLogged("Button isHeadPhonePluggedOut true");
		// Music 4 plus one step gives 5.
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(unity("OnVolumeButtonPressed", ""), key(KeyEvent.KEYCODE_VOLUME_DOWN));
		// 3 is music 4 minus one, not alarm 5 minus one, so the step is counted from the music
		// volume.
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		assertEquals(unity("OnVolumeButtonPressed", ""), key(KeyEvent.KEYCODE_VOLUME_UP));
		// Alarm could reach 99, yet stays at the music maximum.
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));

		assertEquals(List.of(), key(KeyEvent.KEYCODE_A));
		// Other keys still log this line but send nothing to Unity.
		assertLogged("Button isHeadPhonePluggedOut true");
	}

	@Test
	public void audioFocusIsRequestedAndAbandoned() {
		launch(false);
		call("setAudioFocus");
		assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audio).getLastAudioFocusRequest().streamType);
		// Focus is asked for on the music stream as a lasting gain.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);

		// The focus is held with no listener, so abandoning it records a null one.
		audio.abandonAudioFocus(change -> { });
		call("restoreAudioFocus");
		assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
	}

	@Test
	public void setMuteOffUnmutesTheMusic() {
		launch(false);
		// Muted first, so the assertion shows a change.
		shadowOf(audio).setIsStreamMute(AudioManager.STREAM_MUSIC, true);
		call("SetMuteOFF");
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void eachPopupButtonSendsItsOwnCodeAndThePopupCannotBeCancelled() {
		launch(false);
		// The index is the code sent: positive gives 0, neutral 1, negative 2.
		int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
		for (int code = 0; code < buttons.length; code++) {
			call("GeneratePop", ClassParameter.from(String.class, "title"), ClassParameter.from(String.class, "mess"),
					ClassParameter.from(String.class, "yes"), ClassParameter.from(String.class, "no"),
					ClassParameter.from(String.class, "nextNo"));
			// Each round builds a new dialog, so the latest is the one just made.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertFalse(shadowOf(dialog).isCancelable());
			assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
			// Button texts follow the argument order: positive "yes", neutral "no", negative
			// "nextNo".
			assertEquals(Arrays.asList("yes", "no", "nextNo").get(code), dialog.getButton(buttons[code]).getText().toString());
			ShadowLog.clear();
			dialog.getButton(buttons[code]).performClick();
			// The click's message to Unity is posted, so the looper must run before the log is
			// read.
			shadowOf(getMainLooper()).idle();
			assertEquals(unity("SetResult", String.valueOf(code)), log("Unity"));
		}
	}
}
