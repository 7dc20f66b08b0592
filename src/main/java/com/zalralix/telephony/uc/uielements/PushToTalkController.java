package com.zalralix.telephony.uc.uielements;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.zalralix.telephony.uc.cache.Cache;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.SoundsManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Class which controls the push to talk button's functionality
 *
 */

public class PushToTalkController implements View.OnTouchListener {
  /**
   * Debug tag.
   */
  public static final String LOG_TAG = "PushToTalkController";
  /**
   * The minimum press duration after which releasing the push to talk button stops
   * recording. Shorter presses leave the recording running until the next press.
   */
  private static int PRESS_DURATION_THRESHOLD_MS = 1000;
  /**
   * This is the path where generated audio files are placed
   */
  private static final String PATH_NAME = "uc_temp_audio";
  /**
   * Interface used to allow the activity to get callbacks when the audio has been recorded
   * or error states
   *
   */
  public interface OnAudioRecordedListener {

    /**
     * Method for the UI to respond to the event recording audio recording
     *
     * @param audioFile
     */
    void onAudioRecorded(File audioFile);

    void onAudioStateChange(AudioState audioState);
  }

  /**
   * States in the audio state machine
   *
   */
  public enum AudioState {
    /**
     * State of the audio unit has been stopped
     */
    STOPPED,
    /**
     * State of the audio unit while it is initialising between states
     */
    INITIALISING,
    /**
     * State of the audio unit while it is recording
     */
    RECORDING
  }
  /**
   * Private thread to ensure UI thread isn't blocked when terminating the audio recorder interface
   *
   */
  private class PushToTalkThread extends Thread {
    /**
     * Handler associated with the message loop for this thread.
     */
    private Handler mPushToTalkHandler = null;
    /**
     * Volatile boolean indicating if we're ready to accept Runnables - set to true once the
     * handler is established but before the Looper has started so that we can submit Runnables
     * to the bottom of the Looper message queue.
     */
    private volatile boolean mReadyForMessages = false;
    /**
     * Recorder in use when termination was requested; released by cleanupSession().
     */
    private MediaRecorder mSessionRecorder = null;

    /**
     * Constructor
     */
    public PushToTalkThread() {
      // Runs on the thread that creates this object, before start(). It releases any previous
      // recorder and prepares a new one with a fresh output path, so each onResume() begins with a
      // prepared recorder.
      terminateRecorder();
      initRecorder();
    }

    /**
     * Post a message to the PushToTalkThread. Protected by the isReadyForMessages() method to be
     * true.
     *
     * @param runnable - the runnable to execute within the message queue.
     */
    public boolean post(Runnable runnable) {
      // Until run() has created the handler this returns false and the runnable is dropped, so a
      // post made just after start() may never run.
      return isReadyForMessages() ? mPushToTalkHandler.post(runnable) : false;
    }

    /**
     * Determine if this interface is ready to accept Runnable message submissions.
     * @return boolean - true if we're ready to accept Runnable messages.
     */
    private boolean isReadyForMessages() {
      // Both checks are needed: the flag is volatile, but the handler field is not.
      return mReadyForMessages && mPushToTalkHandler != null;
    }

    /**
     * Terminate the current running message loop.
     */
    public void terminateLooper() {
      if (mPushToTalkHandler != null) {
        mSessionRecorder = mRecorder;
        // Queued behind any pending start/stop runnables, so they finish before the recorder is
        // released on this same thread.
        mPushToTalkHandler.post(new Runnable() {
          public void run() {
            cleanupSession();
            // Inside the runnable this is the worker's own Looper, not the caller's.
            final Looper looper = Looper.myLooper();
            if (looper != null) {
              Log.i(LOG_TAG, "Quitting the Looper.");
              looper.quit();
            }
          }
        });
      } else {
        Log.e(LOG_TAG, "Cannot terminate looper as the associated Handler doesn't exist.");
      }
    }

    /**
     * Thread run method
     */
    public void run() {
      try {

        // prepare() must come before new Handler(), which binds to the current thread's Looper.
        // The flag is set before loop() because loop() blocks until quit().
        Looper.prepare();
        mPushToTalkHandler = new Handler();
        mReadyForMessages = true;

        Looper.loop();
      } catch (Throwable t) {
        // Any error ends the thread; later posts are accepted by the dead handler but never run.
        Log.e("PushToTalkThread", "Exiting loop as got error: " + t);
      }
      Log.i("PushToTalkThread", "Quitting.");

    }

    /**
     * Runs as the last queued task on the worker thread. Only the recorder captured when
     * termination was requested is released; the field keeps its value.
     */
    private void cleanupSession() {
      if (mSessionRecorder != null) {
        mSessionRecorder.release();

      }
    }

  }

  //the view that invoked this controller
  private View mView;
  //the media recorder object
  private MediaRecorder mRecorder;
  //whether audio is currently being captured
  private boolean mCapturing = false;
  //A list of all of the files created in the current session
  private ArrayList<String> mFiles;
  //the listener to notify when audio is recorded/error states are reached
  private OnAudioRecordedListener mListener;
  //The path to the current recording file
  private String mCurrentFilePath;
  //The thread in which the audio state machine resides
  private PushToTalkThread mThread;
  //The UI handler for the notifying activties
  private Handler mUiHandler;
  //The current state of the audio recorder
  private AudioState mCurrentAudioState;
  //The timestamp of recording start
  private long mStartTS;
  //audio encoder to use
  private int mAudioEncoder;
  /**
   * File extension matching mAudioEncoder, chosen in the constructor.
   */
  private String mFileExtension;

  /**
   * Constructor
   *
   * @param toggle the control to be toggled
   * @param uiHandler UI handler on which to notify listeners
   * @param listener Callback object which will receive recorded audio callbacks
   */
  public PushToTalkController(View toggle, Handler uiHandler,
      OnAudioRecordedListener listener) {
    mFiles = new ArrayList<String>();
    mAudioEncoder = MediaRecorder.AudioEncoder.AAC;
    mFileExtension = ".m4a";
    mView = toggle;
    mView.setOnTouchListener(this);
    mListener = listener;
    mUiHandler = uiHandler;

    // Below API 10 the encoder falls back to AMR_NB, with a ".amr" extension.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
      mAudioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
      mFileExtension = ".amr";
    }
  }

  /**
   * Start running the controller
   */
  public void onResume() {
    Log.i(LOG_TAG, "onResume");
    // A thread is created only if none exists. After onPause() clears it, the next resume builds a
    // new thread and recorder.
    if (mThread == null) {
      mThread = new PushToTalkThread();
      mThread.start();
    }
  }
  /**
   * Pause the controller
   */
  public void onPause() {
    Log.i(LOG_TAG, "onPause");
    if (mThread != null) {
      // Termination is asynchronous; the recorder is released later on the worker thread.
      mThread.terminateLooper();
      mThread = null;
    }
  }
  /**
   * Start recording audio using the mic
   */
  public void start() {
    Log.d(LOG_TAG, "start()");
    // The INITIALISING callback is posted at once; the recorder starts later on the worker thread.
    // mThread must be non-null here, and onTouch only calls this when it is.
    onAudioStateChange(AudioState.INITIALISING);
    mThread.post(new Runnable() {
      public void run() {
        if (!mCapturing) {
          try {
            mRecorder.start();
            mCapturing = true;
            onAudioStateChange(AudioState.RECORDING);

          } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "Cannot start recording: " + e);
            onAudioStateChange(AudioState.STOPPED);
          }
        }
      }
    });
  }

  /**
   * Stop recording audio
   */
  public void stop() {
    Log.d(LOG_TAG, "stop()");
    onAudioStateChange(AudioState.INITIALISING);
    if (mThread != null) {
      mThread.post(new Runnable() {
        public void run() {
          if (mCapturing) {
            try {
              mRecorder.stop();
              mRecorder.reset();
              mCapturing = false;
              onAudioStateChange(AudioState.STOPPED);
              if (mListener!=null) {
                // triggerCallback() copies mCurrentFilePath before initRecorder() below replaces
                // it, so the just-finished file is the one delivered.
                triggerCallback();
              }
            } catch (Exception exception) {
              Log.e(LOG_TAG, "Error stopping recording: " + exception);
              mCapturing = false;

              onAudioStateChange(AudioState.STOPPED);

            }
            // Runs whether stopping succeeded or failed. It builds a new recorder and output path
            // for the next take.
            terminateRecorder();
            initRecorder();
          }
        }
      });
    }
  }

  public boolean isCapturing() {
    return mCapturing;
  }
  /**
   * Returns a list of the audio files that are created in the audio recorder
   *
   * @return the list of created files
   */
  public ArrayList<String> getFiles() {
    // Returns the internal list itself. It also includes the path prepared for the next recording,
    // which may not exist yet.
    return mFiles;
  }
  /**
   * Returns a path to a temporary file based on the current timestamp
   *
   * @return a temporary file path (based on the current timestamp)
   */
  private String generatePathName() {
    Date now = new Date();
    // Names have one-second resolution: "uc_temp_audio" plus 14 digits plus the extension. Two
    // recorders prepared in the same second share a path, and mFiles lists it twice.
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
    String cachePath = Cache.getInstance().getCacheDirectoryAbsolutePath();
    String pathName = cachePath + "/" + PATH_NAME + format.format(now)
                      + mFileExtension;
    mFiles.add(pathName);

    return pathName;
  }

  /**
   * Call the callback listener.
   */
  private void triggerCallback() {
    // Final copy, taken on the worker thread, so later changes to mCurrentFilePath do not affect
    // the posted runnable.
    final String fFilePath = mCurrentFilePath;

    mUiHandler.post(new Runnable() {
      public void run() {
        File file = new File(fFilePath);
        if (file.exists()) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // Makes the file readable by all users; this call needs API 9.
            file.setReadable(true, false);
          }
          mListener.onAudioRecorded(file);

        } else {
          Log.e(LOG_TAG, fFilePath + " does not exist on the file system!");
        }
      }
    });
  }

  private void onAudioStateChange(AudioState audioState) {
    mCurrentAudioState = audioState;

    // The runnable reads mCurrentAudioState when it runs, not the value passed in.
    mUiHandler.post(new Runnable() {
      public void run() {
        if (mListener != null) {
          mListener.onAudioStateChange(mCurrentAudioState);
        }
      }
    });
  }
  /**
   * Initialise the media recorder
   */
  private void initRecorder() {
    Log.d(LOG_TAG, "initRecorder");

    mRecorder = new MediaRecorder();
    // MediaRecorder needs this order: source, then format, then encoder and output file, then
    // prepare().
    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    mRecorder.setAudioEncoder(mAudioEncoder);

    mCurrentFilePath = generatePathName();
    mRecorder.setOutputFile(mCurrentFilePath);

    try {
      mRecorder.prepare();
    } catch (Exception e) {
      // On failure the recorder stays unprepared, and a later start() throws
      // IllegalStateException.
      Log.e(LOG_TAG, "Cannot prepare player: " + e);
    }
  }
  /**
   * Terminate the media recorder
   */
  private void terminateRecorder() {
    if (mRecorder != null) {
      Log.d(LOG_TAG, "terminateRecorder");
      mRecorder.release();
      // Cleared so that repeated calls do nothing.
      mRecorder = null;
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {

    boolean consumed = false;
    if (mThread != null) {
      // A press toggles: it starts when idle and stops when already capturing.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        // start capturing on the first press, or stop if we are already capturing
        if (!mCapturing) {
          UCApplication.getSoundsManager().play(SoundsManager.Sound.TONE_03);
          start();
          mStartTS = System.currentTimeMillis();
        } else {
          stop();
          // this press stopped the recording, so its release must not stop again
          mStartTS = Long.MAX_VALUE;
        }
        consumed = true;
      } else if (event.getAction() == MotionEvent.ACTION_CANCEL
        || event.getAction() == MotionEvent.ACTION_OUTSIDE
        || event.getAction() == MotionEvent.ACTION_UP)
      {
        // stop recording if the press duration has reached the threshold
        if (System.currentTimeMillis() - mStartTS >= PRESS_DURATION_THRESHOLD_MS) {
          stop();
        }
        consumed = true;
      }
    }
    // Returns false when no thread exists, so touches go to other handlers.
    return consumed;
  }


}
