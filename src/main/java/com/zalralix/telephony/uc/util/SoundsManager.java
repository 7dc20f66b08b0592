/*
 * Plays short notification sounds from raw resources through a single-stream SoundPool, and loads
 * each sound only when it is first requested. Each Sound constant keeps its own state: soundId -1
 * means never loaded, 0 means the load is pending, and a positive value is the loaded sample.
 * streamId holds the last stream started, which pause uses. The first play call starts the load
 * and returns false. The load-complete listener then plays the sound at full volume.
 */
package com.zalralix.telephony.uc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.logging.Log;

public class SoundsManager {
		
	private static final int SOUND_STREAM = AudioManager.STREAM_NOTIFICATION;
	public static final String LOG_TAG = "SoundsManager";
	
	private Context mContext;
	private SoundPool mSoundPool;
	/**
	 * Pending loads, keyed by the sample id that SoundPool returned, so the listener can tell
	 * which Sound finished loading.
	 */
	private final SparseArray<Sound> mLoading = new SparseArray<Sound>();
	
	public SoundsManager(Context context) {
		mContext = context;
		
		mSoundPool = new SoundPool(1, SOUND_STREAM, 0);
		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener(){
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status){
				Sound sound = mLoading.get(sampleId);
				mLoading.remove(sampleId);
				// Only a successful load (status 0) records the sample id and plays the sound; a
				// failed load is just removed from mLoading.
				if((sound != null) && (status == 0)){
					sound.setSoundId(sampleId);
					play(sound);
				}
			}
		});
	}

    public static enum Sound{

		CREATE(R.raw.create),
		DELETE(R.raw.delete),
		FILE_TRANSFER_FAIL(R.raw.file_transfer_fail),
		FILE_TRANSFER_NOTIFY(R.raw.file_transfer_notify),
		FILE_TRANSFER_SUCCESS(R.raw.file_transfer_success),
		MERGE_CONTACT(R.raw.merge_contacts),    
		MESSAGE_SENT(R.raw.message_sent),
		MESSAGE_RECEIVED(R.raw.message_received),
		MESSAGES_SMS_SENT(R.raw.message_sms_sent),
		TONE_01(R.raw.tone_01),
		TONE_02(R.raw.tone_02),
		TONE_03(R.raw.tone_03),
		VOIP_BUSY(R.raw.voip_busy),		
		VOIP_FAIL(R.raw.voip_fail),
		VOIP_FINISHED(R.raw.voip_finished),
		VOIP_UPGRADE(R.raw.voip_upgrade);

		protected int res;
		protected int soundId;
		protected int streamId;

		Sound(int res){
			this.res = res;
			this.soundId = -1; 
			this.streamId = -1;
		}

		public int getRes(){
			return this.res;
		}
		
		public int getSoundId(){
			return this.soundId;
		}
		
		public void setSoundId(int soundId){
			this.soundId = soundId;
		}
		
		public int getStreamId(){
			return this.streamId;
		}
		
		public void setStreamId(int streamId){
			this.streamId = streamId;
		}

	}

	public boolean play(Sound sound) {
		return play(sound, 100, false);
	}
	
	/**
	 * Returns true only when a stream actually starts. The message-sound preference (default true)
	 * turns off all playback. Unless forcePlay is set, silent or vibrate ringer mode also
	 * suppresses it. A volumePercentage of 50 gives a relative volume of 0.5 on both channels.
	 */
	public boolean play(final Sound sound, int volumePercentage, final boolean forcePlay) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		boolean playSound = prefs.getBoolean(mContext.getString(R.string.settings_key_message_sound), true);
		if (playSound) {
			
			if (!forcePlay) {
				AudioManager audio;
				audio = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
				switch (audio.getRingerMode()) {
				case AudioManager.RINGER_MODE_SILENT:
				case AudioManager.RINGER_MODE_VIBRATE:
					Log.d(LOG_TAG, "Suppress sound - on mode " + audio.getRingerMode());
					return false;
				}
			}			

			int soundId = sound.getSoundId();
			if(soundId > 0){
				float relativeVolume = (float)volumePercentage / 100;
				// Priority 2, no looping, normal playback rate.
				int streamId = mSoundPool.play(soundId, relativeVolume, relativeVolume, 2, 0, 1);
				Log.d(LOG_TAG, "Playing sound " + sound.name() + " at " + volumePercentage + "% volume");
				if(streamId > 0){
					sound.setStreamId(streamId);
					return true;
				}
			} else if (soundId == -1){	
				 final int sId = mSoundPool.load(mContext, sound.getRes(), 2);
				 // Marks the sound as loading, so calls made before the load completes do not
				 // start a second load.
				 sound.setSoundId(0);				
				 mLoading.put(sId, sound);
			}
		}
		
		return false;
		
	}

	/**
	 * Pauses the last stream started for this sound and clears its stream id, so a second pause
	 * returns false.
	 */
	public boolean pause(Sound sound) {

		int streamId = sound.getStreamId();
		if(streamId > 0){
			mSoundPool.pause(streamId);
			sound.setStreamId(-1);
			return true;
		}
		
		return false;
				
	}

	public void release() {
		mSoundPool.release();
	}
	
}
