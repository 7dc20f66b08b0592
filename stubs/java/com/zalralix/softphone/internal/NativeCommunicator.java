// Stand-in for the native SIP/media engine (libcommunicator's JNI face): registrar, calls and media are simulated here.
package com.zalralix.softphone.internal;

import android.content.Context;

import com.zalralix.softphone.User;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The engine's Java side. Every callback runs on one engine thread, after the call that caused it
 * has returned. Settings of the stand-in (system properties, never set by the app):
 * <ul>
 * <li>uc.server: host:port of the platform (the UC API stand-in, default localhost:8081), which also
 * keeps the SIP accounts: registerUser asks GET http://&lt;uc.server&gt;/sdk/sip/register?user=&amp;pass=
 * and takes 200 as registered, 403 as a wrong password.</li>
 * <li>softphone.remote: what the callee of an outgoing call does: answer (default), busy, reject or unavailable.</li>
 * <li>softphone.delayMs: the network's delay for a registration and between call events, 300 ms by default.</li>
 * </ul>
 * The network's side of an incoming call enters through {@link #incomingCall}; {@link #hangUp} ends a
 * call from the other side. Each registration and call event is appended as a line to the log file
 * the engine is given.
 */
public abstract class NativeCommunicator {
	public enum LogLevel {
		FATAL,
		CRITICAL,
		ERROR,
		WARN,
		INFO,
		DEBUG
	}

	private static final ScheduledExecutorService sEngineThread = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "communicator-engine");
			t.setDaemon(true);
			return t;
		}
	});
	private static final Map<Long, SimCall> sSimCalls = new HashMap<Long, SimCall>();
	private static long sNextHandle = 1;
	private static NativeCommunicator sEngine = null;

	/** The engine handle; never 0 while the process lives. */
	long communicator;
	/** Handle to Java wrapper of every call the engine knows. */
	final Map<Long, NativeCommunicatorCall> calls = new HashMap<Long, NativeCommunicatorCall>();

	private boolean mStarted = false;
	private int mPlaybackPixelFormat = 0;
	private String mAor = null;
	private String mUserAgent = null;
	private boolean mRegistered = false;
	private int mRemoteVideoWidth = 320;
	private int mRemoteVideoHeight = 240;
	private final String mLogFile;

	protected NativeCommunicator(String logFile, String[] rebrandings, LogLevel level) {
		mLogFile = logFile;
		synchronized (NativeCommunicator.class) {
			communicator = sNextHandle++;
			sEngine = this;
		}
	}

	/** Appends one line to the engine's log file, if it was given one. */
	private synchronized void log(String event) {
		if (mLogFile == null) {
			return;
		}
		try {
			FileWriter out = new FileWriter(mLogFile, true);
			out.write(new Date() + " " + event + "\n");
			out.close();
		} catch (IOException e) {
			// the engine goes on without its log
		}
	}

	// ---------------------------------------------------------------------------------------
	// Callbacks the engine makes (implemented by Communicator / CommunicatorCall)
	// ---------------------------------------------------------------------------------------

	protected abstract void onRegistrationSuccess(String aor);
	protected abstract void onRegistrationError(String aor, int code, String message);
	protected abstract void onRegistrationRetry(String aor);
	protected abstract void onIncomingCall(long handle);
	protected abstract void onRemoteRawAudio(byte[] data, int len);
	protected abstract void onRemoteRawImage(byte[] imageBuffer, int len);
	protected abstract void onRemoteRawImageSize(int width, int height);
	protected abstract void onCaptureAudioLevel(int level);
	protected abstract NativeCommunicatorCall newCommunicatorCall(long handle);
	public abstract void onIncomingMessage(String fullName, String username, String domain, String message);

	// ---------------------------------------------------------------------------------------
	// Engine settings
	// ---------------------------------------------------------------------------------------

	public void start(Context context, String[] codecs, boolean echoCan, long halfDuplexThreshold, long halfDuplexTrailer,
			boolean disableUdpSip, int connectionTimeout, int playbackPixelFormat) {
		mPlaybackPixelFormat = playbackPixelFormat;
		mStarted = true;
	}

	public void stop() {
		List<NativeCommunicatorCall> live;
		synchronized (calls) {
			live = new ArrayList<NativeCommunicatorCall>(calls.values());
		}
		for (NativeCommunicatorCall call : live) {
			call.kill();
		}
		mStarted = false;
	}

	protected void setAllowNeon(boolean allow) { }
	protected void setIceSettings(String stunHost, int stunPort) { }
	protected void setFeccEnabled(boolean enabled) { }
	protected void setConferenceFactoryUri(String uri) { }
	protected void setMediaPortRangeStart(int port) { }
	protected void setMediaPortRangeEnd(int port) { }
	protected void setHalfDuplexSettings(long threshold, long trailerLength) { }

	protected double getDeviceRelativePerformanceEstimate() {
		return 20000;
	}

	protected void setRequestedIncomingVideoResolution(int width, int height) {
		mRemoteVideoWidth = width;
		mRemoteVideoHeight = height;
	}

	protected int getPlaybackPixelFormat() {
		return mPlaybackPixelFormat;
	}

	// ---------------------------------------------------------------------------------------
	// Registration
	// ---------------------------------------------------------------------------------------

	protected void registerUser(final String aor, final String username, final String password, String clientName,
			String userAgent, String displayName, String[] outboundProxies) {
		mAor = aor;
		mUserAgent = userAgent;
		mRegistered = false;
		sEngineThread.schedule(new Runnable() {
			@Override
			public void run() {
				if (!aor.equals(mAor)) {
					return; // unregistered or replaced meanwhile
				}
				int status = checkRegistrar(username, password);
				if (!aor.equals(mAor)) {
					return;
				}
				log("REGISTER " + aor + " status " + status);
				if (status == 200) {
					mRegistered = true;
					onRegistrationSuccess(aor);
				} else if (status == 403) {
					onRegistrationError(aor, 403, "Invalid password provided");
				} else {
					onRegistrationError(aor, 503, "Registrar unreachable (" + status + ")");
				}
			}
		}, delay(), TimeUnit.MILLISECONDS);
	}

	private static int checkRegistrar(String username, String password) {
		try {
			URL url = new URL("http://" + System.getProperty("uc.server", "localhost:8081") + "/sdk/sip/register?user=" + URLEncoder.encode(username, "UTF-8")
					+ "&pass=" + URLEncoder.encode(password, "UTF-8"));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				in.close();
			}
			conn.disconnect();
			return status;
		} catch (IOException e) {
			return 503;
		}
	}

	protected void unregisterUser() {
		log("UNREGISTER " + mAor);
		mAor = null;
		mRegistered = false;
	}

	// ---------------------------------------------------------------------------------------
	// Media: the stand-in has no network to send captured media to, so it is consumed here.
	// ---------------------------------------------------------------------------------------

	protected void startAudioCapture(int sampleRate, boolean openSl) { }
	protected void stopAudioCapture() { }
	protected void handRawAudio(byte[] pcm, int len, long timestampMicros) { }
	protected void handRawPlayedAudio(byte[] pcm, int len, long timestampMicros) { }
	protected void startVideoCapture(int width, int height) { }
	protected void restartVideoCapture(int width, int height) { }
	protected void stopVideoCapture() { }
	public void handRawImage(byte[] nv21, int len, long timestampMicros, int width, int height) { }

	// ---------------------------------------------------------------------------------------
	// Messages and calls
	// ---------------------------------------------------------------------------------------

	/** Messages to oneself come back, as the registrar would route them. */
	protected void sendMessage(final String displayName, final String aor, final String text) {
		if (aor.equals(mAor)) {
			final String user = userPart(aor);
			sEngineThread.execute(new Runnable() {
				@Override
				public void run() {
					onIncomingMessage(displayName, user, aor.substring(aor.indexOf('@') + 1), text);
				}
			});
		}
	}

	protected NativeCommunicatorCall getCall(long handle) {
		synchronized (calls) {
			NativeCommunicatorCall call = calls.get(handle);
			if (call == null) {
				call = newCommunicatorCall(handle);
				calls.put(handle, call);
			}
			return call;
		}
	}

	protected NativeCommunicatorCall placeCall(String aor, NativeCommunicatorCall.CallType type, String displayName,
			boolean multiParty, byte[] userData) {
		if (!mStarted || !mRegistered) {
			return null;
		}
		SimCall sim = newSimCall(this, aor, displayName, type.ordinal(), multiParty, userData, null);
		log("CALL " + sim.callId + " out to " + aor + " " + type);
		final NativeCommunicatorCall call = getCall(sim.handle);
		String remote = System.getProperty("softphone.remote", "answer");
		long step = delay();
		schedule(sim, 0, new Runnable() { public void run() { call.onCallPlaced(); } });
		schedule(sim, step, new Runnable() { public void run() { call.onRemoteRinging(); } });
		if ("busy".equals(remote)) {
			endLater(sim, 2 * step, NativeCommunicatorCall.CallTerminatedReason.CALLTERMINATED_REMOTEBUSY);
		} else if ("reject".equals(remote)) {
			endLater(sim, 2 * step, NativeCommunicatorCall.CallTerminatedReason.CALLTERMINATED_REMOTEREJECTED);
		} else if ("unavailable".equals(remote)) {
			endLater(sim, 2 * step, NativeCommunicatorCall.CallTerminatedReason.CALLTERMINATED_UNAVAILABLE);
		} else {
			answerLater(sim, 2 * step);
		}
		return call;
	}

	/**
	 * The network's side of an incoming call: a call from fromUser (a user of the registered
	 * user's domain) reaches this engine and the app hears of it through onIncomingCall. A
	 * conference leg-out carries referredBy (sip:&lt;ucid&gt;@domain) and the room's user data.
	 *
	 * @return the call handle, or 0 when no user is registered.
	 */
	public static long incomingCall(String fromUser, String fromDisplayName, boolean video, String referredBy, byte[] userData) {
		final NativeCommunicator engine;
		synchronized (NativeCommunicator.class) {
			engine = sEngine;
		}
		if (engine == null || !engine.mRegistered) {
			return 0;
		}
		String domain = engine.mAor.substring(engine.mAor.indexOf('@') + 1);
		final SimCall sim = newSimCall(engine, "sip:" + fromUser + "@" + domain, fromDisplayName,
				video ? 1 : 0, referredBy != null, userData, referredBy);
		sim.incoming = true;
		engine.log("CALL " + sim.callId + " in from " + sim.remoteUri + (video ? " VIDEO" : " VOICE"));
		schedule(sim, 0, new Runnable() { public void run() { engine.onIncomingCall(sim.handle); } });
		return sim.handle;
	}

	/** The network's side ends a call: the other party hangs up, or gives up before it is answered. */
	public static void hangUp(long handle) {
		SimCall sim = sim(handle);
		if (sim != null) {
			endLater(sim, 0, sim.answered ? NativeCommunicatorCall.CallTerminatedReason.CALLTERMINATED_REMOTEBYE
					: NativeCommunicatorCall.CallTerminatedReason.CALLTERMINATED_REMOTECANCEL);
		}
	}

	// ---------------------------------------------------------------------------------------
	// The simulated calls
	// ---------------------------------------------------------------------------------------

	private static final class SimCall {
		final long handle;
		final NativeCommunicator engine;
		final String remoteUri;
		final String remoteName;
		final String referredBy;
		final String callId = UUID.randomUUID().toString();
		final List<String[]> pendingConfUsers = new ArrayList<String[]>();
		int type;
		boolean conference;
		byte[] userData;
		boolean incoming;
		boolean answered;
		boolean ended;
		boolean held;
		boolean receivingVideo;
		long answeredAt;

		SimCall(long handle, NativeCommunicator engine, String remoteUri, String remoteName, int type,
				boolean conference, byte[] userData, String referredBy) {
			this.handle = handle;
			this.engine = engine;
			this.remoteUri = remoteUri;
			this.remoteName = remoteName;
			this.type = type;
			this.conference = conference;
			this.userData = userData;
			this.referredBy = referredBy;
		}

		NativeCommunicatorCall wrapper() {
			synchronized (engine.calls) {
				return engine.calls.get(handle);
			}
		}
	}

	private static synchronized SimCall newSimCall(NativeCommunicator engine, String remoteUri, String remoteName, int type,
			boolean conference, byte[] userData, String referredBy) {
		SimCall sim = new SimCall(sNextHandle++, engine, remoteUri, remoteName, type, conference, userData, referredBy);
		sSimCalls.put(sim.handle, sim);
		return sim;
	}

	private static SimCall sim(long handle) {
		synchronized (NativeCommunicator.class) {
			return sSimCalls.get(handle);
		}
	}

	private static long delay() {
		return Long.getLong("softphone.delayMs", 300L);
	}

	private static String userPart(String uri) {
		int start = uri.startsWith("sip:") ? 4 : 0;
		int at = uri.indexOf('@');
		return uri.substring(start, at < 0 ? uri.length() : at);
	}

	/** Runs an event of the call on the engine thread unless the call has ended by then. */
	private static void schedule(final SimCall sim, long delayMs, final Runnable event) {
		sEngineThread.schedule(new Runnable() {
			@Override
			public void run() {
				if (!sim.ended) {
					event.run();
				}
			}
		}, delayMs, TimeUnit.MILLISECONDS);
	}

	private static void answerLater(final SimCall sim, long delayMs) {
		schedule(sim, delayMs, new Runnable() {
			public void run() {
				sim.answered = true;
				sim.answeredAt = System.currentTimeMillis();
				sim.engine.log("CALL " + sim.callId + " answered");
				NativeCommunicatorCall call = sim.wrapper();
				call.onCallAnswered();
				if (sim.type == 1) {
					startRemoteVideo(sim);
				}
				for (String[] user : sim.pendingConfUsers) {
					joinConference(sim, user[0], user[1]);
				}
				sim.pendingConfUsers.clear();
			}
		});
	}

	/** The call ends for reason; then the engine reports its statistics and frees the call. */
	private static void endLater(final SimCall sim, long delayMs, final NativeCommunicatorCall.CallTerminatedReason reason) {
		schedule(sim, delayMs, new Runnable() {
			public void run() {
				sim.ended = true;
				NativeCommunicatorCall call = sim.wrapper();
				if (call == null) {
					return;
				}
				sim.engine.log("CALL " + sim.callId + " ended " + reason);
				call.onCallTerminated(reason);
				long duration = sim.answered ? System.currentTimeMillis() - sim.answeredAt : 0;
				String stats = "{\"callId\":\"" + sim.callId + "\",\"direction\":\"" + (sim.incoming ? "in" : "out")
						+ "\",\"remote\":\"" + sim.remoteUri + "\",\"type\":" + sim.type + ",\"conference\":" + sim.conference
						+ ",\"answered\":" + sim.answered + ",\"durationMs\":" + duration + ",\"reason\":\"" + reason.name()
						+ "\",\"sampleRate\":16000,\"quality\":" + quality(sim) + "}";
				try {
					call.onCallLogsGenerated(stats.getBytes("UTF-8"), "standin-callstats-1", sim.callId, sim.engine.mUserAgent);
				} catch (java.io.UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
				call.delete();
			}
		});
	}

	private static void startRemoteVideo(final SimCall sim) {
		final NativeCommunicator engine = sim.engine;
		final int width = engine.mRemoteVideoWidth;
		final int height = engine.mRemoteVideoHeight;
		final NativeCommunicatorCall call = sim.wrapper();
		call.onSendVideoResolution(width, height);
		call.onReceivingVideo(true);
		sim.receivingVideo = true;
		engine.onRemoteRawImageSize(width, height);
		sEngineThread.schedule(new Runnable() {
			int frame = 0;

			@Override
			public void run() {
				if (sim.ended || !sim.receivingVideo) {
					return;
				}
				// One RGB 565 frame; red, green and blue take turns each second.
				byte[] image = new byte[width * height * 2];
				int colour = new int[] { 0xf800, 0x07e0, 0x001f }[(frame++ / 5) % 3];
				for (int i = 0; i < image.length; i += 2) {
					image[i] = (byte) colour;
					image[i + 1] = (byte) (colour >> 8);
				}
				engine.onRemoteRawImage(image, image.length);
				sEngineThread.schedule(this, 200, TimeUnit.MILLISECONDS);
			}
		}, 0, TimeUnit.MILLISECONDS);
	}

	private static void joinConference(final SimCall sim, String aor, String name) {
		final User user = new User(userPart(aor), name, aor);
		user.setState(NativeCommunicatorCall.UserConfState.USER_CONFSTATE_DIALLING_OUT);
		sim.wrapper().onConfStateUpdated(user);
		schedule(sim, delay(), new Runnable() {
			public void run() {
				boolean answers = "answer".equals(System.getProperty("softphone.remote", "answer"));
				User joined = new User(user.getUsername(), user.getName(), user.getAor());
				joined.setState(answers ? NativeCommunicatorCall.UserConfState.USER_CONFSTATE_CONNECTED
						: NativeCommunicatorCall.UserConfState.USER_CONFSTATE_DISCONNECTED);
				sim.wrapper().onConfStateUpdated(joined);
			}
		});
	}

	private static double quality(SimCall sim) {
		return sim.held ? 80.0 : 95.0;
	}

	// ---------------------------------------------------------------------------------------
	// Per-call entry points
	// ---------------------------------------------------------------------------------------

	static void Call_deleteCall(long call) {
		synchronized (NativeCommunicator.class) {
			sSimCalls.remove(call);
		}
	}

	static void Call_sendRinging(long call) { }

	static void Call_rejectCall(long call, int why) {
		SimCall sim = sim(call);
		if (sim != null) {
			endLater(sim, 0, NativeCommunicatorCall.CallTerminatedReason.CALLTERMINATED_REJECTED);
		}
	}

	static void Call_acceptCall(long call) {
		SimCall sim = sim(call);
		if (sim != null && sim.incoming && !sim.answered) {
			answerLater(sim, 0);
		}
	}

	static void Call_terminateCall(long call) {
		SimCall sim = sim(call);
		if (sim != null) {
			endLater(sim, 0, sim.answered ? NativeCommunicatorCall.CallTerminatedReason.CALLTERMINATED_LOCALBYE
					: NativeCommunicatorCall.CallTerminatedReason.CALLTERMINATED_LOCALCANCEL);
		}
	}

	static void Call_addUser(long call, final String aor, final String name) {
		final SimCall sim = sim(call);
		if (sim == null) {
			return;
		}
		schedule(sim, 0, new Runnable() {
			public void run() {
				sim.conference = true;
				if (sim.answered) {
					joinConference(sim, aor, name);
				} else {
					sim.pendingConfUsers.add(new String[] { aor, name });
				}
			}
		});
	}

	static void Call_upgradeToConferenceCall0(long call) {
		Call_upgradeToConferenceCall1(call, null);
	}

	static void Call_upgradeToConferenceCall1(long call, final byte[] userData) {
		final SimCall sim = sim(call);
		if (sim == null) {
			return;
		}
		schedule(sim, 0, new Runnable() {
			public void run() {
				sim.conference = true;
				if (userData != null) {
					sim.userData = userData;
				}
				sim.wrapper().onConferenceTransferStarted();
			}
		});
		schedule(sim, delay(), new Runnable() {
			public void run() {
				sim.wrapper().onConferenceCallStarted();
				// The conference lists the party already in the call as connected.
				User peer = new User(userPart(sim.remoteUri), sim.remoteName, sim.remoteUri);
				peer.setState(NativeCommunicatorCall.UserConfState.USER_CONFSTATE_CONNECTED);
				sim.wrapper().onConfStateUpdated(peer);
			}
		});
	}

	static void Call_sendOutgoingVideo(long call, boolean send) { }
	static void Call_sendOutgoingAudio(long call, boolean send) { }
	static void Call_playIncomingVideo(long communicator, long call) { }
	static void Call_stopIncomingVideo(long communicator, long call) { }
	static void Call_playIncomingAudio(long communicator, long call, int sampleRate, boolean openSl) { }
	static void Call_stopIncomingAudio(long communicator, long call) { }
	static void Call_sendDtmf(long call, char digit) { }
	static void Call_audioPathChanged(long call) { }
	static void Call_setAudioPlaybackVolume(long call, double volume) { }
	static void Call_setDeviceOrientation(long call, int orientation) { }
	static void Call_muteOutboundAudio(long call) { }
	static void Call_unmuteOutboundAudio(long call) { }
	static void Call_muteInboundAudio(long call) { }
	static void Call_unmuteInboundAudio(long call) { }
	static void Call_muteOutboundVideo(long call) { }
	static void Call_unmuteOutboundVideo(long call) { }

	static void Call_setAudioCaptureVolume(long call, double volume) { }

	static void Call_setCallHeld(long call, boolean hold) {
		SimCall sim = sim(call);
		if (sim != null) {
			sim.held = hold;
		}
	}

	static boolean Call_getCallHeld(long call) {
		SimCall sim = sim(call);
		return sim != null && sim.held;
	}

	static void Call_changeCallType(long call, final int type) {
		final SimCall sim = sim(call);
		if (sim == null) {
			return;
		}
		schedule(sim, delay(), new Runnable() {
			public void run() {
				if (!sim.answered) {
					sim.wrapper().onCallTypeChangeFailed();
					return;
				}
				changeType(sim, type);
			}
		});
	}

	private static void changeType(SimCall sim, int type) {
		sim.type = type;
		NativeCommunicatorCall call = sim.wrapper();
		call.onCallTypeChanged(NativeCommunicatorCall.CallType.values()[type]);
		if (type == 1 && !sim.receivingVideo) {
			startRemoteVideo(sim);
		} else if (type != 1 && sim.receivingVideo) {
			sim.receivingVideo = false;
			call.onReceivingVideo(false);
		}
	}

	/** The simulated remote party never asks for a type change, so there is none to answer. */
	static void Call_acceptCallTypeChange(long call) { }
	static void Call_rejectCallTypeChange(long call) { }

	static String Call_getFromURI(long call) {
		SimCall sim = sim(call);
		return sim == null ? "" : sim.remoteUri;
	}

	static String Call_getFromUser(long call) {
		SimCall sim = sim(call);
		return sim == null ? "" : userPart(sim.remoteUri);
	}

	static String Call_getFromDisplayName(long call) {
		SimCall sim = sim(call);
		return sim == null || sim.remoteName == null ? "" : sim.remoteName;
	}

	static String Call_getReferredBy(long call) {
		SimCall sim = sim(call);
		return sim == null || sim.referredBy == null ? "" : sim.referredBy;
	}

	static String Call_getCallIdentifier(long call) {
		SimCall sim = sim(call);
		return sim == null ? "" : sim.callId;
	}

	static byte[] Call_getUserData(long call) {
		SimCall sim = sim(call);
		return sim == null ? null : sim.userData;
	}

	static double Call_getCallQuality(long call) {
		SimCall sim = sim(call);
		return sim == null ? 0.0 : quality(sim);
	}

	static boolean Call_isConference(long call) {
		SimCall sim = sim(call);
		return sim != null && sim.conference;
	}

	static int Call_getCallType(long call) {
		SimCall sim = sim(call);
		return sim == null ? 2 : sim.type;
	}

	static int Call_getAudioSampleRate(long communicator, long call) {
		return sim(call) == null ? 0 : 16000;
	}
}
