package com.zalralix.telephony.uc.glow.im.attachments;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zalralix.telephony.uc.cache.Cache;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.GlowCredentials;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.ResourceUtilities;
import com.zalralix.telephony.uc.util.StringUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Most public methods only post a message, so all MediaPlayer work runs in order on one
 * HandlerThread and never on the caller's thread. isPlaying() is the one exception.
 */
public class AttachmentPlayerSingleton implements Handler.Callback, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnBufferingUpdateListener {
	public static final String LOG_TAG = "AttachmentPlayerSingleton";
	private static AttachmentPlayerSingleton instance;
	private Handler mHandler;
	private HandlerThread mHandlerThread;

	private Context mContext;

	/** The slightly fiddly URI used to set the data source - could be a glow url */
	private Uri mMediaLocation;

	/**
	 * Asks if we already failed to reset the media last time - if we already tried once this round
	 * and failed, we shouldn't try again.
	 */
	private boolean mFailedToResetMedia = false;

	/**
	 * Reposts itself every 100 ms and queues an UPDATE_PROGRESS each time. Every path that pauses,
	 * stops or resets must call removeCallbacks, or the ticks keep coming.
	 */
	private Runnable mProgressUpdate = new Runnable() {
		public void run() {
			mHandler.sendMessage(Message.obtain(mHandler, MediaPlayerAction.UPDATE_PROGRESS.ordinal()));
			mHandler.postDelayed(this, 100);
		}
	};

	/**
	 * Messages carry the ordinal in Message.what, and handleMessage maps it back through mActions.
	 */
	private enum MediaPlayerAction {
		PLAY_URI, SEEK_TO, UPDATE_PROGRESS, PAUSE, STOP, MEDIA_COMPLETED, QUICK_UPDATE, SPEAKERPHONE
	}

	private MediaPlayer mPlayer;
	private List<AttachmentPlayerListener> mListeners;

	private MediaPlayerAction[] mActions;

	/** Interface for listening to things about the player playing a data source */
	public interface AttachmentPlayerListener {

		/** Called when the data source has been set and prepared */
		public void onInitialised();

		/** Indicates we have started playing the URL of this listener, at the time specified */
		public void onPlaying(int millisElapsed, int millisTotal);

		/** Buffering progress as a percentage */
		public void onBufferPercent(int percent);

		/** Called when the player has paused */
		public void onPaused(int millisElapsed, int millisTotal);

		/** Called when the player has stopped */
		public void onStopped();

		/** Indicates an error in playing back audio for this source */
		public void onError(String message, boolean fatal);

		/** The player has been destroyed */
		public void onDestroyed();

		/** Get the data source that this listener is intending to listen for updates for. */
		public Uri getDataSource();
	}

	/** Creates the media player and starts the handler thread */
	protected AttachmentPlayerSingleton() {
		mListeners = new ArrayList<AttachmentPlayerListener>();
		mPlayer = new MediaPlayer();
		mPlayer.setOnBufferingUpdateListener(this);
		mPlayer.setOnCompletionListener(this);
		// Cached once so handleMessage can turn Message.what back into an action without copying
		// values() on each message.
		mActions = MediaPlayerAction.values();
		initHandler();
	}

	/** Set the context that we will use for accessing resources */
	public void setContext(Context ctxt) {
		this.mContext = ctxt;
	}

	/** Creates the instance of AttachmentPlayerSingleton only if needed. */
	public synchronized static AttachmentPlayerSingleton getInstance() {
		// Synchronized so two threads can't each create a player and start a handler thread.
		if (instance == null)
			instance = new AttachmentPlayerSingleton();
		return instance;
	}

	/** Register an AttachmentPlayerListener as wanting to hear from this AttachmentPlayer */
	public void registerMediaListener(AttachmentPlayerListener listener) {
		synchronized (mListeners) {
			if (!mListeners.contains(listener))
				mListeners.add(listener);
		}

		Log.d(LOG_TAG, "Registered media listener for " + listener.getDataSource() + " : size " + mListeners.size());

		// If the media listener is for this current media, post a quick update to get the UI up to date
		if (listener.getDataSource().equals(mMediaLocation)) {
			mHandler.sendMessageDelayed(Message.obtain(mHandler, MediaPlayerAction.QUICK_UPDATE.ordinal()), 100);
		}
	}

	/** Unregister a previously registered AttachmentPlayerListener */
	public void unregisterMediaListener(AttachmentPlayerListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}

		Log.d(LOG_TAG, "Unregistered media listener for " + listener.getDataSource() + " : size " + mListeners.size());
	}

	/** Is the player currently playing the URI or playing something else? */
	public boolean isPlaying(Uri uri) {
		// Runs on the caller's thread, not posted. This is only true for the URI currently loaded;
		// a player that can't report is counted as not playing.
		boolean isPlaying = false;
		if (mPlayer != null) {
			if (uri.equals(mMediaLocation)) {
				try {
					isPlaying = mPlayer.isPlaying();
				} catch (IllegalStateException e) {
					Log.e(LOG_TAG, "isPlaying: " + e);
				}
			}
		}
		return isPlaying;
	}

	/** Play a file, url, or URI */
	public void play(Uri uri) {
		Message msg = Message.obtain(mHandler, MediaPlayerAction.PLAY_URI.ordinal());
		msg.obj = uri;
		mHandler.sendMessage(msg);
	}

	/** Set the speakerphone mode on or off */
	public void setSpeakerphoneOn(boolean on) {
		Message msg = Message.obtain(mHandler, MediaPlayerAction.SPEAKERPHONE.ordinal());
		msg.arg1 = (on ? 1 : 0);
		mHandler.sendMessage(msg);
	}

	/** Pause playing the media */
	public void pause() {
		mHandler.sendMessage(Message.obtain(mHandler, MediaPlayerAction.PAUSE.ordinal()));
	}

	/** Stop playing the media */
	public void stop() {
		mHandler.sendMessage(Message.obtain(mHandler, MediaPlayerAction.STOP.ordinal()));
	}

	/** Seek to a new position, scaled from 0 to 1000 */
	public void seekTo(Uri uri, int position) {
		// The position is a fraction of the duration in thousandths. Values out of range are
		// logged and never queued.
		if (position >= 0 && position <= 1000) {
			Message msg = Message.obtain(mHandler, MediaPlayerAction.SEEK_TO.ordinal());
			msg.arg1 = position;
			msg.obj = uri;
			mHandler.sendMessage(msg);
		} else {
			Log.e(LOG_TAG, "seekTo: Invalid position " + position + ". Track:" + getMediaLocation());
		}
	}

	/** Get the URI of the media being played */
	public Uri getMediaLocation() {
		return mMediaLocation;
	}

	/** Get a list of listeners for the current player. Self synchronised. */
	private List<AttachmentPlayerListener> getListenerList() {
		// The list is copied under the lock so callbacks run outside it. Only listeners whose data
		// source equals the current location are returned; with no media loaded the list is empty.
		List<AttachmentPlayerListener> list = new ArrayList<AttachmentPlayerListener>();
		synchronized (mListeners) {
			for (AttachmentPlayerListener l : mListeners) {
				if (l.getDataSource().equals(mMediaLocation))
					list.add(l);
			}
		}
		return list;
	}

	/** Initialise the handler and handlerthread */
	private void initHandler() {
		mHandlerThread = new HandlerThread("AttachmentPlayerSingletonThread");
		mHandlerThread.start();
		Looper looper = mHandlerThread.getLooper();
		mHandler = new Handler(looper, this);
	}

	@Override
	public boolean handleMessage(Message message) {
		boolean status = false;
		// Rejects ordinals past the last action. obj may only be null, a String or a Uri.
		if (message.what > MediaPlayerAction.values().length - 1) {
			Log.e(LOG_TAG, "Invalid MediaPlayerAction: " + message.what);
		} else if (message.obj != null && !(message.obj instanceof String) && !(message.obj instanceof Uri)) {
			Log.w(LOG_TAG, "Message contained an object but it wasn't expected: " + message.obj);
		} else {
			Log.i(LOG_TAG, "Handling " + mActions[message.what].name() + " : " + message.obj + " arg:" + message.arg1);
			status = true;
			List<AttachmentPlayerListener> listeners = getListenerList();
			switch (mActions[message.what]) {
			case PLAY_URI:
				// Each new play request gets one fresh attempt at rewinding after completion.
				mFailedToResetMedia = false;
				play(message.obj);
				break;
			case SEEK_TO:
				Log.i(LOG_TAG, "Seek to " + message.arg1);
				long duration = mPlayer.getDuration();
				// The multiplication is done in long to avoid int overflow. For example, arg1 500
				// on a 120000 ms track gives 60000 ms.
				long newposition = (message.arg1 * duration) / 1000;
				try {
					mPlayer.seekTo((int) newposition);
				} catch (IllegalStateException e) {
					Log.e(LOG_TAG, "Cannot seek to " + message.arg1 + " : " + e);
				}
				break;
			case UPDATE_PROGRESS:
				for (AttachmentPlayerListener listener : listeners) {
					listener.onPlaying(mPlayer.getCurrentPosition(), mPlayer.getDuration());
				}
				break;
			case PAUSE:
				try {
					mPlayer.pause();
					mHandler.removeCallbacks(mProgressUpdate);
					for (AttachmentPlayerListener listener : listeners) {
						listener.onPaused(mPlayer.getCurrentPosition(), mPlayer.getDuration());
					}
				} catch (IllegalStateException e) {
					Log.e(LOG_TAG, "Cannot stop player: " + e);
				}
				break;
			case STOP:
				try {
					mPlayer.stop();
					mHandler.removeCallbacks(mProgressUpdate);
					for (AttachmentPlayerListener listener : listeners) {
						listener.onStopped();
					}
				} catch (IllegalStateException e) {
					Log.e(LOG_TAG, "Cannot stop player: " + e);
				}
				break;
			case MEDIA_COMPLETED:
				if (mFailedToResetMedia) {
					// We have already tried to resetMedia once and failed to do it for this
					// playback.
					Log.i(LOG_TAG, "Failed to reset media before, so not trying again.");
				} else {
					// Rewinds, stops and re-prepares so the same source can start again without
					// reloading. If this fails, it is not retried until the next PLAY_URI.
					try {
						mPlayer.seekTo(0);
						mPlayer.stop();
						mPlayer.prepare();
						mHandler.removeCallbacks(mProgressUpdate);
						for (AttachmentPlayerListener listener : listeners) {
							listener.onStopped();
						}
					} catch (Exception e) {
						Log.w(LOG_TAG, "Cannot reprepare completed media: " + e);
						mFailedToResetMedia = true;
						mHandler.removeCallbacks(mProgressUpdate);
					}
				}
				break;
			case QUICK_UPDATE:
				if (mPlayer != null) {
					boolean isPlaying = false;
					int position = 0;
					int dur = 0;
					try {
						// If the player can't report, listeners get position 0, duration 0 and a
						// paused state.
						position = mPlayer.getCurrentPosition();
						dur = mPlayer.getDuration();
						isPlaying = mPlayer.isPlaying();
					} catch (IllegalStateException e) {
						// occasionally media player will say "the media is not initialized"
						// Catch it so the attachment player doesn't die.
					}
					for (AttachmentPlayerListener listener : listeners) {
						if (isPlaying)
							listener.onPlaying(position, dur);
						else
							listener.onPaused(position, dur);
					}
				}
				break;
			case SPEAKERPHONE:
				boolean on = (message.arg1 == 1);
				Log.d(LOG_TAG, "Set speaker on: " + on);
				// setContext must have been called before this message is handled. Speaker on uses
				// MODE_NORMAL and speaker off uses MODE_IN_CALL.
				AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				am.setMode(on ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_CALL);
				am.setSpeakerphoneOn(on);
				break;
			default:
				break;
			}
		}

		return status;
	}

	/**
	 * Takes either a String or a Uri. A Uri could point at a glow attachment.
	 */
	private void play(Object dataSourceObj) {

		// The same URI as the one loaded resumes from the current position without a reset.
		// Failures here are reported as non-fatal.
		if (isAlreadyLoaded(dataSourceObj)) {
			Log.d(LOG_TAG, "Resuming " + dataSourceObj + " which is already loaded.");
			try {
				mPlayer.start();
				mHandler.post(mProgressUpdate);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Cannot resume media: " + e);
				List<AttachmentPlayerListener> listeners;
				listeners = getListenerList();
				for (AttachmentPlayerListener listener : listeners) {
					listener.onError("Cannot resume media. " + e, false);
				}
			}
		} else {
			Log.i(LOG_TAG, "Resetting and loading new URI " + dataSourceObj);
			// Progress ticks stop before reset so no UPDATE_PROGRESS reads a reset player. Old
			// listeners get onDestroyed while mMediaLocation still selects them.
			mHandler.removeCallbacks(mProgressUpdate);
			mPlayer.reset();
			List<AttachmentPlayerListener> listeners;
			listeners = getListenerList();
			for (AttachmentPlayerListener listener : listeners) {
				listener.onDestroyed();
			}

			// Cleared so a failed load leaves no media current. prepareUriForPlay sets it again on
			// the way to prepare.
			mMediaLocation = null;
			if (dataSourceObj instanceof Uri && !prepareUriForPlay((Uri) dataSourceObj)) {
				Log.e(LOG_TAG, "Failed to prepare uri for playing: " + dataSourceObj);
			} else {
				mPlayer.start();
				mHandler.post(mProgressUpdate);
			}
		}
	}

	private boolean prepareUriForPlay(Uri uri) {
		boolean status = true;
		Log.d(LOG_TAG, "prepareUriForPlay: " + uri);
		List<AttachmentPlayerListener> listeners = getListenerList();
		try {
			// A Uri with no scheme throws here and is reported through the catch as a fatal error.
			if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
				// Either a full http format, or a glow url.
				if (GlowPathUtils.isGlowUrl(uri.toString())) {
					// Just find the credentials and use them.
					GlowCredentials creds = GlowPathUtils.getCredentialsFor(uri.toString(), LoginManager.getInstance().getUcapiToken(),
							StringUtilities.getDeviceUniqueIdentifier(mContext), LoginManager.getInstance().getSipUsername(),
							GlowCredentials.HttpAccessMethod.GET);

					if (!ResourceUtilities.mediaPlayerSetDataSource(mPlayer, mContext, creds.getUri(),
							creds.getHeaders())) {
						// This will probably fail miserably, but it's a fallback.
						Log.e(LOG_TAG, "Failed to setDataSource with headers for uri " + creds.getUriStr());
						mPlayer.setDataSource(creds.getUriStr());
					}
				} else {
					mPlayer.setDataSource(uri.toString());
				}
			} else if (uri.getScheme().equals("file")) {
				// Path to a file which we should just open and hold the FD of for now
				File file = new File(uri.getPath());
				FileInputStream fis = new FileInputStream(file.getAbsolutePath());
				mPlayer.setDataSource(fis.getFD());
			} else if (uri.getScheme().equals("content")) {
				mPlayer.setDataSource(UCApplication.getContext(), uri);
			} else {
				// Not a known scheme, so probably a glow attachment that's in the cache
				File file = openGlowAttachmentFromCache(uri.toString());
				FileInputStream fis = new FileInputStream(file.getAbsolutePath());
				mPlayer.setDataSource(fis.getFD());
			}
			mMediaLocation = uri;
			// prepare() blocks until the source is ready, including for network streams, which is
			// why it runs on the handler thread.
			mPlayer.prepare();
			for (AttachmentPlayerListener listener : listeners) {
				listener.onInitialised();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Cannot prepare url for play: " + uri + " reason: " + e);
			mMediaLocation = null;
			for (AttachmentPlayerListener listener : listeners) {
				// Prepare failures are fatal to listeners, while resume failures are not.
				listener.onError("Cannot prepare playback: " + e, true);
			}
			status = false;
		}
		return status;

	}

	private boolean isAlreadyLoaded(Object dataSourceObj) {
		// Compares string forms, and only a Uri can match, so a String data source always reloads.
		return dataSourceObj instanceof Uri && mMediaLocation != null
				&& ((Uri) dataSourceObj).toString().equals(mMediaLocation.toString());
	}

	/**
	 * Get the file for a glow attachment path so that we can play it. Fails if the attachment isn't in the
	 * cache.
	 */
	private static File openGlowAttachmentFromCache(String uri) throws IllegalArgumentException, FileNotFoundException {
		// The cache is keyed by the content MD5 taken from the URL. Both exceptions end up in
		// prepareUriForPlay's catch as a fatal error.
		String md5 = GlowPathUtils.getContentMd5FromGlowUrl(uri);
		if (md5 == null) {
			throw new IllegalArgumentException("Invalid glow URL.");
		}

		File file = Cache.getInstance().getCachedFile(md5);
		if (file == null) {
			throw new FileNotFoundException("Unable to find " + md5);
		}

		return file;
	}

	// *************************** MEDIA PLAYER LISTENER METHODS ******************************//

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion arrives on the player's callback thread. It is forwarded to the handler so it
		// is handled in order with the other actions.
		mHandler.sendMessage(Message.obtain(mHandler, MediaPlayerAction.MEDIA_COMPLETED.ordinal()));
	}
}
