/*
 * Hosts the Unity player as an Android activity and reports wired-headset changes and volume-key
 * presses to the Unity object "SoundEnvInterface". The activity registers a headset-plug receiver
 * in onCreate and removes it in onDestroy. The boolean isHeadPhonePluggedOut is shared by that
 * receiver, onCreate and onResume, and Unity hears only of changes made while the window has
 * focus. Volume keys set the alarm stream one step from the music level. GeneratePop asks the user
 * to pick one of three buttons and sends the chosen index back to Unity.
 */
package jp.co.melvinor.android.hitsujinoyumedrill;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class AndroidInterfaceCapTsukuren1405 extends UnityPlayerActivity {

	private static AndroidInterfaceCapTsukuren1405 mInstans = null;

	private AudioManager mAudioManager;

	/**
	 * Holds the last known state; a broadcast that matches it produces no Unity message.
	 */
	private boolean isHeadPhonePluggedOut = false;

	public BroadcastReceiver mReceiver;

	/**
	 * A broadcast under 50 ms after this mark is ignored, and the mark still advances. Its value
	 * at construction means an early broadcast can be dropped as well.
	 */
	private long oldTime = System.currentTimeMillis();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mInstans = this;
		super.onCreate(savedInstanceState);
		// The flag reads below and in onResume both go through this manager, so it must be
		// assigned first.
		mAudioManager = (AudioManager) super.getSystemService(Context.AUDIO_SERVICE);

		// Registration happens on every create; onDestroy undoes it for the same receiver object.
		initializeBroadCastReceiver();

		// True means no wired headset.
		isHeadPhonePluggedOut = !mAudioManager.isWiredHeadsetOn();

	}

	@Override
	protected void onResume(){
		super.onResume();

		// Re-read from the device on every resume.
		initHeadPhonePluggedOut();

	}


	public void setAudioFocus() {
		// Asks for lasting focus on the music stream without a listener, so focus changes are not
		// reported back here.
		mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

	}

	public void restoreAudioFocus() {
		mAudioManager.abandonAudioFocus(null);

	}


	public void initHeadPhonePluggedOut() {
		// Refreshes the flag from the device on resume without telling Unity, so a plug change
		// during a pause goes unreported.
		isHeadPhonePluggedOut = !mAudioManager.isWiredHeadsetOn();

	}

	private void initializeBroadCastReceiver() {

		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				long nowTime = System.currentTimeMillis();
				// Each broadcast resets the mark, so a steady stream 40 ms apart keeps only its
				// first event.
				if (nowTime - oldTime < 50) {        //同じキーが来た時はキーが2重に来ているのでのでスキップ
					oldTime = nowTime;
				} else {

					oldTime = nowTime;
					// The intent's "state" is 0 when the headset is unplugged.
					boolean pluggedOut = intent.getIntExtra("state", 0) == 0;

					// Uses UnityPlayer.currentActivity for the focus test. Going from in to out
					// sends OnHeadPhonePluggedOut, and going from out to in sends
					// OnHeadPhonePluggedIn.
					if (UnityPlayer.currentActivity.hasWindowFocus() && !isHeadPhonePluggedOut && pluggedOut) {
						isHeadPhonePluggedOut = true;
						UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnHeadPhonePluggedOut", "");

					} else if (UnityPlayer.currentActivity.hasWindowFocus() && isHeadPhonePluggedOut && !pluggedOut) {
						isHeadPhonePluggedOut = false;
						UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnHeadPhonePluggedIn", "");
					} else {
						// Without window focus, or when the state repeats (as the sticky broadcast
						// at registration does), Unity is not told, but the flag still follows.
						isHeadPhonePluggedOut = pluggedOut;
					}
				}
			}

		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		// Registered on the activity, which is why onDestroy unregisters mReceiver before tearing
		// down.
		super.registerReceiver(mReceiver, intentFilter);


	}

	@Override
	protected void onDestroy() {
		// Unregistering here matches the registration in onCreate, keeping the receiver from
		// outliving the activity.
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

		// Other keys skip the alarm and Unity steps, but every key is still passed to the base
		// class.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

			// 現在のボリュームを取得する
			int nowVolIndex = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxVolIndex = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			// The alarm takes the level that the music reaches: one step up or down.
			int step = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1;
			// Clamp so nowVolIndex + step never exceeds the maximum. With a max of 15, a current 15
			// becomes 14 and 15 is set; a current 7 sets 8 on volume up.
			if (nowVolIndex + step > maxVolIndex) {
				nowVolIndex = maxVolIndex - 1;
			}

			// Flags of 0 mean no volume panel appears for this alarm change.
			mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, nowVolIndex + step, 0);


			// The same empty message goes out for up and down alike.
			UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnVolumeButtonPressed", "");
			ret = super.onKeyDown(keyCode, event);

		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}


	/**
	 * Captures the five strings in final locals for the inner listeners and builds the dialog on
	 * UnityPlayer.currentActivity's UI thread.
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
						// SetResult receives "0" for the positive button, "1" for the neutral
						// button labelled no and "2" for the negative button labelled nextNo.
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

				// Touch-outside and back cannot dismiss it, so a button press, which sends a
				// result, is the only way out.
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
			}
		});
	}

}
