/*
 * Plays the looping tones and vibration that signal a call: a connecting tone, a ringback tone
 * while the far end rings, and a ringtone for an incoming call, each with a video and a voice
 * variant. The constructor loads six looping media players once and sets the music stream volume.
 * The three set methods then start or pause those players only when their state changes, keeping
 * one boolean flag per alert kind. stopAllAlerts pauses every player, cancels vibration and routes
 * audio to or away from the speaker through setSpeakerphoneOn.
 */
package com.zalralix.telephony.uc.voip;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;

import com.zalralix.softphone.util.DeviceUtilities;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.EasyTrackerUtils;

public class CallAlerter {
	public static final String LOG_TAG = "CallAlerter";
	/**
	 * Floor, in percent, for the music stream volume applied when the alerter is built.
	 */
	private static final int DEFAULT_PERCENT_VOLUME = 10;
	private static final int FIRST_PERCENT_VOLUME = 10;
	private Context mContext;
	private MediaPlayer mConnectingVideo;
	private MediaPlayer mConnectingVoice;
	private MediaPlayer mRingbackVideo;
	private MediaPlayer mRingbackVoice;	
	private MediaPlayer mRingingVideo;
	private MediaPlayer mRingingVoice;	
	
	private boolean mInboundRinging;
	private boolean mOutboundRinging;
	private boolean mAlertingRinging;
	
	/**
	 * Galaxy S and Galaxy Tab devices get the music stream; all other devices get the voice call
	 * stream.
	 */
	private int mAudioStream = ((DeviceUtilities.isGalaxyS() || DeviceUtilities.isGalaxyTab() ) ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL );
	/**
	 * Static, so it is shared by every instance; the first initMediaPlayerVolume call clears it.
	 */
	private static boolean firstCallAlert = true;

    public CallAlerter(Context applicationContext){

    	mInboundRinging = false;
		mOutboundRinging = false;
		mAlertingRinging = false;

        this.mContext = applicationContext;
        // Requests a garbage collection before the six players are created, since each one holds a
        // decoded audio resource.
        Runtime.getRuntime().gc();
		mConnectingVideo = setup(mContext,R.raw.ringbacktone_02);
		mConnectingVoice = setup(mContext,R.raw.ringbacktone_01);
		mRingbackVideo = setup(mContext,R.raw.voip_video_calling);
		mRingbackVoice = setup(mContext,R.raw.voip_calling);
		mRingingVideo = setup(mContext,R.raw.ringtone_video);
		mRingingVoice = setup(mContext,R.raw.ringtone_voice);


		// A missing player only logs and reports an analytics event with the device model. The set
		// methods check each player for null before starting it, so that alert stays silent.
		if( mConnectingVideo == null || mConnectingVoice == null
				  || mRingbackVideo == null || mRingbackVoice == null
				  || mRingingVideo == null || mRingingVoice == null) {
			Log.e(LOG_TAG,"Failed to setup one or more call alerts. Failed to setup the following:");
			Log.e(LOG_TAG,"Connecting video:" + (mConnectingVideo==null) + " voice:" +(mConnectingVoice==null));			
			Log.e(LOG_TAG,"Ringback video:" + (mRingbackVideo==null) + " voice:" + (mRingbackVoice==null));
			Log.e(LOG_TAG,"Ringing video:"+ (mRingingVideo==null) + " voice:" + (mRingingVoice==null));
			EasyTrackerUtils.sendEvent(mContext, "VoIP", "error", "Memory low: no call alerts. Device: " + Build.MODEL, null); 
		}	
		
		initMediaPlayerVolume();
    }
    

	/**
	 * MediaPlayer.create returns a prepared player, or null if the resource cannot be loaded. Null
	 * is passed back to the constructor unchanged.
	 */
	private MediaPlayer setup(Context context, int resourceId) {
		MediaPlayer mp = MediaPlayer.create(context, resourceId); 
		if(mp != null) { 
			// Looping keeps a tone repeating until one of the set methods or stopAllAlerts pauses
			// it.
			mp.setLooping(true); 
			mp.setVolume(1.0f, 1.0f); 
		} else {
			mp = null;
		}
		return mp;
	}	
    
    /**
     * Sets the state of the outbound (ringback) call alert.
     *
     * @param outboundRinging - state of the outbound call alert
     * @param videoAvailable - whether to use the video ringback tone
     */
	public void setOutboundRinging(boolean outboundRinging, boolean videoAvailable) {
		Log.d(LOG_TAG, "DEBUG: outboundRinging:" + mOutboundRinging + " newState:" + outboundRinging);
		// Players are only touched on a transition, and a repeated call with the same state just
		// logs. videoAvailable picks a player only when starting. Stopping pauses both variants,
		// so a change of video mode while ringing has no effect.
		if (mOutboundRinging != outboundRinging) { // if the state has changed
			if (outboundRinging) {
				try {
					Log.d(LOG_TAG, "DEBUG: starting ringback");
					// Connecting tones are paused first so they do not overlap the ringback tone.
					// mAlertingRinging is left unchanged here.
					if ( mConnectingVideo != null && mConnectingVideo.isPlaying() ) {
						mConnectingVideo.pause();
					}
					if ( mConnectingVoice != null && mConnectingVoice.isPlaying() ) {
						mConnectingVoice.pause();
					}
					try {
						if (videoAvailable) {
							if (mRingbackVideo != null) {
								mRingbackVideo.start();
							} else {
								Log.e(LOG_TAG,"Cannot start ringback[video], null media player.");
							}
						} else {
							if (mRingbackVoice != null) {
								mRingbackVoice.start();
							} else {
								Log.e(LOG_TAG,"Cannot start ringback[voice], null media player.");
							}
						}
					} catch (IllegalStateException ise){
						Log.e(LOG_TAG,"Media player cannot play ringback tone: " + ise);
					}
					Log.d(LOG_TAG, "DEBUG: started ringback");
				} catch (IllegalStateException ise){
					Log.e(LOG_TAG,"Media player cannot play ringback tone: " + ise);
				}
			} else {
				try {
					Log.d(LOG_TAG, "DEBUG: stopping ringback");
					if ( mRingbackVideo != null && mRingbackVideo.isPlaying() ) {
						mRingbackVideo.pause();
					}
					if ( mRingbackVoice != null && mRingbackVoice.isPlaying() ) {
						mRingbackVoice.pause();
					}
					Log.d(LOG_TAG, "DEBUG: stopped ringback");
				} catch (IllegalStateException ise){
					Log.e(LOG_TAG,"Media player cannot stop ringback tone: " + ise);
				}
			}
		} else {
			Log.d(LOG_TAG, "DEBUG: outboundRinging:" + mOutboundRinging + " newState:" + outboundRinging);
		}
		// The flag is stored even when the player was null or start threw, so it reflects the
		// requested state rather than what is audible.
		mOutboundRinging = outboundRinging;
	}
	   
    /**
     * Sets the state of the alerting (connecting) media.
     *
     * @param playAlertingTone - state of the alerting alert
     * @param videoAvailable - whether to use the video connecting tone
     */
	public void setAlertingTone( boolean playAlertingTone, boolean videoAvailable ) {
		Log.d(LOG_TAG, "DEBUG: setAlertingTone:" + mAlertingRinging + " newState:" + playAlertingTone);
		// Same transition rule as setOutboundRinging: only a change of playAlertingTone starts or
		// pauses the connecting players.
		if (mAlertingRinging != playAlertingTone) {
			if ( playAlertingTone ) {
				try {
					if (videoAvailable) {						
						if (mConnectingVideo != null) {
							mConnectingVideo.start();
						} else {
							Log.e(LOG_TAG,"Cannot start Connecting[video], null media player.");
						}
					} else {
						if (mConnectingVoice != null) {												
							mConnectingVoice.start();		
						} else {
							Log.e(LOG_TAG,"Cannot start Connecting[voice], null media player.");								
						}
					}
				} catch (IllegalStateException ise){
					Log.e(LOG_TAG,"Media player cannot play ringback tone: " + ise);
				}				
			} else {
				try {
					if ( mConnectingVideo != null && mConnectingVideo.isPlaying() ) {
						mConnectingVideo.pause();
					}
					if ( mConnectingVoice != null && mConnectingVoice.isPlaying() ) {
						mConnectingVoice.pause();
					}						
				} catch (IllegalStateException ise){
					Log.e(LOG_TAG,"Media player cannot stop ringback tone: " + ise);
				}
			}
		}
		mAlertingRinging = playAlertingTone;
	}
	    
    /**
     * Sets the state of the inbound (ringing) call alert.
     *
     * @param inboundRinging - state of the inbound call alert
     * @param videoAvailable - whether to use the video ringtone
     */
    public void setInboundRinging(boolean inboundRinging, boolean videoAvailable) {
		Log.d( LOG_TAG, "DEBUG: setInboundRinging:" + mInboundRinging + " newState:" + inboundRinging );
        // Unlike the other two set methods, this one does not catch IllegalStateException, so a
        // failing start or pause reaches the caller.
        if (mInboundRinging != inboundRinging) { // if the state has changed		
			if ( inboundRinging ) {
				if (videoAvailable) {	
					if (mRingingVideo != null) {					
						mRingingVideo.start();
					} else {
						Log.e(LOG_TAG,"Cannot start Ringing[video], null media player.");						
					}
				} else {
					if (mRingingVoice != null) {
						mRingingVoice.start();
						
					} else {
						Log.e(LOG_TAG,"Cannot start Ringing[voice], null media player.");						
					}
				}
				
				AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				// Vibration follows the system ringer vibrate setting rather than a setting of
				// this class.
				if (audio.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)) {
					Vibrator vibrator = (Vibrator) mContext.getSystemService( Context.VIBRATOR_SERVICE );
					// The pattern alternates off and on times in milliseconds, starting with off.
					// It runs 0 off, 400 on, 250 off, 600 on, 250 off and 400 on. Repeat index 2
					// then loops from the 250 off step until cancel.
					long[] pattern = { 0 , 400, 250, 600, 250, 400 };
					vibrator.vibrate( pattern, 2 );
				}

			} else {

				if ( mRingingVideo != null && mRingingVideo.isPlaying() ) {
					mRingingVideo.pause();
				}
				if ( mRingingVoice != null && mRingingVoice.isPlaying() ) {
					mRingingVoice.pause();
				}

				// Cancelling is unconditional, because vibration may have started whichever player
				// was used.
				Vibrator vibrator = (Vibrator) mContext.getSystemService( Context.VIBRATOR_SERVICE );
				vibrator.cancel();
			}
		}
		mInboundRinging = inboundRinging;
	}	    
    
	private void initMediaPlayerVolume() {
		AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		int defaultAudioMediaVolumeLevel = DEFAULT_PERCENT_VOLUME;
		
		if ( firstCallAlert ) {
		}
  
		// Integer division truncates the result. With a current level of 1 and a maximum of 15,
		// 1*100/15 gives 6 percent, which is below the 10 percent floor, so the volume is raised
		// to 10 percent.
		int defaultAudioMediaVolumePercent = audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100/maxVolume;
		firstCallAlert = false;
		if ( defaultAudioMediaVolumePercent < defaultAudioMediaVolumeLevel ) {
			setMediaPlayerVolume( defaultAudioMediaVolumeLevel );
		} else {
			setMediaPlayerVolume( defaultAudioMediaVolumePercent );			
		}
	}

	public void setMediaPlayerVolume( int percent ) {
        if (percent < 0 || percent > 100) {
        	Log.e(LOG_TAG,"setMediaPlayerVolume percent is invalid: " + percent);
        	return;
        }
		AudioManager audioManager;
		audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (maxVolume > 0) {
    		// The float product is truncated when cast to int. For example, 10 percent of a
    		// maximum of 15 is 1.5, which becomes level 1; 5 percent of 15 is 0.75, which becomes
    		// 0 and mutes the stream.
    		int targetVolume = (int) (percent / 100.0f * maxVolume);
    		// Flags of 0 change the level without showing the volume UI or playing a feedback
    		// sound.
    		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
		}
		
		Log.i(LOG_TAG,"Set media volume (ringback) to: " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
    
	/**
	 * The inbound, outbound and alerting flags are not reset here, so the is-getters still report
	 * the last set state. A later set call with true may then be taken as no change.
	 */
	public void stopAllAlerts(boolean isSpeakerStatusOn) {
		Log.d(LOG_TAG,"DEBUG: stopAllAlerts (speaker "+ isSpeakerStatusOn  + ")");
		if ( mRingingVideo != null && mRingingVideo.isPlaying() ) {
			mRingingVideo.pause();
		}
		if ( mRingingVoice != null && mRingingVoice.isPlaying() ) {
			mRingingVoice.pause();
		}
		
		if ( mConnectingVideo != null && mConnectingVideo.isPlaying() ) {
			mConnectingVideo.pause();
		}		
		if ( mConnectingVoice != null && mConnectingVoice.isPlaying() ) {
			mConnectingVoice.pause();
		}	
		
		if ( mRingbackVideo != null && mRingbackVideo.isPlaying() ) {
			mRingbackVideo.pause();
		}
		if ( mRingbackVoice != null && mRingbackVoice.isPlaying() ) {
			mRingbackVoice.pause();
		}
				
		Vibrator vibrator = (Vibrator) mContext.getSystemService( Context.VIBRATOR_SERVICE );
		vibrator.cancel();
		setSpeakerphoneOn(isSpeakerStatusOn);
	}

	public boolean isInboundRinging() {
		
		return mInboundRinging;
	}


	public boolean isOutboundRinging() {
		
		return mOutboundRinging;
	}
	
	public boolean isAlertingRinging() {
		
		return mAlertingRinging;
	}
	
	public void setSpeakerphoneOn(boolean isOn) {
		Log.d(LOG_TAG,"DEBUG: setSpeakerphoneOn " + isOn);
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);		
		// Speaker on switches to normal mode and speaker off switches to in-call mode. The mode is
		// set before the speaker routing.
		am.setMode(isOn ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_CALL);
		am.setSpeakerphoneOn(isOn);
		 
	}
    
}
