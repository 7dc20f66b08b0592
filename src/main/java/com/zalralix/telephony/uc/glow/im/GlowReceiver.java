/*
 * Keeps one user's Glow feed connected on a dedicated looper thread and passes each received
 * response to registered listeners. Public methods post command codes to a Handler that run()
 * creates, so the streaming feed, the longpoll receiver and the catch-up processor are started and
 * stopped on that one thread; commands sent before the handler exists are dropped with a log,
 * which is why callers wait in waitForHandler after starting the thread. A connect first makes
 * sure the user's subscriptions exist, then runs a catch-up sync from the saved version, then
 * opens a streaming GET that switches to longpoll if no metadata arrives in time. Responses that
 * arrive while processing is paused are buffered and replayed on the last resume. The version and
 * the subscription id are kept in shared preferences between runs.
 */
package com.zalralix.telephony.uc.glow.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.zalralix.telephony.uc.glow.im.responses.GlowResponse;
import com.zalralix.telephony.uc.glow.im.responses.IMResponse;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.EasyTrackerUtils;
import com.dorranor.glowclient.GlowError;
import com.dorranor.glowclient.GlowListener;
import com.dorranor.glowclient.GlowMetadataListener;
import com.dorranor.glowclient.GlowServer;
import com.dorranor.glowclient.headers.FeedHeader;
import com.dorranor.glowclient.headers.FollowHeader;
import com.dorranor.glowclient.headers.Header;
import com.dorranor.glowclient.headers.Headers;
import com.dorranor.glowclient.request.GetRequest;
import com.dorranor.glowclient.request.PutRequest;
import com.dorranor.glowclient.request.Request;
import com.dorranor.glowclient.response.MetadataResponse;
import com.dorranor.glowclient.response.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Extends Thread so that run() owns the looper. Implements the metadata listener for the streaming
 * GET and GlowStream, so pausing, resuming and injection can also be reached through that
 * interface.
 */
public class GlowReceiver
		extends Thread
		implements GlowMetadataListener,
		GlowStream {

	public static final String LOG_TAG = "GlowReceiver";
	/**
	 * Used in two places: the sleep before FEED_FINISHED is posted after a feed ends, and the
	 * sleep before a failed subscription PUT retries through CONNECT.
	 */
	public static final int RECONNECT_TIME_MS = 5000;
	/**
	 * Delay, counted from the streaming send, after which the timeout runnable switches the
	 * receiver to longpoll.
	 */
	public static final int WAIT_TIME_METADATA_MS = 5000;

	/**
	 * Non-null only while a longpoll connection is active. disconnect() nulls it, and the metadata
	 * timeout checks it so that a second longpoll receiver is never started.
	 */
	private LongpollReceiver mLongpollReceiver;
	private GlowServer mServer;
	/**
	 * Non-null while a catch-up sync runs. onSynced and STOP_LOGIN_SYNC clear it, and isDoingSync
	 * and isDoingFirstLoginSync read it from any thread.
	 */
	private CatchupProcessor mCatchupProcessor;

	/** Handler running on this thread's looper; all commands are processed through it. */
	private Handler mHandler;

	/**
	 * Set only after run() has built the handler. waitForHandler reads it under the same monitor
	 * that run() uses for notifyAll.
	 */
	private volatile boolean mHandlerStarted = false;
    /**
     * Set on the caller's thread before the message is posted, so an onSynced that runs later
     * tears the receiver down instead of connecting.
     */
    private volatile boolean mFinishAfterLoginSync = false;
    /**
     * Reset for each streaming attempt and set by onMetadataReceived. Only the first metadata
     * response of an attempt cancels the timeout.
     */
    private boolean mGotMetadataResponse = false;

    //Stuff to handle ability to shutdown quickly after login.
    private volatile boolean mStopLoginSync = false;

    private Context mContext;

	/**
	 * Each listener list is guarded by synchronizing on the list itself. Callbacks run while that
	 * lock is held, so a slow listener delays add and remove calls.
	 */
	private ArrayList<OnGlowReceiveDataListener> mReceiveListeners;
	private ArrayList<OnGlowConnectionListener> mConnectionListeners;

	//Number of outstanding stream pauses; changed while holding the mBufferedData lock.
	private Integer mPauseProcessingCount = 0;
	/**
	 * Holds responses while the pause count is above zero. It is also the lock for changes to
	 * mPauseProcessingCount, which onComplete checks again under this lock.
	 */
	private ArrayList<GlowResponse> mBufferedData = new ArrayList<>();


	/**
	 * Each constant's ordinal is sent as Message.what, and handleMessage maps it back through
	 * values(). A new constant needs its own case, or the default branch only logs it.
	 */
	private enum ReceiverMessageCmd {
		CONNECT, DISCONNECT, ENABLE_RECONNECTS, DISABLE_RECONNECTS, LOCK_STREAM,
		UNLOCK_STREAM, FEED_FINISHED, STOP_LOGIN_SYNC, FINISH_AFTER_LOGIN_SYNC,
		USE_LONGPOLL;
	}
    
    /**
     * Runs on the handler thread when prepareMetadataResponseTimeout's delay expires. It does not
     * switch at once: it posts USE_LONGPOLL, whose handling disconnects the stream and reconnects
     * through longpoll.
     */
    private Runnable mMetadataResponseTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.w( LOG_TAG, "Timed out waiting for metadata to come down stream. Falling back to longpoll." );
            // This is only relevant at the mStreamingFeed stage, so don't start a second longpoll receiver.
            if ( mLongpollReceiver != null ) {
                Log.w( LOG_TAG, "Longpoll receiver already exists. Ignoring request to connect." );
            } else {
                // A message is used because connect and disconnect are private to the anonymous
                // Handler.
                mHandler.sendMessage(android.os.Message.obtain(mHandler, ReceiverMessageCmd.USE_LONGPOLL.ordinal()));
            }
        }
    };
	
    /**
     * Preferences file that holds the saved version, the last login time and the subscription id.
     */
    public static final String GLOW_PREFS = "glow_preferences";
    public static final String KEY_CURRENT_VER = "current_ver";
    public static final String KEY_LAST_LOGIN_TIMESTAMP = "last_login_ts";
    
    private String mToken;
    private String mUserId;
    private String mUserMsisdn;
    //Versioned id of the subscription made for the user.
    private String mUserSubscriptionId;
    /**
     * Volatile because setVersion may be called from any thread, and the longpoll version callback
     * reads the value each time it runs.
     */
    private volatile String mCurrentVer;
    private long mLastLoginTimestamp;

    public static final String KEY_USER_SUBSCRIPTION_ID = "user-subscription-id";
    public static final String VERSION_UNKNOWN = "-1";
    /**
     * Prefix of the required subscription id. If it changes, no stored id matches anymore, and the
     * subscriptions are created again on the next connect.
     */
    public static final int INITIAL_SUBSCRIPTION_VERSION = 1;
	
	/**
	 * Only loads the saved state; nothing connects until the thread runs and connect() is called.
	 * On a fresh install the subscription id is "0", the version "-1" and the timestamp 0. The
	 * first connect therefore creates the subscriptions, and the first sync counts as a first
	 * login.
	 */
	public GlowReceiver( GlowServer server, Context context, String userId, String accessToken, String userMsisdn ) {
		mServer = server;
		mReceiveListeners = new ArrayList<>();
		mConnectionListeners = new ArrayList<>();
		mContext = context;

		SharedPreferences prefs = mContext.getSharedPreferences( GLOW_PREFS, Context.MODE_PRIVATE );
		mUserSubscriptionId = prefs.getString( KEY_USER_SUBSCRIPTION_ID, "0" );
		mCurrentVer = prefs.getString( KEY_CURRENT_VER, "-1" );
		mLastLoginTimestamp = prefs.getLong( KEY_LAST_LOGIN_TIMESTAMP, 0 );
		
		mUserId = userId;
		mUserMsisdn = userMsisdn;
		mToken = accessToken;
		
		Log.d( LOG_TAG, "Created new Glow receiver for user id " + mUserId + " and ver " + mCurrentVer );
	}

	/**
	 * Blocks the caller until run() has created the handler. The flag is checked under the same
	 * monitor, so a handler that was already created is not waited for. An interrupt ends the wait
	 * and is not rethrown.
	 */
	public void waitForHandler() {
		synchronized ( this ) {
			if ( !mHandlerStarted ) {
				try {
					this.wait();
				} catch ( InterruptedException ie ) {
				}
			}
		}
	}


	/**
	 * Only posts CONNECT. The guard checks in the handler's own connect() decide whether anything
	 * is opened.
	 */
	public void connect() {
		if ( mHandler != null ) {
			Log.d( LOG_TAG, "connect()" );
			mHandler.sendMessage(android.os.Message.obtain(mHandler, ReceiverMessageCmd.CONNECT.ordinal()));
		} else {
			Log.d( LOG_TAG, "connect() - null handler" );
		}
	}

	/**
	 * Duplicates are found with contains (equals), so a listener that is already registered is not
	 * added twice.
	 */
	public void addMessageListener( OnGlowReceiveDataListener callback ) {
		synchronized ( mReceiveListeners ) {
			if ( !mReceiveListeners.contains( callback ) ) {
				mReceiveListeners.add( callback );
			}
		}
	}

	public void removeMessageListener( OnGlowReceiveDataListener callback ) {
		synchronized ( mReceiveListeners ) {
			if ( mReceiveListeners.contains( callback ) ) {
				mReceiveListeners.remove( callback );
			}
		}
	}

	public void addConnectionListener( OnGlowConnectionListener callback ) {
		synchronized ( mConnectionListeners ) {
			if ( !mConnectionListeners.contains( callback ) ) {
				mConnectionListeners.add( callback );
			}
		}
	}

	public void removeConnectionListener( OnGlowConnectionListener callback ) {
		synchronized ( mConnectionListeners ) {
			if ( mConnectionListeners.contains( callback ) ) {
				mConnectionListeners.remove( callback );
			}
		}
	}

	/**
	 * Only switches mAllowReconnects on the handler thread. Disabling closes no open connection;
	 * it only makes later CONNECT messages do nothing.
	 */
	public void setEnabled( boolean enabled ) {
		if ( mHandler != null ) {
			Log.d( LOG_TAG, "setEnabled(" + enabled + ")" );
			mHandler.sendMessage(android.os.Message.obtain(mHandler, enabled ? ReceiverMessageCmd.ENABLE_RECONNECTS.ordinal() : ReceiverMessageCmd.DISABLE_RECONNECTS.ordinal()));
		} else {
			Log.d( LOG_TAG, "setEnabled(" + enabled + ") - mHandler is null" );
		}
	}

	/**
	 * Becomes the baseVer of the next connection, but is not written to preferences until
	 * saveVersion runs.
	 */
	public void setVersion( String ver ) {
		mCurrentVer = ver;
	}

	/**
	 * Runs on the thread that calls it: the handler thread or a feed-end callback. commit() writes
	 * synchronously before the log line.
	 */
	private void saveVersion() {
		if ( mStopLoginSync ) {
			Log.d( LOG_TAG, "Saving ver=" + VERSION_UNKNOWN + " because we were knifed." );
			mCurrentVer = VERSION_UNKNOWN;
		}

		SharedPreferences prefs = mContext.getSharedPreferences( GLOW_PREFS, Context.MODE_PRIVATE );
		prefs.edit().putString( KEY_CURRENT_VER, mCurrentVer ).commit();
		Log.d( LOG_TAG, "Saved ver=" + mCurrentVer );
	}
    
    /**
     * Stores the current wall-clock time. mLastLoginTimestamp is read only in the constructor, so
     * the new value is used by the next receiver that is created.
     */
    private void updateLastLoginTimestamp(){
        SharedPreferences prefs = mContext.getSharedPreferences(GLOW_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putLong(KEY_LAST_LOGIN_TIMESTAMP, System.currentTimeMillis()).commit();
    }
    
    /**
     * If a sync is in progress, the flag makes its onSynced tear down. If there is no sync, or it
     * has already finished, the FINISH_AFTER_LOGIN_SYNC handler tears down at once.
     */
    public void finishAfterLoginSync() {
        Log.d( LOG_TAG, "finishAfterLoginSync()" );
        //This has to be done because setEnabled and interrupt run on the main message loop.
        //In the finish after login sync, they are meaningless until the login sync is finished.
        mFinishAfterLoginSync = true;

        if ( mHandler != null ) {
            mHandler.sendMessage(android.os.Message.obtain(mHandler, ReceiverMessageCmd.FINISH_AFTER_LOGIN_SYNC.ordinal()));
        } else {
            Log.d( LOG_TAG, "finishAfterLoginSync() - mHandler is null" );
        }
    }

    /**
     * True only while catch-up runs from an unknown version. mCurrentVer stays unknown until
     * onSynced sets the new version.
     */
    public boolean isDoingFirstLoginSync(){
        return mCatchupProcessor != null && VERSION_UNKNOWN.equals(mCurrentVer);
    }

    public boolean isDoingSync(){
        return mCatchupProcessor != null;
    }

	/**
	 * Overrides Thread.interrupt without interrupting the thread. It posts DISCONNECT, which saves
	 * the version and closes the connections, and the looper keeps running until terminateLooper.
	 */
	@Override
	public void interrupt() {
		if ( mHandler != null ) {
			Log.d( LOG_TAG, "interrupt()" );
			mHandler.sendMessage(android.os.Message.obtain(mHandler, ReceiverMessageCmd.DISCONNECT.ordinal()));
		} else {
			Log.d( LOG_TAG, "interrupt() - mHandler is null" );
		}
	}

    public void stopLoginSync() {
        Log.d( LOG_TAG, "stopLoginSync()" );
        // The flag is set before the message so that any saveVersion that follows stores
        // VERSION_UNKNOWN.
        mStopLoginSync = true;

        if ( mHandler != null ) {
            mHandler.sendMessage(android.os.Message.obtain(mHandler, ReceiverMessageCmd.STOP_LOGIN_SYNC.ordinal()));
        } else {
            Log.d( LOG_TAG, "stopLoginSync() - mHandler is null" );
        }
    }

	/**
	 * Makes GlowReceiver pause Stream Processing so that other functions can take over for a moment.
	 * Use with caution as this can have weird side effects like dropped messages if abused.
	 */
	public void pauseProcessing() {
		// The pause takes effect when the handler processes LOCK_STREAM, not when this method
		// returns. Responses completed before then are delivered normally, and each pause needs a
		// matching resume.
		if ( mHandler != null ) {
			Log.d( LOG_TAG, "pauseProcessing()" );
			mHandler.sendMessage(android.os.Message.obtain(mHandler, ReceiverMessageCmd.LOCK_STREAM.ordinal()));
		} else {
			Log.d( LOG_TAG, "pauseProcessing() - mHandler is null" );
		}
	}

	/**
	 * Allows resumption of processing. If this is not called, nothing may get processed.
	 */
	public void resumeProcessing() {
		// The buffer is replayed only on the resume that brings the count from 1 to 0.
		if ( mHandler != null ) {
			Log.d( LOG_TAG, "resumeProcessing()" );
			mHandler.sendMessage(android.os.Message.obtain(mHandler, ReceiverMessageCmd.UNLOCK_STREAM.ordinal()));
		} else {
			Log.d( LOG_TAG, "resumeProcessing() - mHandler is null" );
		}
	}

	/**
	 * Injects the response message to the processing stream.
	 * @param resp {@link GlowResponse} that was received, or null if to throw it away
	 */
	@Override
	public void injectMessage( GlowResponse resp ) {
		// Delivers straight to the listeners on the calling thread and bypasses the pause buffer.
		if ( resp != null ) {
			completeWithData( resp );
		}
	}

	/**
	 * Instead of injecting a raw message, instead send the already parsed message object for
	 * listeners. This is only really necessary if you don't care about the Glow-layer
	 *
	 * Please note that this does not reflect the resulting data to the local database. This is
	 * just to inject responses, message, and other data already parsed.
	 * @param resp {@link IMResponse} that was received, or null if to throw it away
	 */
	public void injectIMResponse( IMResponse resp ) {
		if ( resp != null ) {
			invokeListeners(resp);
		}
	}

	/**
	 * Instead of injecting a stream of raw message, instead send the already parsed message objects
	 * for listeners. This is only really necessary if you don't care about the Glow-layer
	 *
	 * Please note that this does not reflect the resulting data to anything. This is
	 * just to inject responses, message, and other data already parsed. It is really a floodgate into the internals.
	 * @param messages already parsed {@link Message}s to hand to the listeners
	 */
	public void injectMessages( Collection<Message> messages ) {
		// The collection must not be null, because its size is logged before the listeners are
		// called.
		Log.i( LOG_TAG, "injectMessages: " + messages.size() + " messages." );
		synchronized ( mReceiveListeners ) {
			for ( OnGlowReceiveDataListener receiveListener : mReceiveListeners ) {
				receiveListener.onReceiveFullMessages(mUserId, messages);
			}
		}
	}

	/**
	 * Instead of injecting a stream of raw message, instead send the already parsed message objects
	 * for listeners. This is only really necessary if you don't care about the Glow-layer
	 *
	 * Please note that this does not reflect the resulting data to anything. This is
	 * just to inject responses, message, and other data already parsed. It is really a floodgate into the internals.
	 * @param resps already parsed {@link IMResponse}s to hand to the listeners
	 */
	public void injectBulkResponses( Collection<IMResponse> resps ) {
		// Each listener receives the whole collection in one call and not one callback per
		// response.
		Log.i( LOG_TAG, "injectBulkResponses: " + resps.size() + " responses." );
		synchronized ( mReceiveListeners ) {
			for ( OnGlowReceiveDataListener receiveListener : mReceiveListeners ) {
				receiveListener.onReceiveBulkIMResponses(mUserId, resps);
			}
		}
	}

	//Synchronize on the listeners to protect the list.
	private void invokeListeners( GlowResponse resp ) {
		// Listeners run on whichever thread calls this method, often the client thread that
		// completed the request.
		synchronized ( mReceiveListeners ) {
			for ( OnGlowReceiveDataListener receiveListener : mReceiveListeners ) {
				receiveListener.onReceiveData(mUserId, resp);
			}
		}
	}
	private void invokeListeners( IMResponse resp ) {
		synchronized ( mReceiveListeners ) {
			for ( OnGlowReceiveDataListener receiveListener : mReceiveListeners ) {
				receiveListener.onReceiveIMResponse(mUserId, resp);
			}
		}
	}

	/**
	 * All listeners get the same callback: onGlowConnected when connected is true, otherwise
	 * onGlowDisconnected.
	 */
	private void invokeConnectionListeners( boolean connected ) {
		synchronized ( mConnectionListeners ) {
			for ( OnGlowConnectionListener connectionListener : mConnectionListeners ) {
				if ( connected ) {
					connectionListener.onGlowConnected();
				} else {
					connectionListener.onGlowDisconnected();
				}
			}
		}
	}

    /**
     * Called with true before a catch-up login starts and with false from onSynced, each time with
     * the first-login flag.
     */
    private void invokeSyncConnectionListeners( boolean syncing, boolean firstLogin ) {
        synchronized ( mConnectionListeners ) {
            for ( OnGlowConnectionListener connectionListener : mConnectionListeners ) {
                connectionListener.onSyncing(syncing, firstLogin);
            }
        }
    }

	/**
	 * Single route for GlowResponses to the listeners. It is used by onComplete, injectMessage and
	 * the buffer replay.
	 */
	void completeWithData( GlowResponse resp ) {
		invokeListeners( resp );
	}

	/**
	 * For example, user id "alice" gives "1:alice". connect() compares this value with the stored
	 * subscription id.
	 */
	private static String requiredVersionedUserIdStream( String userId ) {
		return INITIAL_SUBSCRIPTION_VERSION + ":" + userId;
	}

	@Override
	public void run() {
		// Must come before the Handler is built, so that the no-argument Handler binds to this
		// thread's looper.
		Looper.prepare();

		// The state fields below are read and written only inside this handler, on this thread.
		mHandler = new Handler() {


			// Non-null while a streaming GET is open. connect() and startFeedStream use it to
			// avoid opening a second one.
			private GetRequest mStreamingFeed;
			private boolean mAllowReconnects = true;
			// These two flags form a three-step sequence: catch-up not started, catch-up running,
			// and catch-up done. disconnect() does not reset them, so a reconnect skips catch-up.
			private boolean mGettingHistoricalPaginatedData = false;
			private boolean mGotHistoricalPaginatedData = false;
			// Once set by USE_LONGPOLL it is never cleared, so every later connection for this
			// handler uses longpoll.
			private boolean mUseLongpoll = false;

			@Override
			public void handleMessage( android.os.Message msg ) {

				// Rejects codes above the last ordinal before values() is indexed.
				if ( msg.what > ReceiverMessageCmd.values().length - 1 ) {
					Log.e( LOG_TAG, "Invalid ReceiverMessageCmd." );
					return;
				}

				Log.d( LOG_TAG, "Handling " + ReceiverMessageCmd.values()[msg.what] );

				switch ( ReceiverMessageCmd.values()[msg.what] ) {
					case CONNECT:
						connect();
						return;
					case DISCONNECT:
						// The version is saved before the feed is cancelled, so the version that
						// was reached is stored.
						saveVersion();
						disconnect();
						return;
					case USE_LONGPOLL:
						mUseLongpoll = true;
						// Disconnecting first clears mStreamingFeed, so the following connect
						// passes its already-connected check.
						disconnect();
						connect();
						return;
					case FEED_FINISHED:
						//Just null this first.
						mStreamingFeed = null;
						// FEED_FINISHED is posted by onFinish after its delay. mStreamingFeed is
						// cleared first so connect() does not treat the ended feed as active.
						connect();
						return;
					case DISABLE_RECONNECTS:
						mAllowReconnects = false;
						return;
					case ENABLE_RECONNECTS:
						mAllowReconnects = true;
						return;
					case LOCK_STREAM:
						// The increment is done under the buffer lock so it cannot interleave with
						// onComplete's buffering check.
						synchronized ( mBufferedData ) {
							mPauseProcessingCount++;
						}
						Log.d( LOG_TAG, "LOCK_STREAM - Stream lock post count at: " + mPauseProcessingCount );
						return;
					case UNLOCK_STREAM:
						// Example: two pauses and then two resumes. The first resume takes the
						// count from 2 to 1 without a flush; the second flushes and leaves 0. The
						// flush happens before the decrement while the lock is held, so a response
						// that completes meanwhile waits and is delivered after the buffered ones.
						synchronized ( mBufferedData ) {
							if ( mPauseProcessingCount == 1 ) {
								Log.i( LOG_TAG, "Resuming normal stream processing: processing " + mBufferedData.size() + " buffered responses." );
								// false clears the historical flag on each replayed response
								// before it is delivered.
								processBuffer( false );
							}
							mPauseProcessingCount--;
						}

						Log.d( LOG_TAG, "UNLOCK_STREAM - Stream lock post count at: " + mPauseProcessingCount );

						// The count can go below zero if resumes outnumber pauses, and then later
						// pauses do not buffer until the count is above zero again.
						if ( mPauseProcessingCount < 0 ) {
							//More resumes than pauses were received.
							Log.e( LOG_TAG, "resumeProcessing: Feed locking is unreliable, probably mismatched pause/resume: " + mPauseProcessingCount + " Buffer count:" + mBufferedData.size() );
						}
						return;
                    case STOP_LOGIN_SYNC:
                        // Stops the running catch-up and drops it, then falls through so the
                        // teardown check below runs at once.
                        if ( mCatchupProcessor != null ) {
							mCatchupProcessor.stopLogin();
						}
                        mCatchupProcessor = null;
                        //Just default to finishing if were shutting down.
                    case FINISH_AFTER_LOGIN_SYNC:
                        // With a sync still in progress nothing happens here; onSynced checks
                        // mFinishAfterLoginSync when it ends.
                        if( mCatchupProcessor == null || mCatchupProcessor.isSynced() ){
                            Log.d(LOG_TAG, "FINISH_AFTER_LOGIN_SYNC: Immediately tearing down.");
                            // These are the outer methods, so DISABLE_RECONNECTS and then
                            // DISCONNECT are queued and handled after this message, in that order.
                            setEnabled(false);
                            interrupt();
                        }
                        return;
					default:
						Log.e( LOG_TAG, "Unhandled MessageWhat: " + ReceiverMessageCmd.values()[msg.what].name() );
				}

			}

			// The checks run in order, and only the first failing one is logged. Data is requested
			// only when reconnects are allowed, no feed is open, the token and user id are
			// present, and the stored subscription id matches.
			private void connect() {
				if ( !mAllowReconnects ) {
					Log.i( LOG_TAG, "Reconnects disabled. Not connecting." );
				} else if ( mStreamingFeed != null ) {
					Log.i( LOG_TAG, "Streaming feed is already connected." );
                } else if ( mToken == null ) {
					Log.e( LOG_TAG, "Missing access token." );
				} else if ( mUserId == null ) {
					Log.e( LOG_TAG, "Missing user id." );
				} else if ( !requiredVersionedUserIdStream( mUserId ).equals( mUserSubscriptionId ) ) {
					Log.e( LOG_TAG, "Absent or old user subscription detected for user " + mUserId + ". Making new." );

					// Seven PUTs are sent one at a time. When the last completes, done() saves the
					// id and posts CONNECT, and the second pass reaches startFeedStream.
					HandleInitialSubscriptions subsHandler = new HandleInitialSubscriptions(
				        GlowPathUtils.createNewSubscription(
				        		mUserId,
				        		GlowPathUtils.getBaseUsersDirectory( mUserId ),
				        		GlowPathUtils.SubscriptionFolder.NONE,
				        		false, false ),
				        GlowPathUtils.createNewSubscription(
				        		mUserId,
				        		GlowPathUtils.getSubsStateDirectory( mUserId ),
				        		GlowPathUtils.SubscriptionFolder.NONE,
				        		true, true ),
				        GlowPathUtils.createNewSubscription(
				        		mUserId,
				        		GlowPathUtils.getBaseUserdataDirectory( mUserId ),
				        		GlowPathUtils.SubscriptionFolder.STATE,
				        		false, false ),
				        GlowPathUtils.createNewSubscription(
				        		mUserId,
				        		GlowPathUtils.getClearedDirectory( mUserId ),
				        		GlowPathUtils.SubscriptionFolder.STATE,
				        		false, false ),
				        GlowPathUtils.createNewSubscription(
				        		mUserId,
				        		GlowPathUtils.getPresenceSettingUrl( mUserId ),
				        		GlowPathUtils.SubscriptionFolder.STATE,
				        		false, false ),
				        GlowPathUtils.createNewSubscription(
				        		mUserId,
				        		GlowPathUtils.getConfigUrl(),
				        		GlowPathUtils.SubscriptionFolder.STATE,
				        		false, false ),
                        GlowPathUtils.createNewSubscription(
                                mUserId,
                                GlowPathUtils.getHiddenDirectory(mUserId),
                                GlowPathUtils.SubscriptionFolder.STATE,
                                false, false
                        )
			        );

			        //Callback will handle connection attempt.
			        subsHandler.start();
                } else {
					Log.i( LOG_TAG, "User subscription exists." );
					startFeedStream();
	                
				}
			}

	        // The first call starts catch-up, calls while it runs are ignored, and calls after
	        // onSynced open a streaming or longpoll connection. Returns false only when the user
	        // id or subscription check fails; connect() ignores the result.
	        private boolean startFeedStream(){
	            boolean started = true;
                if( mUserId != null &&
                       requiredVersionedUserIdStream( mUserId ).equals( mUserSubscriptionId ) ) {
                    if( mStreamingFeed != null ){
                        Log.i(LOG_TAG, "Not creating a new feed as one is currently active.");
                    }else if (!mGettingHistoricalPaginatedData && !mGotHistoricalPaginatedData) {
		                mGettingHistoricalPaginatedData = true;
                        startHistoricalPaginatedStream(mCurrentVer);
                    } else if(mGettingHistoricalPaginatedData && !mGotHistoricalPaginatedData) {
                        Log.d(LOG_TAG, "Ignoring connect() request, we're getting paginated data...");
                    } else {
                        //We got historical data, and we have not created a streaming feed.
                        if ( mUseLongpoll ) {
                            attemptLongpollConnection();
                        } else {
                            attemptStreamingConnection();
                        }
                    }
	            } else {
	                Log.e( LOG_TAG, "Cannot start feed stream as userID = " + mUserId + " and versioned subscribed user ID = " + mUserSubscriptionId );
	                started = false;
	            }
	            return started;
	        }
	        
	        private void attemptStreamingConnection() {
                // The headers ask for a continuous, streaming-follow feed from baseVer =
                // mCurrentVer with proto "1".
                final Headers headers = new Headers();
            
        		headers.addHeader(new FeedHeader(FeedHeader.Value.CONTINUOUS));
        		headers.addHeader(new FollowHeader(FollowHeader.Value.STREAMING));
                headers.addHeader(new Header("baseVer", mCurrentVer));
                headers.addHeader(new Header("proto", "1"));
                
                String relPath = GlowPathUtils.getBaseSubscriptionPath(mUserId);
                // GlowReceiver.this is passed as the listener, so completions, feed end and
                // metadata come to the outer onComplete, onFinish and onMetadataReceived.
                mStreamingFeed = mServer.getRequestFactory().createGetRequest(relPath,
                                                                              headers,
                                                                              GlowReceiver.this);
                mStreamingFeed.setConnectionListener( new Request.OnConnectedListener() {
					@Override
					public void onConnected() {
						invokeConnectionListeners( true );
					}
				});
                
                //Fall back to longpoll if no metadata comes down the stream in time.
                prepareMetadataResponseTimeout();
                
                // The timeout is armed before the send, so metadata that arrives quickly can still
                // cancel it.
                mServer.send( mStreamingFeed );
                Log.i( LOG_TAG, "Starting receiving glow feed directed to user subscription: " + mStreamingFeed.getFullPath() + " starting with baseVer: " + mCurrentVer );
	            
	        }
	        
	        // Only one longpoll receiver may exist. The GetVersion callback reads mCurrentVer each
	        // time it is called, so it follows later setVersion calls.
	        private void attemptLongpollConnection() {
	            if ( mLongpollReceiver != null ) {
	                Log.w( LOG_TAG, "Ignoring request to start longpoll connection - one is already active." );
	            } else {
            		String relPath = GlowPathUtils.getBaseSubscriptionPath(mUserId);
            		LongpollReceiver.GetVersion gv = new LongpollReceiver.GetVersion() {
						@Override
						public String getVersion() {
							return mCurrentVer;
						}
					};
		            mLongpollReceiver = new LongpollReceiver( mHandler, mServer,
		            		gv,
		                    relPath, new GlowListener() {

		                @Override
		                public void onFinish() {
		                    // Unlike the outer onFinish, this reports the disconnect and saves the
		                    // version without sleeping or posting a reconnect.
		                    Log.i( LOG_TAG, "Glow longpoll stream ended." );
		                    invokeConnectionListeners(false);
		                    saveVersion();
		                }
		
		                @Override
		                public void onComplete( Request request, Response response ) {
		                    GlowReceiver.this.onComplete(request, response);
		                }
		
		                @Override
		                public void onGlowDataError( Request request, GlowError error ) {
		                    GlowReceiver.this.onGlowDataError(request, error);
		                }
		
		                @Override
		                public void onNetworkError( Request request, GlowError error ) {
		                    GlowReceiver.this.onNetworkError(request, error);
		                    // Connection listeners are told of a disconnect only for error code 2;
		                    // other network errors are just logged.
		                    if ( error.getCode() == 2 ) {
		                        invokeConnectionListeners( false );
		                    }
		                }
		            } );
		            mLongpollReceiver.setOnConnectedListener( new Request.OnConnectedListener() {
		                @Override
		                public void onConnected() {
		                    invokeConnectionListeners( true );
		                }
		            });
		            mLongpollReceiver.connect();

		            Log.i( LOG_TAG, "Starting receiving longpoll glow feed directed to user subscription starting with baseVer: " + mCurrentVer );
	            }
	        }
	        
	        // Removing the callback before posting again leaves at most one pending timeout, even
	        // after repeated streaming attempts.
	        private void prepareMetadataResponseTimeout() {
	        	mGotMetadataResponse = false;
	        	mHandler.removeCallbacks( mMetadataResponseTimeoutRunnable );
                mHandler.postDelayed(mMetadataResponseTimeoutRunnable, WAIT_TIME_METADATA_MS);
	        }
	        
	        private void startHistoricalPaginatedStream( String ver) {
	            if ( mCatchupProcessor != null ) {
	                Log.d( LOG_TAG, "Ignoring request to start historical paginated stream, one in process." );
	            } else {
	                // Exists until onSynced or STOP_LOGIN_SYNC clears it, and it is the guard
	                // against a second catch-up.
	                mCatchupProcessor = new CatchupProcessor(mServer, GlowReceiver.this,
                            mUserId, mUserMsisdn, mContext);
	                Log.i( LOG_TAG, "Starting historical paginated glow feed" );

                    // The first-login flag is computed before the sync changes mCurrentVer.
                    invokeSyncConnectionListeners(true, isDoingFirstLoginSync());
                    final long now = System.nanoTime();

	                //This will get the ver, and start pulling historical data.
	                mCatchupProcessor.login( ver, mLastLoginTimestamp, new CatchupProcessor.OnCatchupListener() {
	                    @Override
	                    public void onSynced( CatchupProcessor.CatchupMode mode, String newVer ) {
		                    Log.d(LOG_TAG, "onSynced() oldVer:" + ver + " newVer:" + newVer );
                            final long nownow = System.nanoTime();
                            EasyTrackerUtils.sendTiming(mContext, "Glow", VERSION_UNKNOWN.equals(ver) ?
                                        "First Login Sync (" + mode + ")" :
                                        "Login Sync ("+mode+")", null, (nownow - now) / 1000 / 1000 );
		                    // The new version is stored and saved first, and the processor is
		                    // cleared before sync listeners are told, so isDoingSync() is false
		                    // inside their callbacks.
		                    setVersion(newVer);
		                    saveVersion();
	                        updateLastLoginTimestamp();
	                        mCatchupProcessor = null;
	                        invokeSyncConnectionListeners(false, VERSION_UNKNOWN.equals(ver));
			                if (mFinishAfterLoginSync) {
				                Log.i(LOG_TAG, "Not connecting - finishAfterLoginSync=true");
				                setEnabled(false);
				                interrupt();
			                } else {
				                // Set before CONNECT is posted, so startFeedStream takes the
				                // branch that opens the live connection.
				                mGotHistoricalPaginatedData = true;
				                mHandler.sendMessage(android.os.Message.obtain(mHandler, ReceiverMessageCmd.CONNECT.ordinal()));
			                }
	                    }
	                });
	            }
	        }

	        // Exceptions from cancel are only logged, and every field is cleared regardless. The
	        // timeout is also removed so that it cannot start longpoll after a disconnect.
	        private void disconnect() {
	            if ( mStreamingFeed != null ) {
	                try {
	                    mStreamingFeed.cancel();
	                } catch ( Exception e ) {
	                    Log.w(LOG_TAG, "Stream encountered an exception when closing: " + e );
	                }
	            }
	            mStreamingFeed = null;
	            
	            mHandler.removeCallbacks( mMetadataResponseTimeoutRunnable );
	            
	            if ( mLongpollReceiver != null ) {
	            	mLongpollReceiver.disconnect( true );
	            	mLongpollReceiver = null;
	            }
	        }
	        
	        // Sets the historical flag on each buffered response, delivers them in arrival order,
	        // and then empties the buffer, all under the buffer lock.
	        private void processBuffer( boolean convertIntoOld ) {
	            synchronized ( mBufferedData ) {
                    for ( GlowResponse g : mBufferedData ) {
                        g.setHistorical( convertIntoOld );
                        completeWithData(g);
                    }
	                mBufferedData.clear();
	            }
	        }
	        
		};

		// The flag is set and notifyAll called under the monitor that waitForHandler waits on.
		synchronized ( this ) {
			mHandlerStarted = true;
			this.notifyAll();
		}

		// Blocks, handling messages, until terminateLooper quits the looper.
		Looper.loop();

	}

	
	/**
	 * Sends the subscription PUTs one after another: each completion triggers the next. A data or
	 * network error sleeps and then posts CONNECT, and that pass builds a new handler with all
	 * seven requests because the id was not saved.
	 */
	private class HandleInitialSubscriptions
		implements GlowListener {
		
		private LinkedList<GlowRequest> mPendingRequests;
		
		public HandleInitialSubscriptions( GlowRequest... reqs ) {
			// Copied into a LinkedList so that sendNext can take requests from the front with
			// pollFirst.
			mPendingRequests = new LinkedList<GlowRequest>( Arrays.asList( reqs ) );
		}
		
		public void start() {
			// Even with no requests, done() still saves the id and posts CONNECT.
			if ( mPendingRequests.isEmpty() ) {
				Log.w( LOG_TAG, "No subscribtions specified. Not subscribing to anything." );
				done();
			} else {
				sendNext();
			}
		}
		
		private void sendNext() {
			// pollFirst returns null once every request has been sent and completed, which ends
			// the chain.
			GlowRequest req = mPendingRequests.pollFirst();
			if ( req == null ) {
				done();
			} else {
				final PutRequest putReq = mServer.getRequestFactory().createPutRequest( req.getRelativePath(),
						req.getData(), req.getMimeType(), this );
				Log.i( LOG_TAG, "Subscribing to: " + req.getRelativePath() );
				mServer.send( putReq );
			}
		}
		
		/**
		 * Runs on the thread that delivered the last completion. The id it saves lets the next
		 * connect() go on to startFeedStream.
		 */
		private void done() {
			Log.i( LOG_TAG, "Finished subscribing" );
			SharedPreferences prefs = mContext.getSharedPreferences( GLOW_PREFS, Context.MODE_PRIVATE );
			mUserSubscriptionId = requiredVersionedUserIdStream( mUserId );
			prefs.edit().putString( KEY_USER_SUBSCRIPTION_ID, mUserSubscriptionId ).commit();
			mHandler.sendMessage( android.os.Message.obtain( mHandler, ReceiverMessageCmd.CONNECT.ordinal() ) );
		}

        /**
         * Sleeps on the callback thread that reported the error, then posts CONNECT.
         */
        private void retry() {
            try {
                Thread.sleep(RECONNECT_TIME_MS);
            } catch ( InterruptedException ie ) { }
            mHandler.sendMessage(android.os.Message.obtain(mHandler, ReceiverMessageCmd.CONNECT.ordinal()));

        }

		@Override
		public void onFinish() { }
		
		@Override
		public void onComplete( Request request, Response response ) {
			sendNext();
		}

		@Override
		public void onGlowDataError( Request request, GlowError error ) {
			Log.e( LOG_TAG, "Data error. Failed to add user subscription: " + error );
            retry();
		}

		@Override
		public void onNetworkError( Request request, GlowError error ) {
			Log.e( LOG_TAG, "Network error. Failed to add user subscription: " + error );
            retry();
		}
		
	}


	/**
	 * Called when the streaming feed ends. The sleep blocks the thread that delivers this callback
	 * before FEED_FINISHED is queued; the handler then reconnects if reconnects are still enabled.
	 */
	@Override
	public void onFinish() {
		Log.i( LOG_TAG, "Glow stream ended. " );
		invokeConnectionListeners( false );
		saveVersion();

        //Don't let this just immediately keep trying to reconnect.
        try {
            Thread.sleep(RECONNECT_TIME_MS);
        } catch ( InterruptedException ie ) { }

        //Try it, anyway
		mHandler.sendMessage( android.os.Message.obtain( mHandler, ReceiverMessageCmd.FEED_FINISHED.ordinal() ) );
	}

	/**
	 * A response is buffered only if the count is still above zero after the lock is taken.
	 * Otherwise it falls through to direct delivery, after any buffer replay that held the lock.
	 */
	@Override
	public void onComplete( Request request, Response response ) {
        //If there is a buffer lock (count > 0), add to the buffer and return, else process normally.
        //The count is checked again under the mBufferedData lock, which guards its changes.
        if ( mPauseProcessingCount > 0 ) {
            synchronized ( mBufferedData ) {
                if ( mPauseProcessingCount > 0 ) {
                    Log.d(LOG_TAG, "Buffered response " + (response == null ? "null" : response.getPath()) + " as " + mPauseProcessingCount + " requests for lock.");
                    // Buffered responses use the two-argument constructor, and processBuffer sets
                    // their historical flag when they are replayed.
                    mBufferedData.add(new GlowResponse(request, response));
                    return;
                }
            }
        }
        //No buffer - just write the data out.
        completeWithData( new GlowResponse(request, response, false, true) );
	}

	@Override
	public void onGlowDataError( Request request, GlowError error ) {
		// Data errors on the streaming feed are only logged; no reconnect is triggered here.
		Log.e( LOG_TAG, "Argh! Glow data error: " + error );
	}

	@Override
	public void onNetworkError( Request request, GlowError error ) {
		Log.e( LOG_TAG, "Argh! Glow network error: " + error );
	}

	/**
	 * Posts a quit to the looper. Messages already queued ahead of it still run. A Handler whose
	 * looper has quit rejects later messages, so commands sent after this have no effect.
	 */
	public void terminateLooper() {
		mHandler.post( new Runnable() {
			@Override
			public void run() {
				Log.d( LOG_TAG, "Killing looper" );
				Looper.myLooper().quit();
			}
		} );
	}

	/**
	 * Called by the streaming request, possibly off the handler thread. Removing the callback from
	 * here is allowed because Handler.removeCallbacks works from any thread.
	 */
	@Override
	public void onMetadataReceived( MetadataResponse response ) {
		//Stop the timeout, we got one.
		if ( !mGotMetadataResponse ) {
			Log.i( LOG_TAG, "Got metadata response, stopping timeout for longpoll fallback." );
			mHandler.removeCallbacks( mMetadataResponseTimeoutRunnable );
		}
		//Even for late ones, we want to internally say we got it.
		mGotMetadataResponse = true;
	}

	@Override
	public void pauseStream() {
		// Has the same counting as pauseProcessing, so each pauseStream needs a matching
		// resumeStream.
		pauseProcessing();
	}

	@Override
	public void resumeStream() {
		resumeProcessing();
	}

    /**
     * Callbacks are made while the receive-listener lock is held, on the thread that delivers the
     * data, with the receiver's user id as the first argument.
     */
    public interface OnGlowReceiveDataListener {
        void onReceiveData(String userId, GlowResponse resp);
        void onReceiveIMResponse(String userId, IMResponse resp);
	    void onReceiveFullMessages( String userId, Collection<Message> messages );
	    void onReceiveBulkIMResponses( String userId, Collection<IMResponse> responses );
    }



}
