/*
 * Shows playback controls for one audio attachment and passes the user's taps and drags to the
 * shared AttachmentPlayerSingleton, which calls back through the listener methods at the end of
 * the class to refresh the display. initView inflates the layout and wires the play/pause button,
 * the speakerphone toggle and the seek bar. setDataSource binds a Uri and registers for callbacks,
 * and recycle unregisters and clears it. onPlaying, onPaused, onStopped and onDestroyed pass
 * position and duration into updateProgress and updatePausePlay. The seek bar works on a 0-1000
 * scale, and one shared Formatter builds the time labels.
 */
package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.glow.im.attachments.AttachmentPlayerSingleton;
import com.zalralix.telephony.uc.logging.Log;

import java.util.Formatter;
import java.util.Locale;

public class AudioPlayerView extends FrameLayout implements AttachmentPlayerSingleton.AttachmentPlayerListener {
    
    public static final String LOG_TAG = "AudioPlayerView";
    
    private Context mContext;
    
    private View mRoot;
    
    private ImageButton mPauseButton;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private SeekBar mSeeker;
    
    private ImageView mSpeakerphone;
    
    /**
     * True while the user's finger is on the seek bar, so playback callbacks do not move the thumb
     * or the label under it.
     */
    private boolean mDraggingSeeker = false;
    /**
     * Speakerphone choice for this view; it starts on, the speakerphone button flips it, and it is
     * passed to the player before each play.
     */
    private boolean mSpeakerphoneOn = true;
    /**
     * Last seek bar value set by the user, on the 0-1000 scale, sent as the seek target when the
     * drag ends.
     */
    private int mProgress = 0;
    
    private Uri mDataSource = null; 
    /**
     * Play state last shown on the button; updatePausePlay compares against it so the icon is only
     * reposted when the state changes.
     */
    private boolean mIsPlaying = false;
    
    /**
     * Writes into mFormatBuilder, which stringForTime empties before each use so label text does
     * not pile up.
     */
    private Formatter mFormatter;
    private StringBuilder mFormatBuilder;
    
    public AudioPlayerView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }
    
    /** 
     * Prepares the AudioPlayerView's internal state to receive new datasources to play.
     */
    private void initView() {
        AttachmentPlayerSingleton.getInstance().setContext(mContext);

        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        
        LayoutInflater inflate = (LayoutInflater) 
            mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so its layout params come from frameParams when it is added at
        // the end of this method.
        mRoot = inflate.inflate(R.layout.audio_player, null);

        mPauseButton = (ImageButton) mRoot.findViewById(R.id.mediacontroller_pause);
        
        mCurrentTime = (TextView) mRoot.findViewById(R.id.mediacontroller_time_current);
        mTotalTime = (TextView) mRoot.findViewById(R.id.mediacontroller_time);
        mSeeker = (SeekBar) mRoot.findViewById(R.id.mediacontroller_progress);
        // Progress is held in thousandths of the duration, not in milliseconds; updateProgress and
        // the seek listener both use this scale.
        mSeeker.setMax(1000);
        mSeeker.setOnSeekBarChangeListener(mSeekListener);
        
        mSpeakerphone =(ImageView) mRoot.findViewById(R.id.mediacontroller_speakerphone);
        
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(LOG_TAG, "Play/Pause click - SRC:" + mDataSource);
                // Asks the shared player whether this view's own Uri is the one playing, so
                // tapping a view whose attachment is not current starts that attachment instead of
                // pausing another one.
                if(AttachmentPlayerSingleton.getInstance().isPlaying(mDataSource)) {
                    AttachmentPlayerSingleton.getInstance().pause();
                } else {
                    // Applied before play so the new playback starts on the output the user last
                    // picked.
                    AttachmentPlayerSingleton.getInstance().setSpeakerphoneOn(mSpeakerphoneOn);
                    AttachmentPlayerSingleton.getInstance().play(mDataSource);
                }
            }   
        });
        
        mPauseButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return false;
            }
        });
        
        /* ************* speakerphone ******************** */
        mSpeakerphone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(LOG_TAG, "Speakerphone click - SRC:" + mDataSource);
                mSpeakerphoneOn = !mSpeakerphoneOn;
                // The icon is updated at once, even when nothing is playing, so it always matches
                // mSpeakerphoneOn.
                setSpeakerphoneDrawableState();
                // need to update the speakerphone in case the user swaps modes
                // whilst playing an attachment
                if (AttachmentPlayerSingleton.getInstance().isPlaying(mDataSource)) {
                    AttachmentPlayerSingleton.getInstance().
                        setSpeakerphoneOn(mSpeakerphoneOn);
                }
            }   
        });
        
        mSpeakerphone.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return false;
            }
        });
        
        // Sets the starting icon to match mSpeakerphoneOn, which is true on creation.
        setSpeakerphoneDrawableState();
        
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        // Clears any children so the inflated layout is the only child of this frame.
        this.removeAllViews();
        this.addView(mRoot, frameParams);
    } 
    
    public void setSpeakerphoneDrawableState() {
        mSpeakerphone.setImageDrawable(mContext.getResources().getDrawable(
                mSpeakerphoneOn ? 
                R.drawable.audio_attachment_speakerphone :
                R.drawable.audio_attachment_speakerphone_off));
    }
    
    /**
     * Binds the Uri that the buttons and seek bar act on and registers for player callbacks;
     * recycle undoes both.
     */
    public void setDataSource(Uri data) {
        mDataSource = data;
        AttachmentPlayerSingleton.getInstance().registerMediaListener(this);
    }
    
    public void recycle() {
        Log.i(LOG_TAG, "Send recycle");
        AttachmentPlayerSingleton.getInstance().unregisterMediaListener(this);
        mDataSource = null;
    }
    
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            mDraggingSeeker = true;
        }
        
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Only user drags are stored, because setProgress calls from updateProgress also fire
            // this callback and must not overwrite the seek target.
            if (fromuser) {
                mProgress = progress;
            }
        }
        
        public void onStopTrackingTouch(SeekBar bar) {
            mDraggingSeeker = false;
            // mProgress is on the 0-1000 scale, so 500 asks for the middle of the track.
            AttachmentPlayerSingleton.getInstance().seekTo(mDataSource, mProgress);
        }
    };
    
    private void updateProgress(final int position, final int duration) {
        // While the user drags, neither the thumb nor the time label is moved.
        if ( ! mDraggingSeeker) {
            if (mSeeker != null) {
                // Position is in milliseconds: 30000 of 120000 gives 1000*30000/120000 = 250, a
                // quarter of the bar; a zero or negative duration leaves the bar where it is.
                if (duration > 0) {
                    // use long to avoid overflow
                    long pos = 1000L * position / duration;
                    mSeeker.setProgress((int) pos);
                }
            }
            if (mCurrentTime != null) {
                // Posted so the text is set on the UI thread; position/1000 turns milliseconds
                // into the whole seconds stringForTime expects, so 30500 shows as "00:30".
                mCurrentTime.post(new Runnable() {
                    public void run() {
                        mCurrentTime.setText(AudioPlayerView.this.stringForTime(position/1000));
                    }
                });
            }
        }
    }
    
    private void updatePausePlay(final boolean isPlaying) {
        if (mPauseButton == null) {
            return;
        }
        if (isPlaying != mIsPlaying) {
            mIsPlaying = isPlaying;
            // Posted so the icon change runs on the view's UI thread, whatever thread reports the
            // state.
            mPauseButton.post(new Runnable() {
                public void run() {
                    if(isPlaying) {
                        mPauseButton.setImageResource(R.drawable.audio_attachment_pause);
                        Log.i(LOG_TAG, "set pause icon");
                    } else {
                        mPauseButton.setImageResource(R.drawable.audio_attachment_play);
                        Log.i(LOG_TAG, "set play icon");
                    }
                    
                    mPauseButton.invalidate();
                }
            });
        }
        
        
    }

    /**
     * Takes seconds, since the value goes straight to stringForTime; if formatting throws, the
     * label shows --:-- instead.
     */
    public void setTotalDuration(long duration) {
        try {
            String durationstr = stringForTime(duration);
            mTotalTime.setText(durationstr);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot set total duration: " + e);
            mTotalTime.setText("--:--");
        }
    }
    
    /**
     * Example: 3725 seconds gives hours 1, minutes 2 and seconds 5, so "1:02:05"; under an hour,
     * 125 gives "02:05".
     */
    private String stringForTime(long timeSeconds) {
        int seconds = (int) (timeSeconds % 60);
        int minutes = (int) ((timeSeconds / 60) % 60);
        int hours = (int) (timeSeconds / 3600);
        
        // Empties the shared builder, because the Formatter appends to it and toString returns
        // everything it holds.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
        
    }
    
    /** Resets the progress bar and play/pause button to view "not playing" state */
    private void resetState() {
        // A duration of 1 passes the zero check in updateProgress, so the bar goes to 0 and the
        // label to "00:00".
        updateProgress(0, 1);
        updatePausePlay(false);
    }

    public void onStopped() {
        resetState();        
    }

    public void onPlaying(final int pos, final int duration) {
        updateProgress(pos, duration);
        updatePausePlay(true);

    }

    public void onBufferPercent(int pct) {
        throw new RuntimeException("Method not yet implemented");
    }

    public void onPaused(final int pos, final int duration) {
        updateProgress(pos, duration);
        updatePausePlay(false);

    }

    /**
     * Errors are only logged; the controls keep their last state.
     */
    public void onError(String msg, boolean fatal) {
        Log.e(LOG_TAG, "onError " + msg);
        
    }

    public void onInitialised() {
        Log.i(LOG_TAG, "onInitialised");
        
    }
    
    public void onDestroyed() {
        // Destroying the player is shown the same way as a stop.
        resetState();
    }

    public Uri getDataSource() {
        return mDataSource;
    }
}
