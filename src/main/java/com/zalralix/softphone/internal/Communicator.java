/*
 * Connects a native calling engine to Android audio, camera and intent APIs, and keeps one shared
 * instance of itself. Login applies settings, registers the user and tunes the requested incoming
 * video resolution. The engine's registration callbacks then drive the login state and the login
 * listener. A call answered through callAnswered starts playback and then capture for the single
 * current call in mCall, and callTerminated stops both and clears it. Remote PCM travels through a
 * bounded queue from onRemoteRawAudio to a playback thread that writes an AudioTrack, while a
 * recording thread hands microphone PCM back to the engine.
 */
package com.zalralix.softphone.internal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zalralix.softphone.Credentials;
import com.zalralix.softphone.MessageListener;
import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.PhoneCallListener;
import com.zalralix.softphone.PhoneLoginListener;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.PhoneManagerSettings;
import com.zalralix.softphone.User;
import com.zalralix.softphone.util.DeviceUtilities;
import com.zalralix.softphone.view.CameraPreview;
import com.zalralix.softphone.view.RemoteVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Bridges the native communicator to the Android audio, video and call APIs.
 */
public class Communicator extends NativeCommunicator {
    private static final String LOG_TAG = "Communicator";
    /**
     * Appended verbatim to every user agent by getUserAgentSuffix.
     */
    private static final String SDK_VERSION_TAG = "$SDKVersion android-0.7.115-688077$";

    /**
     * Created lazily by getInstance; once set, later getInstance arguments have no effect.
     */
    private static Communicator sInstance = null;

    /**
     * Context from the latest login; AudioManager lookups and the incoming-call intent depend on
     * it, so those paths need a prior login.
     */
    private Context mContext = null;
    /**
     * Non-null while logging in or logged in; a new login logs out first when this is set, and
     * logout or a registration error clears it.
     */
    private Credentials mCurrentCredentials = null;
    /**
     * The one current call. While it is set, placeCall returns null and further incoming calls are
     * rejected or settled as glare. It is cleared only by callTerminated for this same call.
     */
    private CommunicatorCall mCall = null;

    /**
     * True between startMediaPlayback and stopMediaPlayback; the playback thread loops while it is
     * set, and onRemoteRawAudio queues data only then.
     */
    private boolean mPlaying = false;
    /**
     * True between startMediaCapture and stopMediaCapture; the record thread loops while it is
     * set, and setVideoSize restarts capture only then.
     */
    private boolean mCapturing = false;

    /**
     * Last capture size the engine asked for, replayed to a CameraPreview attached later; zero
     * means no size has arrived yet.
     */
    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;

    /**
     * Camera size chosen by the app; read when capture starts and reset to null when capture
     * stops, so it must be set again for each call.
     */
    private Camera.Size mCaptureSize = null;
    private RemoteVideoView mRemoteVideoView = null;
    private CameraPreview mCameraPreview = null;
    /**
     * AudioTrack for the Java playback path. It stays null on the OpenSL path, and setting it to
     * null also ends the playback thread and makes onRemoteRawAudio ignore packets.
     */
    private AudioTrack mPlayback = null;
    private Thread mPlaybackThread = null;
    private Thread mRecordThread = null;
    /**
     * Recorder owned by the record thread, which releases it and sets it to null once mCapturing
     * turns false.
     */
    private AudioRecord mRecord = null;

    private PhoneManager.LoginState mLoginState = null;

    /**
     * Intent extra that carries the native call id from sendIncomingCallIntent to takeCall.
     */
    private static final String EXTRA_CALLID = "com.zalralix.softphone.internal.Communicator.callid";

    private PendingIntent mIncomingCallIntent = null;
    private PhoneLoginListener mLoginListener = null;
    private InternalPhoneCallLogListener mInternalPhoneCallLogListener = null;

    private MessageListener mMessageListener = null;
    /**
     * Incoming calls that were announced by intent but not yet taken, keyed by native call id;
     * takeCall removes the entry, so a call can be taken only once.
     */
    private Map<Long, CommunicatorCall> mCommunicatorCallsMap = null;
    private PhoneManagerSettings mPhoneManagerSettings = null;

    /**
     * Holds at most 30 packets. The engine callback uses offer and the playback thread uses poll,
     * so neither side blocks indefinitely on the other.
     */
    private BlockingQueue<byte[]> mRemoteRawAudioData = new LinkedBlockingQueue<byte[]>(30);

    /**
     * Flat array of search and replacement pairs that rebrand applies to log text.
     */
    private String[] rebrandings = null;

    /**
     * Last remote frame size reported by the engine, replayed to a RemoteVideoView attached later.
     */
    private int mRemoteRawImageWidth = 0;
    private int mRemoteRawImageHeight = 0;

    /**
     * Smallest queue size seen during the current window in onRemoteRawAudio. It starts at 0, so
     * the first window drops nothing.
     */
    int mRemoteAudioMinQueueSize = 0;
    /**
     * Packets counted since the last trim; reset to 0 when a trim runs.
     */
    int mRemoteAudioPacketsSinceInterval = 0;

    /**
     * Stores the rebranding pairs, creates the pending-call map, decides on NEON use from the OS
     * release string and starts in LOGGED_OUT. No listener exists yet, so that first state is only
     * logged.
     */
    private Communicator(String hostname, String[] rebrandings, NativeCommunicator.LogLevel logLevel) {
    	super(hostname, rebrandings, logLevel);
        this.rebrandings = rebrandings;
        mCommunicatorCallsMap = new HashMap<Long, CommunicatorCall>();

        // Determine if we should enable NEON for this Android version.
        String osVersion = Build.VERSION.RELEASE;
        // Only exact matches of these four release strings disable NEON; any other string, such as
        // 4.0.4, enables it.
        boolean brokenNeonVersion =
                osVersion.equals("4.0.0") ||
                osVersion.equals("4.0.1") ||
                osVersion.equals("4.0.2") ||
                osVersion.equals("4.0.3");
        if (brokenNeonVersion) {
            Log.i(LOG_TAG, "Disabling NEON as SDK version is " + osVersion);
            setAllowNeon(false);
        } else {
            setAllowNeon(true);
        }

        setLoginState(PhoneManager.LoginState.LOGGED_OUT);
    }

    /**
     * Returns the single static Communicator instance for the SDK.
     *
     * @return The static Communicator instance.
     */
    public static Communicator getInstance(String hostname, String[] rebrandings, NativeCommunicator.LogLevel logLevel) {
        // Only the first call's hostname, rebrandings and log level are used; every later call
        // returns the same instance.
        if (sInstance == null) {
            sInstance = new Communicator(hostname, rebrandings, logLevel);
        }
        return sInstance;
    }

    /**
     * Builds the tail of the login user agent from the OS release, the device model and the SDK
     * version tag, separated by spaces.
     */
    public static String getUserAgentSuffix() {
        return "Android (" + DeviceUtilities.getDeviceOSRelease() + ") "
                           + DeviceUtilities.getDeviceModelName()
                           + " " + SDK_VERSION_TAG;
    }

    public void setInternalCallLogListener(InternalPhoneCallLogListener listener) {
        mInternalPhoneCallLogListener = listener;
    }

    /**
     * Sets the active message listener.
     *
     * @param messageListener The new message listener.
     */
    public void setMessageListener(MessageListener messageListener) {
        Log.i(LOG_TAG, "setMessageListener");
        mMessageListener = messageListener;
    }

    /**
     * Pushes settings into the engine. ICE is set only for a non-empty STUN host with a positive
     * port, the conference URI only when non-null, and FECC and the media port range on every
     * call. The argument must be non-null.
     */
    public void setSettings(PhoneManagerSettings settings) {
        mPhoneManagerSettings = settings;

        if (mPhoneManagerSettings.getStunServer() != null &&
            !mPhoneManagerSettings.getStunServer().equalsIgnoreCase("") &&
            mPhoneManagerSettings.getStunPort() > 0) {
            Log.i(LOG_TAG, "Setting STUN server " + mPhoneManagerSettings.getStunServer() + ":" + mPhoneManagerSettings.getStunPort());
            setIceSettings(mPhoneManagerSettings.getStunServer(), mPhoneManagerSettings.getStunPort());
        }

        setFeccEnabled(mPhoneManagerSettings.isFeccEnabled());

        if (mPhoneManagerSettings.shouldSubmitCallLogs() && mInternalPhoneCallLogListener == null) {
            // Do this only once, keep this logic here so that internal listener is set when settings are picked up.
            InternalPhoneManager internalPhoneManager = (InternalPhoneManager)PhoneManager.getInstance();
            internalPhoneManager.setDefaultInternalPhoneCallLogListener();
        }

        String conferenceFactoryUri = mPhoneManagerSettings.getConferenceFactoryUri();
        if (conferenceFactoryUri != null) {
            setConferenceFactoryUri(conferenceFactoryUri);
        }

        setMediaPortRangeStart(mPhoneManagerSettings.getMediaPortRangeStart());
        setMediaPortRangeEnd(mPhoneManagerSettings.getMediaPortRangeEnd());
    }

    /**
     * Chooses an index into the resolutions table from CPU features, BogoMIPS and the engine's
     * performance estimate, then lowers it for small screens and requests that incoming size from
     * the engine. Index 0 also turns on half-duplex.
     */
    private void setupRequestedIncomingVideoResolution(Context context) {

        // Indexes 0 and 1 both give 192 by 144; index 0 differs only in also enabling half-duplex
        // below.
        int[][] resolutions = {{192, 144},
                               {192, 144},
                               {320, 240},
                               {480, 360}};

        // With negotiation off, neither the resolution nor half-duplex is sent to the engine.
        if (!mPhoneManagerSettings.shouldNegotiateResolution()) {
            Log.i(LOG_TAG, "Resolution negotiation is disabled.");
            return;
        }

        double performanceEstimate = getDeviceRelativePerformanceEstimate();
        HashMap<String, String> cpuInfo = DeviceUtilities.getCpuInfo();
        // A missing or unparsable BogoMIPS value stays 0, so only the performance estimate can
        // raise the choice.
        double bogomips = 0;
        if (cpuInfo.containsKey("BogoMIPS")) {
            try {
                bogomips = Double.parseDouble(cpuInfo.get("BogoMIPS"));
            } catch (NumberFormatException nfe) {
                Log.e(LOG_TAG, "Failed to detect BogoMIPS value: " + nfe);
            }
        }

        boolean deviceSupportsNeon = false;
        if (cpuInfo.containsKey("Features")) {
            try {
                // The Features line is split on single spaces and searched for an exact neon
                // token.
                List<String> features = Arrays.asList(cpuInfo.get("Features").split(" "));
                deviceSupportsNeon = features.indexOf("neon") != -1 ? true : false;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to detect if device has neon: " + e);
            }
        }

        int vmCpuCount = Runtime.getRuntime().availableProcessors();

        DisplayMetrics metrics = DeviceUtilities.getDisplayMetrics(context);
        Log.i(LOG_TAG, "Device performance based on vmCpuCount: " + vmCpuCount + ", neon: " + deviceSupportsNeon + ", cpuInfo bogomips: " + bogomips + ", libcommunicator performance estimate " + performanceEstimate);
        Log.i(LOG_TAG, "Device screen resolution is " + metrics.widthPixels + " by " + metrics.heightPixels);

        // Set initial resolution for estimate performance buckets:
        int resolutionChoice = !deviceSupportsNeon && vmCpuCount <= 1 ? 0 : 1;

        // Worked example: a device with neon, BogoMIPS 0 and an estimate of 20000 starts at 1,
        // passes this test to reach 2 and fails the next one, which gives 320 by 240.
        if (bogomips > 800.00 || performanceEstimate > 18000) {
            resolutionChoice++;
        }

        // A start of 1 plus both raises reaches 3, which is 480 by 360.
        if (bogomips > 2500.0 || performanceEstimate > 30000) {
            resolutionChoice++;
        }

        // Make sure we don't go too high.
        if (resolutionChoice >= resolutions.length) {
            resolutionChoice = resolutions.length - 1;
        }

        // Adjust resolution based on device size.
        int deviceWidth = metrics.widthPixels;
        int deviceHeight = metrics.heightPixels;
        // Steps down only while the candidate exceeds the screen in both width and height. On a
        // 320 by 240 screen, index 3 drops to 2 and stops there, because 320 is not greater than
        // 320.
        while (resolutionChoice > 0 && resolutions[resolutionChoice][0] > deviceWidth &&
                resolutions[resolutionChoice][1] > deviceHeight) {

            resolutionChoice--;
        }

        // Have some special case logic for devices where we know what's best.
        if (DeviceUtilities.isGalaxyS4()) {
            resolutionChoice = 3;
        }

        // Only the lowest bucket gets half-duplex, with these two values passed straight to the
        // engine.
        if (resolutionChoice == 0) {
            Log.i(LOG_TAG, "Slow device detected (" + resolutionChoice + ") - setting half duplex on.");
            setHalfDuplexSettings(500L, 250000L);
        }

        int width = resolutions[resolutionChoice][0];
        int height = resolutions[resolutionChoice][1];
        Log.i(LOG_TAG, "Setting requested incoming video resolution to " + width + " by " + height + " based on performance estimate " + performanceEstimate);
        setRequestedIncomingVideoResolution(width, height);
    }

    public Credentials getCurrentCredentials() {
        return mCurrentCredentials;
    }

    /**
     * Delegates with null settings, so existing settings are kept or defaults are created, and
     * uses the device identifier for the client id.
     */
    public void login(Credentials credentials,
                      Context context,
                      PendingIntent incomingCallIntent,
                      PhoneLoginListener loginListener) {
        login(credentials,
              context,
              incomingCallIntent,
              loginListener,
              null,
              DeviceUtilities.getDeviceUniqueIdentifier(context));
    }

    /**
     * Same as the full overload, with the device identifier supplied from the context.
     */
    public void login(Credentials credentials,
                      Context context,
                      PendingIntent incomingCallIntent,
                      PhoneLoginListener loginListener,
                      PhoneManagerSettings settings) {
        login(credentials,
                context,
                incomingCallIntent,
                loginListener,
                settings,
                DeviceUtilities.getDeviceUniqueIdentifier(context));
    }

    /**
     * Applies settings, replaces any current session, stores the context, intent and listener,
     * checks the credentials, and then asks the engine to register and moves to LOGGING_IN.
     * Success or failure arrives later through the onRegistration callbacks.
     */
    public void login(Credentials credentials,
                      Context context,
                      PendingIntent incomingCallIntent,
                      PhoneLoginListener loginListener,
                      PhoneManagerSettings phoneManagerSettings,
                      String deviceId) {

        // Explicit settings always win. Defaults are created only when no settings were ever set,
        // so earlier settings survive a login that passes none.
        if (phoneManagerSettings != null) {
            Log.i(LOG_TAG, "Settings custom PhoneManagerSettings.");
            setSettings(phoneManagerSettings);
        } else if (mPhoneManagerSettings == null) {
            Log.i(LOG_TAG, "Using default PhoneManagerSettings");
            setSettings(new PhoneManagerSettings());
        }

        // The old user is unregistered, and LOGGED_OUT reaches the old listener, because the new
        // listener is stored only afterwards.
        if (mCurrentCredentials != null) {
            this.logout();
        }
        mCurrentCredentials = credentials;
        mContext = context;
        mIncomingCallIntent = incomingCallIntent;
        mLoginListener = loginListener;

        // A null password, name or username throws after the new credentials, context and listener
        // are already stored, and no registration request is made.
        User user = credentials.getUser();
        // The client name is android- followed by the device id.
        String clientName = "android-" + deviceId;

        if (credentials.getPassword() == null) {
            throw new NullPointerException("Null password for Credentials object.");
        }

        if (user.getName() == null) {
            throw new NullPointerException("Null name for User object.");
        }

        if (user.getUsername() == null) {
            throw new NullPointerException("Null username for User object.");
        }

        // A configured outbound proxy becomes a one-element proxy list; otherwise an empty list is
        // passed.
        String outboundProxyUri = mPhoneManagerSettings.getOutboundSipProxyUri();
        String[] proxies;
        if (outboundProxyUri != null) {
            proxies = new String[]{outboundProxyUri};
        } else {
            proxies = new String[]{};
        }

        // An app-supplied user agent is kept and the SDK suffix is appended after a space; without
        // one, the result starts with a space.
        String userAgent = (mCurrentCredentials.getUserAgent() != null) ? mCurrentCredentials.getUserAgent() : "";
        userAgent += " " + getUserAgentSuffix();

        registerUser(user.getEffectiveAor(),
                user.getUsername(),
                credentials.getPassword(),
                clientName,
                userAgent,
                user.getName(),
                proxies);

        setLoginState(PhoneManager.LoginState.LOGGING_IN);

        // Resolution tuning runs after registration is requested and uses the settings applied
        // above.
        setupRequestedIncomingVideoResolution(context);
    }

    /**
     * Unregisters the current user and clears the credentials.
     */
    public void logout() {
        // Unregisters whatever the current state, reports LOGGED_OUT to the listener and clears
        // the credentials; the listener, context and intent stay for a later login.
        unregisterUser();

        setLoginState(PhoneManager.LoginState.LOGGED_OUT);
        mCurrentCredentials = null;
    }

    /**
     * Takes the incoming call referenced by an incoming call intent.
     *
     * @param anIntent The incoming call intent.
     */
    public PhoneCall takeCall(Intent anIntent, PhoneCallListener listener) {
        PhoneCall phoneCall = null;

        // A missing extra yields 0, which is treated as no call.
        long callId = anIntent.getLongExtra(EXTRA_CALLID, 0);
        if (callId != 0) {
            CommunicatorCall call = mCommunicatorCallsMap.get(callId);
            if (call != null) {
                // The entry is removed before use, so a second takeCall with the same intent
                // returns null.
                mCommunicatorCallsMap.remove(callId);

                call.setListener(listener);
                call.sendRinging();

                String aor = call.getFromURI();
                String username = call.getFromUser();
                String displayName = call.getFromDisplayName();

                // Without a caller AOR or current credentials, the call has already been removed
                // and sent ringing, yet null is returned.
                if (aor != null && PhoneManager.getInstance().getCurrentCredentials() != null) {
                    User user = null;
                    // Callers in the SDK domain get a User without an explicit AOR; all other
                    // callers keep their full AOR.
                    if (aor.endsWith("@" + PhoneManager.getInstance().getCurrentCredentials().getSdkDomain())) {
                        user = new User(username, displayName);
                    } else {
                        user = new User(username, displayName, aor);
                    }

                    phoneCall = new PhoneCall(call, Arrays.asList(user));
                } else {
                    Log.e(LOG_TAG, "Cannot takeCall even though a valid CommunicatorCall was returned. Missing information about the user. " +
                            "AOR:" + aor + " Credentials:" + PhoneManager.getInstance().getCurrentCredentials());
                }
            }
        }

        return phoneCall;
    }

    /**
     * Applies each key and replacement pair in order, with the key matched literally; an unpaired
     * last entry is ignored. For example, pairs a and b turn aa into bb.
     */
    private String rebrand(String originalString) {
        String result = originalString;
        if (this.rebrandings != null) {
            for (int i = 0; i + 1 < this.rebrandings.length; i += 2) {
                String key = this.rebrandings[i];
                String replacement = this.rebrandings[i + 1];
                result = result.replaceAll(Pattern.quote(key), replacement);
            }
        }
        return result;
    }

    /**
     * Every state change is logged and passed to the current login listener, if one is set.
     */
    private void setLoginState(PhoneManager.LoginState loginState) {
        Log.i(LOG_TAG, "Phone login state = " + loginState);
        mLoginState = loginState;
        if (mLoginListener != null) {
            mLoginListener.onLoginStateChanged(loginState);
        }
    }

    public PhoneManager.LoginState getLoginState() {
        return mLoginState;
    }

    public PendingIntent getCallPendingIntent() {
        return mIncomingCallIntent;
    }

    public CommunicatorCall getCall() {
        return mCall;
    }

    /**
     * While capture is running, a new non-null size restarts engine video capture at once;
     * otherwise the size is stored for the next startMediaCapture.
     */
    public void setVideoSize(Camera.Size captureSize) {
        mCaptureSize = captureSize;
        if (mCapturing && mCaptureSize != null) {
            restartVideoCapture(mCaptureSize.width, mCaptureSize.height);
        }
    }

    /**
     * Sets the active remote video view.
     *
     * @param remoteVideoView The new remote video view.
     */
    public void setRemoteVideoView(RemoteVideoView remoteVideoView) {
        // A new view is first told the last known frame size, which is 0 by 0 until the engine
        // reports one.
        if (remoteVideoView != null) {
            remoteVideoView.onFrameSize(mRemoteRawImageWidth, mRemoteRawImageHeight, getPlaybackPixelFormat());
        }
        mRemoteVideoView = remoteVideoView;
    }

    /**
     * Sets the active local video view.
     *
     * @param cameraPreview The new local video view.
     */
    public void setCameraPreview(CameraPreview cameraPreview) {
        mCameraPreview = cameraPreview;
        // Replays a size that onDesiredCaptureSize already received; zeros mean no size has
        // arrived yet.
        if (mCameraPreview != null && mPreviewWidth != 0 && mPreviewHeight != 0) {
            mCameraPreview.onDesiredCaptureSize(mPreviewWidth, mPreviewHeight);
        }
    }

    /**
     * Receives the size the engine wants captured, stores it for previews attached later and
     * forwards it to the current preview.
     */
    public void onDesiredCaptureSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
        if (mCameraPreview != null) {
            mCameraPreview.onDesiredCaptureSize(width, height);
        }
    }

    @SuppressWarnings("deprecation")
    public void setSpeakerPhone(boolean on) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        if (DeviceUtilities.isGalaxyS()) {
        }

        Log.i(LOG_TAG, "AudioManger.setSpeakerphoneOn(" + on + ") on thread " + Thread.currentThread().getId());
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
            Log.i(LOG_TAG, "\t" + e + "\n");
        }

        audioManager.setSpeakerphoneOn(on);
    }

    /**
     * Runs once per capture session. Opens a mono 16-bit AudioRecord at the call's sample rate and
     * tells the engine capture has begun; a background thread then reads PCM and hands it on until
     * mCapturing turns false. Audio failures are only logged, and video capture still follows.
     */
    private void startMediaCapture() {
        if (!mCapturing) {
            // The flag is set before audio setup, so even after a failure below, stopMediaCapture
            // still runs its cleanup; each of its steps catches its own failure.
            mCapturing = true;
            int audioSampleRate = mCall.getAudioSampleRate();
            if (Build.VERSION.SDK_INT >= 9) {
            }
            try {
                final int bufSize = AudioRecord.getMinBufferSize(audioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // A negative size is the platform's error result; it is turned into an exception
                // that the catches below log.
                if (bufSize < 0) {
                    throw new UnsupportedOperationException("Error in AudioRecord.getMinBufferSize(): " + bufSize);
                }

                int recordStreamType;
                // Without settings, a fresh default PhoneManagerSettings supplies the record
                // source.
                if (mPhoneManagerSettings != null) {
                    Log.i(LOG_TAG, "Setting AudioRecord stream to " + mPhoneManagerSettings.getRecordStreamType());
                    recordStreamType = mPhoneManagerSettings.getRecordStreamType();
                } else {
                    recordStreamType = new PhoneManagerSettings().getRecordStreamType();
                    Log.i(LOG_TAG, "Using default AudioRecord stream of " + recordStreamType);
                }

                mRecord = new AudioRecord(recordStreamType,
                                          audioSampleRate,
                                          AudioFormat.CHANNEL_IN_MONO,
                                          AudioFormat.ENCODING_PCM_16BIT,
                                          bufSize);

                // The engine is told capture has started before recording begins, so it is ready
                // for the first handRawAudio.
                startAudioCapture(audioSampleRate, false);
                mCall.sendOutgoingAudio(true);

                Log.i(LOG_TAG, "AudioRecord.startRecording() on thread " + Thread.currentThread().getId());
                for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                    Log.i(LOG_TAG, "\t" + e + "\n");
                }

                mRecord.startRecording();
                mRecordThread = new Thread() {
                    @Override
                    public void run() {
                        byte [] audioBuf = new byte[bufSize];
                        while (mCapturing) {
                            int read = mRecord.read(audioBuf, 0, audioBuf.length);
                            // Zero or error results hand nothing on, and the loop keeps reading
                            // while capture is on.
                            if (read > 0) {
                                // Timestamp are in microseconds.
                                long timestamp = System.currentTimeMillis() * 1000L -
                                        read * 500000L / audioSampleRate;
                                // The timestamp is moved back by the length of the read: bytes
                                // times 500000 over the rate, since two bytes make one sample. At
                                // 16000 Hz, a 640-byte read is 320 samples, or 20000 microseconds.
                                handRawAudio(audioBuf, read, timestamp);
                            } else {
                                if (read == AudioRecord.ERROR_BAD_VALUE) {
                                    Log.e(LOG_TAG, "AudioRecord ERROR_BAD_VALUE");
                                } else if (read == AudioRecord.ERROR_INVALID_OPERATION) {
                                    Log.e(LOG_TAG, "AudioRecord ERROR_INVALID_OPERATION");
                                }
                            }
                        }

                        // The thread releases the recorder after its loop sees mCapturing false;
                        // stopMediaCapture does not.
                        mRecord.release();
                        mRecord = null;
                    }
                };
                mRecordThread.start();
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "Failed to start audio capture: ", e);
            } catch (UnsupportedOperationException e) {
                Log.e(LOG_TAG, "Failed to start audio capture: ", e);
            } catch (IllegalStateException e) {
                Log.e(LOG_TAG, "Failed to start audio capture: ", e);
            }

            // Video capture starts only for video calls that already have a size from
            // setVideoSize.
            if (mCall.getCallType() == NativeCommunicatorCall.CallType.VIDEO && mCaptureSize != null) {
                startVideoCapture(mCaptureSize.width, mCaptureSize.height);
            }
            // sendOutgoingVideo(true) is sent for audio-only calls too.
            mCall.sendOutgoingVideo(true);
        }
    }

    /**
     * Stops engine audio capture, then video capture for video calls, then the recorder, each step
     * guarded so one failure does not block the rest. It then clears the capture size, lowers
     * mCapturing so the record thread exits and releases the recorder, and closes the preview
     * camera.
     */
    private void stopMediaCapture() {
        if (mCapturing) {
            Log.i(LOG_TAG, "Stopping media capture");
            try {
                stopAudioCapture();
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Exception whilst stopping audio capture", t);
            }

            try {
                if (mCall.getCallType() == NativeCommunicatorCall.CallType.VIDEO) {
                    stopVideoCapture();
                }
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Exception whilst stopping video capture", t);
            }

            // The thread reference is dropped without a join; the thread ends by itself after
            // mCapturing turns false.
            mRecordThread = null;
            try {
                mRecord.stop();
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Exception while stopping audio recording: ", t);
            }
            mCaptureSize = null;
            mCapturing = false;

            if (mCameraPreview != null) {
                Log.i(LOG_TAG, "Closing camera in stopMediaCapture.");
                mCameraPreview.closeCurrentCamera();
            }
        }
    }

    /**
     * Restarts video capture with the stored size; it does nothing before setVideoSize or after
     * capture stops.
     */
    public void startVideoCapture() {
        if (mCaptureSize != null) {
            startVideoCapture(mCaptureSize.width, mCaptureSize.height);
        }
    }

    /**
     * Runs once per playback session. On API 9 and later, devices flagged for OpenSL let the
     * engine play audio itself; all others get a Java AudioTrack fed by a thread that drains
     * mRemoteRawAudioData at the sample rate. Incoming video starts in both cases.
     */
    @SuppressWarnings("deprecation")
    private void startMediaPlayback() {
        if (!mPlaying) {
            mPlaying = true;

            final int sampleRate = mCall.getAudioSampleRate();
            if (Build.VERSION.SDK_INT >= 9 && DeviceUtilities.shouldUseOpenSlForPlayback()) {

                // Communication mode is set on API 11 and later in both branches, matching the
                // return to MODE_NORMAL in stopMediaPlayback.
                if (Build.VERSION.SDK_INT >= 11) {
                    AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    Log.d(LOG_TAG, "AudioManager.setMode(MODE_IN_COMMUNICATION)");
                    audioManager.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
                }
                Log.i(LOG_TAG, "Using OpenSL for audio playback");
                mCall.playIncomingAudio(sampleRate, true);
            } else {

                try {
                    if (Build.VERSION.SDK_INT >= 11) {
                        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                        Log.d(LOG_TAG, "AudioManager.setMode(MODE_IN_COMMUNICATION)");
                        audioManager.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
                    }

                    int minBufSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);
                    if (minBufSize < 0) {
                        throw new UnsupportedOperationException("Error in AudioTrack.getMinBufferSize(): " + minBufSize);
                    }

                    int bufSize = minBufSize;

                    // Use a larger buffer on devices that need it
                    if (DeviceUtilities.useLargePlaybackBuffer()) {
                        // Five times the minimum, so 1280 bytes becomes 6400, on devices flagged
                        // as needing a larger buffer.
                        bufSize = minBufSize * 5;
                    }

                    mPlayback = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                            sampleRate,
                            AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            bufSize,
                            AudioTrack.MODE_STREAM);

                    Log.i(LOG_TAG, "AudioTrack.play() on thread " + Thread.currentThread().getId());
                    for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                        Log.i(LOG_TAG, "\t" + e + "\n");
                    }

                    mPlayback.play();

                    // The second argument is true on the OpenSL path and false here, where
                    // onRemoteRawAudio fills the queue instead.
                    mCall.playIncomingAudio(sampleRate, false);

                    // The thread keeps its own reference, so it can stop and release this track
                    // after stopMediaPlayback sets mPlayback to null.
                    final AudioTrack startedPlayback = mPlayback;
                    mPlaybackThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final AudioTrack localPlayback = startedPlayback;
                            long playbackTimeBase = 0;
                            long totalSampleCount = 0;
                            // The loop ends when playback stops or stopMediaPlayback clears
                            // mPlayback.
                            while (mPlaying && mPlayback != null) {
                                long now = System.currentTimeMillis();
                                // dueTime is the moment all samples written so far will have
                                // played, counted from the first write. Before that write the base
                                // is 0, so the queue is polled without waiting.
                                long dueTime = playbackTimeBase +
                                        (totalSampleCount * 1000) / sampleRate;

                                byte[] playbackBuffer = null;
                                try {
                                    // While ahead of schedule, the thread waits for data only
                                    // until the written audio runs out, so a stall is filled with
                                    // silence no later than that.
                                    if (now < dueTime) {
                                        playbackBuffer =
                                                mRemoteRawAudioData.poll(dueTime - now, TimeUnit.MILLISECONDS);
                                    } else {
                                        // poll() returns null if there are no elements on the queue
                                        playbackBuffer = mRemoteRawAudioData.poll();
                                    }
                                } catch (InterruptedException e) {
                                    Log.e(LOG_TAG, "", e);
                                }

                                // Generate 30ms of appropriate silence in case of
                                // stalled stream.
                                if (playbackBuffer == null) {
                                    Log.i(LOG_TAG, "Insufficient data for playback, inserting " +
                                        "30ms of silence ("+sampleRate * 3 /
                                            100+" samples)");
                                    // Thirty milliseconds of zeros: sampleRate times 3 over 100
                                    // samples at two bytes each, which is 480 samples and 960
                                    // bytes at 16000 Hz.
                                    playbackBuffer =
                                            new byte[sampleRate * 2*3/100];
                                }

                                // The time base is fixed at the first write, whether that write is
                                // data or silence.
                                if (playbackTimeBase == 0) playbackTimeBase = System.currentTimeMillis();
                                // Played audio, silence included, goes back to the engine with a
                                // microsecond timestamp.
                                handRawPlayedAudio(playbackBuffer, playbackBuffer.length, now * 1000);
                                localPlayback.write(playbackBuffer,
                                        0,
                                        playbackBuffer.length);
                                long nowAfterWrite = System.currentTimeMillis();
                                // Two bytes per 16-bit mono sample.
                                totalSampleCount += playbackBuffer.length / 2;
                                dueTime = playbackTimeBase + (totalSampleCount * 1000 / sampleRate);
                                // Sleeps only when more than 200 ms is written ahead, keeping
                                // about that much buffered. At 16000 Hz with 8000 samples written,
                                // dueTime is base plus 500, so at base plus 100 the thread sleeps
                                // 200 ms.
                                if (nowAfterWrite < dueTime - 200) {
                                    try {
                                        Thread.sleep(dueTime - 200 - nowAfterWrite);
                                    } catch (InterruptedException e) {
                                        Log.e(LOG_TAG, "", e);
                                    }
                                }
                            }

                            // Leftover packets are dropped so the next session starts empty, and
                            // the thread stops and releases its own track.
                            mRemoteRawAudioData.clear();
                            Log.d(LOG_TAG, "AudioTrack.stop()");
                            localPlayback.stop();
                            localPlayback.release();
                        }
                    });
                    mPlaybackThread.start();
                } catch (IllegalArgumentException e) {
                    Log.e(LOG_TAG, "Failed to start audio playback: ", e);
                } catch (UnsupportedOperationException e) {
                    Log.e(LOG_TAG, "Failed to start audio playback: ", e);
                } catch (IllegalStateException e) {
                    Log.e(LOG_TAG, "Failed to start audio playback: ", e);
                    // Only this catch releases a track that was already created.
                    if (mPlayback != null) {
                        mPlayback.release();
                        mPlayback = null;
                    }
                }
            }
            // Video playback starts even when audio setup failed.
            mCall.playIncomingVideo();
        }
    }

    /**
     * Tells the engine to stop incoming audio and video, clears mPlayback so the playback thread
     * and onRemoteRawAudio stop, restores normal audio mode on API 11 and later, and lowers
     * mPlaying. The playback thread itself stops and releases the track.
     */
    @SuppressWarnings("deprecation")
    private void stopMediaPlayback() {
        if (mPlaying) {
            mCall.stopIncomingAudio();

            mCall.stopIncomingVideo();

            if (mPlayback != null) {
                mPlayback = null;
            }

            if (Build.VERSION.SDK_INT >= 11) {
                Log.d(LOG_TAG, "AudioManager.setMode(MODE_NORMAL)");
                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(android.media.AudioManager.MODE_NORMAL);
            }
            mPlaying = false;
        }
    }

    /**
     * Called after the user is registered successfully.
     * @param user The AOR of the user that registered with the communications server.
     */
    @Override
    protected void onRegistrationSuccess(String user) {
        // The state moves to LOGGED_IN, so the listener gets onLoginStateChanged before
        // onLoginSuccess.
        Log.i(LOG_TAG, rebrand("RegistrationSuccess(aor = " + user + ")"));
        setLoginState(PhoneManager.LoginState.LOGGED_IN);

        if (mLoginListener != null) {
            mLoginListener.onLoginSuccess();
        }
    }

    /**
     * Called after registration fails.
     * @param user The AOR of the user that tried to register with the communications server.
     * @param code The registration failure code.
     */
    @Override
    protected void onRegistrationError(String user, int code, String errorMessage) {
        // Any failure clears the credentials and returns to LOGGED_OUT, so the next login does not
        // log out first.
        Log.i(LOG_TAG, rebrand("RegistrationError(aor = " + user + ", code = " + code + ", msg = " + errorMessage + ")"));
        setLoginState(PhoneManager.LoginState.LOGGED_OUT);

        mCurrentCredentials = null;

        if (mLoginListener != null) {
            PhoneLoginListener.PhoneLoginError phoneLoginError = PhoneLoginListener.PhoneLoginError.UNKNOWN;
            String phoneLoginErrorMessage = "Login failed for an unknown reason";

            // Only code 403 with this exact message maps to INVALID_PASSWORD_PROVIDED; every other
            // failure reports UNKNOWN. errorMessage must be non-null here.
            if (errorMessage.equals("Invalid password provided") && code == 403) {
                phoneLoginError = PhoneLoginListener.PhoneLoginError.INVALID_PASSWORD_PROVIDED;
                phoneLoginErrorMessage = "The password provided was invalid";
            }

            mLoginListener.onLoginError(phoneLoginError, phoneLoginErrorMessage);
        }
    }

    /**
     * Invoked when the registration is about to be retried.
     * @param user The AOR of the user retrying registration.
     */
    @Override
    protected void onRegistrationRetry(String user) {
        Log.i(LOG_TAG, rebrand("RegistrationRetry(aor = " + user + ")"));
        // Unlike success, the listener hears onLoginRetry before the state change back to
        // LOGGING_IN.
        if (mLoginListener != null) {
            mLoginListener.onLoginRetry();
        }
        setLoginState(PhoneManager.LoginState.LOGGING_IN);
    }

    /**
     * Stores the call in the pending map, makes it the current call and fires the app's
     * incoming-call PendingIntent with the call id. If that intent was canceled, the call is
     * rejected as busy and removed from the map.
     */
    private void sendIncomingCallIntent(CommunicatorCall call, long callId) {
        mCommunicatorCallsMap.put(callId, call);
        try {
            Log.i(LOG_TAG, "Sending incoming call intent");
            mCall = call;

            Intent intent = new Intent();
            intent.putExtra(EXTRA_CALLID, callId);

            // Needs the context and the PendingIntent from login.
            mIncomingCallIntent.send(mContext, Activity.RESULT_OK, intent);
        }
        catch (PendingIntent.CanceledException e) {
            // Intent for incoming calls was canceled, reject the call:
            call.rejectCall(NativeCommunicatorCall.CallEndReason.BUSY);
            mCommunicatorCallsMap.remove(callId);
        }
    }

    /**
     * Invoked when an inbound call arrives.
     *
     * @param callId The unique ID of the call.
     */
    @Override
    protected synchronized void onIncomingCall(long callId) {
        // Synchronized with placeCall and the call callbacks, so checking and replacing mCall
        // happen together. With no current call, the new call is announced; otherwise conference,
        // glare and busy rules decide.
        CommunicatorCall call = (CommunicatorCall) getCall(callId);
        Log.i(LOG_TAG, rebrand("IncomingCall(uri = " + call.getFromURI() + ", user = " + call.getFromUser() +
                ", displayName = " + call.getFromDisplayName() + ", callType = " + call.getCallType() + ")"));
        if (mCall == null) {
            sendIncomingCallIntent(call, callId);
        } else {
            // A call already exists. Check if this is a glare situation.
            String aor = mCurrentCredentials.getUser().getEffectiveAor();
            // Glare means both calls have the same remote AOR and the current call is not yet in
            // progress. If our AOR sorts after the remote one, the current call ends; for example,
            // ours b@x against remote a@x. Otherwise the incoming call is rejected.
            String currentCallAor = mCall.getFromURI();
            String incomingCallAor = call.getFromURI();
            if (call.isConference() || mCall.isConference()) {
                // Conference calls are never treated as glare
            	call.rejectCall(NativeCommunicatorCall.CallEndReason.BUSY);
            } else if (currentCallAor.equals(incomingCallAor) &&
            		mCall.getPhoneCallState() != PhoneCall.PhoneCallState.IN_PROGRESS) {
                // YES, this is glare
                if (aor.compareTo(currentCallAor) > 0) {
                    Log.i(LOG_TAG, rebrand("Glare detected, terminating outbound call"));
                    // End the outbound call, notify its listener and
                    // hand over the incoming call.
                    PhoneCallListener mCallListener = mCall.getListener();
                    // The listener is read before end() and then told GLARE_DETECTED.
                    mCall.end();
                    if (mCallListener != null) {
                        mCallListener.onRemoteEnded(PhoneCallListener.CallEndReason.GLARE_DETECTED);
                    }
                    // sendIncomingCallIntent replaces mCall with the incoming call.
                    sendIncomingCallIntent(call, callId);
                } else {
                    Log.i(LOG_TAG, rebrand("Glare detected, terminating inbound call"));
                    call.rejectCall(NativeCommunicatorCall.CallEndReason.BUSY);
                }
            } else {
                // This is not a glare situation. Reject as BUSY
                call.rejectCall(NativeCommunicatorCall.CallEndReason.BUSY);
            }
        }
    }

    /**
     * Copies each packet into a new array and queues it for the playback thread. Queue latency is
     * trimmed by dropping, at the end of each window, as many of the oldest packets as the
     * smallest queue size seen during that window.
     */
    @Override
    protected void onRemoteRawAudio(byte[] data, int len) {
        // Packets are ignored unless the Java AudioTrack path is playing; on the OpenSL path,
        // mPlayback stays null.
        if (mPlaying && mPlayback != null) {
            final byte[] playbackBuffer = new byte[len];
            System.arraycopy(data, 0, playbackBuffer, 0, len);

            // Every 60 packets, drop as many queued packets as the minimum queue occupancy.
            if (mRemoteRawAudioData.size() < mRemoteAudioMinQueueSize) {
                mRemoteAudioMinQueueSize = mRemoteRawAudioData.size();
            }

            // The trim runs when the counter already reads 60, that is on every 61st packet. If
            // the queue never dropped below 3 in that window, 3 oldest packets are polled and the
            // next minimum starts at the new size.
            if (mRemoteAudioPacketsSinceInterval == 60) {
                if (mRemoteAudioMinQueueSize > 0) {
                    Log.i(LOG_TAG, "Minimum queue occupancy was > 0. Dropping " +
                            mRemoteAudioMinQueueSize + " packets");
                }

                for (int i= 0; i < mRemoteAudioMinQueueSize; i++) {
                    mRemoteRawAudioData.poll();
                }
                mRemoteAudioMinQueueSize = mRemoteRawAudioData.size();
                mRemoteAudioPacketsSinceInterval = 0;
            } else {
                mRemoteAudioPacketsSinceInterval++;
            }

            // offer() does not block when the queue is full
            if (!mRemoteRawAudioData.offer(playbackBuffer)) {
                Log.i(LOG_TAG, "Too many packets in queue " +
                        mRemoteRawAudioData.size() + " dropping packet");
            }

        }
    }

    /**
     * Frames are dropped while no view is attached, and len is not passed on.
     */
    @Override
    protected void onRemoteRawImage(byte[] imageBuffer, int len) {
        if (mRemoteVideoView != null) {
            mRemoteVideoView.onFrame(imageBuffer);
        }
    }

    /**
     * Stores the size, so a view attached later gets it from setRemoteVideoView.
     */
    @Override
    protected void onRemoteRawImageSize(int width, int height) {
        mRemoteRawImageWidth = width;
        mRemoteRawImageHeight = height;
        if (mRemoteVideoView != null) {
            mRemoteVideoView.onFrameSize(width, height, getPlaybackPixelFormat());
        }
    }

    /**
     * Audio level reports are ignored.
     */
    @Override
    protected void onCaptureAudioLevel(int level) {
    }

    /**
     * Sends an instant message to a remote party.
     *
     * @param to The User to receive the instant message.
     * @param message The content of the message.
     */
    public void sendMessage(User to, String message) {
        // Checks the recipient's name and AOR and the text, then passes name, AOR and text to the
        // engine's three-argument sendMessage.
        if (to == null || to.getEffectiveAor() == null || to.getName() == null) {
            throw new NullPointerException("A User with a valid name and AoR must be specified when sending a message.");
        }

        if (message == null) {
            throw new NullPointerException("Text must be specified when sending a message.");
        }

        sendMessage(to.getName(), to.getEffectiveAor(), message);
    }

    /**
     * Place an outbound call to a remote party.
     *
     * @param to The remote party.
     * @param callType The type of the call (VIDEO, AUDIO).
     * @param callListener A listener for call state callbacks.
     * @return A PhoneCall object which corresponds to the new outbound call.
     */
    public PhoneCall placeCall(User to, NativeCommunicatorCall.CallType callType, PhoneCallListener callListener) {
        // Wraps one user in a list and delegates without extension bytes.
        List<User> toUsers = new ArrayList<User>();
        toUsers.add(to);
        return placeCall(toUsers, callType, callListener, null);
    }

    /**
     * Place an outbound call to one or more remote parties.
     *
     * @param toUsers The remote parties.
     * @param callType The type of the call (VIDEO, AUDIO).
     * @param callListener A listener for call state callbacks.
     * @return A PhoneCall object which corresponds to the new outbound call.
     */
    public PhoneCall placeCall(List<User> toUsers, NativeCommunicatorCall.CallType callType, PhoneCallListener callListener) {
        return placeCall(toUsers, callType, callListener, null);
    }

    /**
     * Place an outbound call to one or more remote parties.
     *
     * @param toUsers The remote parties.
     * @param callType The type of the call (VIDEO, AUDIO).
     * @param callListener A listener for call state callbacks.
     * @param extensionBytes Extra data passed with the call.
     * @return A PhoneCall object which corresponds to the new outbound call.
     */
    public synchronized PhoneCall placeCall(List<User> toUsers, NativeCommunicatorCall.CallType callType,
            PhoneCallListener callListener, byte[] extensionBytes) {
        // Only one call at a time: returns null while another call is current, and also for an
        // empty list.
        if (mCall != null) {
            return null; // NO CALL WAITING YET
        }

        if (toUsers.isEmpty()) {
            return null;
        }

        // The first user starts the native call, flagged as multi-party when the list has more
        // than one entry, and each later user is added to it. Three users give one placed call and
        // two addUserToCall calls.
        boolean singleUserCall = true;
        for (User to : toUsers) {
            if (mCall != null) {
                mCall.addUserToCall(to);
                singleUserCall = false;
            } else {
                mCall = (CommunicatorCall) placeCall(to.getEffectiveAor(), callType, to.getName(), (toUsers.size() > 1), extensionBytes);
                if (mCall == null) {
                    // Could not place call, return null
                    return null;
                }
                // The listener is attached once, to the call created for the first user.
                mCall.setListener(callListener);
            }
        }

        // The PhoneCall carries the full user list, including the users added after the first.
        PhoneCall pc = new PhoneCall(mCall, toUsers);

        if (singleUserCall) {
            Log.i(LOG_TAG, "Placed call to [" + toUsers.get(0).getEffectiveAor() + "]");
        } else {
            Log.i(LOG_TAG, "Placed call to [" + toUsers.get(0).getEffectiveAor() + ", ...]");
        }

        return pc;
    }

    /**
     * Invoked after a call has been answered.
     */
    public synchronized void callAnswered(CommunicatorCall call) {
        // Playback starts before capture. The call argument is unused; both act on mCall.
        startMediaPlayback();
        startMediaCapture();
    }

    /**
     * Invoked when the call is terminated.
     */
    public synchronized void callTerminated(CommunicatorCall call) {
        // Terminations of any other call, such as a rejected incoming call, leave the current
        // call's media running.
        if (mCall == call) {
            stopMediaPlayback();
            stopMediaCapture();

            mCall = null;
        }
    }

    /**
     * Invoked when call log generation has completed.
     */
    public void callLogsGenerated(byte[] logsArray, String username, String displayName, String callId) {
        // Logs are forwarded only when a listener exists and the settings ask for submission;
        // settings must already be set.
        if (mInternalPhoneCallLogListener != null && mPhoneManagerSettings.shouldSubmitCallLogs()) {
            mInternalPhoneCallLogListener.onCallLogsGenerated(logsArray, username, displayName, callId);
        }
    }

	/**
	 * Overrides the base factory so calls created for an id are CommunicatorCall objects, which
	 * the casts in onIncomingCall and placeCall rely on.
	 */
	@Override
	protected NativeCommunicatorCall newCommunicatorCall(long callId) {
		return new CommunicatorCall(this, callId);
	}

	@Override
	public void onIncomingMessage(final String fullName,
			final String username, final String domain, final String message) {
		// The listener is read once, so the check and the call use the same object; with no
		// listener, the message is logged and dropped.
		MessageListener listener = mMessageListener;
		if (listener != null) {
			listener.onIncomingMessage(new User(fullName, username, domain), message);
		} else {
			Log.w(LOG_TAG, "onIncomingMessage from "+fullName+
					" user: " + username + " uri: " + domain +
					" discarded because there is no listener for incoming messages.");
		}
	}
}
