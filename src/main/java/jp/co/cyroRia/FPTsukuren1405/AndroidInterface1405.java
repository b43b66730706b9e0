/*
 * Runs the Unity player as an Android activity and passes device audio events to the Unity object
 * "SoundEnvInterface". onCreate gets the AudioManager, registers a headset-plug receiver and reads
 * the wired-headset state, and onResume reads that state again. The receiver, onResume and
 * onCreate all write the shared isHeadPhonePluggedOut flag, and onKeyDown only logs it. Volume
 * keys copy the music level, moved one step, to the alarm stream and notify Unity. GeneratePop
 * shows a three-button dialog whose choice returns to Unity as "0", "1" or "2".
 */
package jp.co.cyroRia.FPTsukuren1405;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class AndroidInterface1405 extends UnityPlayerActivity {

	private static AndroidInterface1405 mInstans = null;

	private AudioManager mAudioManager;

	/**
	 * The receiver messages Unity only when a broadcast flips this value.
	 */
	private boolean isHeadPhonePluggedOut = false;

	public BroadcastReceiver mReceiver;

	/**
	 * Starts at construction time, so a broadcast arriving under 50 ms after the object is built
	 * is also dropped.
	 */
	private long oldTime = System.currentTimeMillis();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mInstans = this;
		super.onCreate(savedInstanceState);
		// Must be set before the flag is read just below and before onResume calls
		// initHeadPhonePluggedOut, since both use it.
		mAudioManager = (AudioManager) super.getSystemService(Context.AUDIO_SERVICE);

		// The receiver stays registered for the activity's whole lifetime, until onDestroy
		// unregisters it.
		initializeBroadCastReceiver();

		// True means no wired headset.
		isHeadPhonePluggedOut = !mAudioManager.isWiredHeadsetOn();
		if (isHeadPhonePluggedOut) {
			Log.d("AndroidInterface", "first true");
		} else {
			Log.d("AndroidInterface", "first false");
		}

	}

	@Override
	protected void onResume(){
		super.onResume();
		Log.d("AndroidInterface", "Resume!!");

		// Re-read from the device on every resume.
		initHeadPhonePluggedOut();
	}


	/**
	 * No listener is passed, so this code gets no callback when focus is lost; restoreAudioFocus
	 * gives the focus up again.
	 */
	public void setAudioFocus() {
		mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	public void restoreAudioFocus() {
		mAudioManager.abandonAudioFocus(null);
	}


	/**
	 * Sets the flag straight from the device and sends Unity nothing, so a plug change while the
	 * activity was paused is absorbed without a message.
	 */
	public void initHeadPhonePluggedOut() {
		isHeadPhonePluggedOut = !mAudioManager.isWiredHeadsetOn();
		if (isHeadPhonePluggedOut) {
			Log.d("AndroidInterface", "first true");
		} else {
			Log.d("AndroidInterface", "first false");
		}
	}

	private void initializeBroadCastReceiver() {

		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				long nowTime = System.currentTimeMillis();
				// The mark moves even for a dropped broadcast, so broadcasts at 1000, 1030 and
				// 1060 ms keep only the first.
				if (nowTime - oldTime < 50) {        //同じキーが来た時はキーが2重に来ているのでのでスキップ
					oldTime = nowTime;
				} else {

					oldTime = nowTime;
					// The intent's "state" is 0 when the headset is unplugged.
					boolean pluggedOut = intent.getIntExtra("state", 0) == 0;
					// Logs the flag as it was before this broadcast sets it.
					if (isHeadPhonePluggedOut) {
						Log.d("AndroidInterface", "isHeadPhonePluggedOut true");
					} else {
						Log.d("AndroidInterface", "isHeadPhonePluggedOut false");
					}

					// This checks focus on UnityPlayer.currentActivity rather than this object.
					// Going from in to out sends OnHeadPhonePluggedOut, and going from out to in
					// sends OnHeadPhonePluggedIn.
					if (UnityPlayer.currentActivity.hasWindowFocus() && !isHeadPhonePluggedOut && pluggedOut) {
						isHeadPhonePluggedOut = true;
						UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnHeadPhonePluggedOut", "");
					} else if (UnityPlayer.currentActivity.hasWindowFocus() && isHeadPhonePluggedOut && !pluggedOut) {
						isHeadPhonePluggedOut = false;
						UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnHeadPhonePluggedIn", "");
					} else {
						// Without window focus, or when the state repeats (as the sticky broadcast
						// at registration does), Unity gets no message, but the flag still follows.
						isHeadPhonePluggedOut = pluggedOut;
					}
				}
			}

		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		// Registered on the activity itself, so onDestroy must unregister this same receiver
		// object.
		super.registerReceiver(mReceiver, intentFilter);


	}

	@Override
	protected void onDestroy() {
		// Unregisters before the base teardown, pairing with the registration made in onCreate.
		super.unregisterReceiver(mReceiver);
		super.onDestroy();
	}


	/**
	 * ミュートをOFFにする。
	 */
	public void SetMuteOFF() {
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (isHeadPhonePluggedOut) {
			Log.d("AndroidInterface", "Button isHeadPhonePluggedOut true");
		} else {
			Log.d("AndroidInterface", "Button isHeadPhonePluggedOut false");
		}
		// Only volume keys get extra handling, but every key still reaches the base class, so the
		// normal volume change happens as well.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

			// 現在のボリュームを取得する
			int nowVolIndex = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxVolIndex = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			// The alarm takes the level that the music reaches: one step up or down.
			int step = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1;
			// Clamp so nowVolIndex + step never exceeds the maximum. With a max of 15, a current
			// 15 becomes 14 and 15 is set.
			if (nowVolIndex + step > maxVolIndex) {
				nowVolIndex = maxVolIndex - 1;
			}

			// A flags value of 0 shows no volume panel for the alarm change.
			mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, nowVolIndex + step, 0);


			// The argument is empty for both keys, so Unity cannot tell up from down through this
			// message.
			UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnVolumeButtonPressed", "");
			ret = super.onKeyDown(keyCode, event);

		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}


	/**
	 * Copies the title, message and three button labels into final locals so the inner classes can
	 * capture them. It then builds the dialog on the UI thread of UnityPlayer.currentActivity.
	 */
	public void GeneratePop(String title, String mess, String yes, String no, String nextNo) {

		final String Title = title;
		final String Mess = mess;
		final String Yes = yes;
		final String No = no;
		final String NextNo = nextNo;
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {

				// アラートダイアログを生成
				DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int whichButton) {
						// The positive button sends "0", the neutral button (label no) sends "1"
						// and the negative button (label nextNo) sends "2".
						UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", "0");
					}
				};
				DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int whichButton) {
						UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", "1");
					}
				};

				DialogInterface.OnClickListener nextNegListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int whichButton) {
						UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", "2");
					}
				};

				AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle(Title)
						.setMessage(Mess).setPositiveButton(Yes, posListener)
						.setNeutralButton(No, negListener)
						.setNegativeButton(NextNo, nextNegListener)
						.show();

				// With touch-outside and back both unable to cancel, the dialog closes only
				// through a button, and each button sends a result.
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
			}
		});
	}

}
