package com.zalralix.telephony.uc.connections;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zalralix.telephony.uc.connections.ConnectionManager.ConnectionState;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.logging.Log;
import com.dorranor.glowclient.GlowConfig;
import com.dorranor.glowclient.GlowServer;
import com.dorranor.glowclient.headers.Headers;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;

/**
 * Allows us to turn the Glow connection on and off.
 * 
 */
public class GlowConnection extends BroadcastReceiver implements UCConnection {
	/**
	 * Tag used for this class's own log lines; the glow client's output is logged under
	 * "JavaGlowClient" instead.
	 */
	private final static String LOG_TAG = "GlowConnection";
	public final static String NAME = "GLOW_IM";

	// Broadcasts relating to glow message "connection".
	public static final String BROADCAST_ACTION_CONNECTED = "com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_CONNECTED";
	public static final String BROADCAST_ACTION_DISCONNECTED = "com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_DISCONNECTED";
	public static final String BROADCAST_ACTION_CONNECTION_UPDATED = "com.zalralix.telephony.uc.connections.GlowConnection.CONNECTION_UPDATED";
	public static final String BROADCAST_ACTION_PERFORMING_SYNC = "com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_PERFORMING_SYNC";
	public static final String BROADCAST_ACTION_SYNCING = "com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_SYNCING";
	public static final String BROADCAST_ACTION_FINISHED_SYNCING = "com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_FINISHED_SYNCING";

	// Extras passed during broadcasts.
	public static final String EXTRAS_KEY_TOKEN = "com.zalralix.telephony.uc.connections.GlowConnection.EXTRAS_TOKEN";
	public static final String EXTRAS_KEY_USER_ID = "com.zalralix.telephony.uc.connections.GlowConnection.EXTRAS_USER_ID";
	public static final String EXTRAS_KEY_MSISDN = "com.zalralix.telephony.uc.connections.GlowConnection.EXTRAS_MSISDN";
	public static final String EXTRA_IS_FIRST_LOGIN_SYNC = "com.zalralix.telephony.uc.connections.GlowConnection.EXTRAS_FIRST_LOGIN_SYNC";

	/** Set to true if the connection manager wants us connected. */
	private boolean mShouldConnect;
	private Context mContext;
	/**
	 * Starts true. Once setServer passes false, credential changes stop rebuilding the server
	 * until setServer is called again with true.
	 */
	private boolean mAllowOverwrites = true;
	private String mAccessToken;
	private String mUserId;
	private String mMsisdn;

	/** Guards the glow server. */
	private final Object mLock = new Object();
	private GlowServer mGlowServer;
	private GlowConnectionHandler mGlowConnectionHandler;

	public enum GlowSyncState {
		NOT_SYNCING, SYNCING_INCREMENTAL, SYNCING_FULL
	}
	
	/**
	 * Interface to be implemented by an object that is in charge of 
	 * actually connecting and disconnecting from the network as instructed
	 * by the ConnectionManager
	 */
	public interface GlowConnectionHandler {
		/**
		 * Get the connection state.
		 * 
		 * @return The connection state.
		 */
		ConnectionState getConnectionState();
		
		/**
		 * Force Shutdown of any active connection.
		 */
		void forceCleanup();

		/**
		 * The credentials (username and access_token) have changed.  If a sync is active, it should be reset.
		 * @param server The new glow server information to use.  Null if there is no server information available.
		 * @param userId The new user id to use.
		 * @param accessToken The new access token to use.
		 */
		void onCredentialsChange(GlowServer server, String userId, String accessToken);

		void reconnect();

		void changeConnectionState(ConnectionState desiredConnectionState);

		GlowSyncState getGlowSyncState();

		int getGlowSyncStateProgress();
	}
	
	/**
	 * Registers itself for login and connect broadcasts straight away. Every one of the four
	 * actions ends in checkConnection.
	 */
	public GlowConnection(Context context) {
		super();
		mContext = context;
		
		// Initialize our broadcast Receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zalralix.telephony.uc.core.LoginManager.LOG_OUT");
		filter.addAction("com.zalralix.telephony.uc.core.LoginManager.UPDATED_CREDENTIALS");
		filter.addAction("com.zalralix.telephony.uc.connections.ConnectionManager.CONNECT");
		filter.addAction("com.zalralix.telephony.uc.connections.ConnectionManager.DISCONNECT");
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	public void setGlowConnectionHandler(GlowConnectionHandler handler) {
		mGlowConnectionHandler = handler;
	}

	/**
	 * With no handler set, this reports NOT_SYNCING, and getSyncProgress reports 0.
	 */
	public GlowSyncState getSyncState() {
		return (mGlowConnectionHandler == null) ? GlowSyncState.NOT_SYNCING : mGlowConnectionHandler.getGlowSyncState();
	}

	public int getSyncProgress() {
		return (mGlowConnectionHandler == null) ? 0 : mGlowConnectionHandler.getGlowSyncStateProgress();
	}

	public GlowServer getGlowServer() {
		return mGlowServer;
	}

	/**
	 * Set the glow server information.
	 * 
	 * @param glowServer The new glow server, or null to clear it.
	 * @param allowOverwrites Whether later credential changes may replace the server.
	 */
	public void setServer(final GlowServer glowServer, boolean allowOverwrites) {
		Log.d(LOG_TAG, "setServer to " + glowServer);
		
		synchronized(mLock) {

			mGlowServer = glowServer;
		}
		mAllowOverwrites = allowOverwrites;
		if(mGlowConnectionHandler != null) {
			mGlowConnectionHandler.onCredentialsChange(glowServer, mUserId, mAccessToken);
		}
		sendBroadcast(BROADCAST_ACTION_CONNECTION_UPDATED);
	}
	
	/**
	 * After a logout the token and user id extras are null. The msisdn extra keeps its last value
	 * because logout does not clear it.
	 */
	private void sendBroadcast(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
    	intent.putExtra(EXTRAS_KEY_TOKEN, mAccessToken);
    	intent.putExtra(EXTRAS_KEY_USER_ID, mUserId);
    	intent.putExtra(EXTRAS_KEY_MSISDN, mMsisdn);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
    /**
     * Builds a new GlowServer from the current token and user id, or clears it when either is
     * null. Does nothing at all while overwrites are disabled.
     */
    private void setServerInternal() {
    	if(!mAllowOverwrites) {
    		Log.d(LOG_TAG, "Cannot change glow server, overwrites disabled.");
    	}
    	else if(mAccessToken != null && mUserId != null) {
    		// Worked limits: up to 50 tasks run on core threads and the next 1000 wait in the
    		// queue. Only when the queue is full are threads 51 to 80 created. Past 80 running
    		// plus 1000 queued, the executor rejects the task.
    		int corePoolSize = 50;
    		int maxPoolSize = 80;
    		long keepAliveTime = 60;
    		int queueSize = 1000;

    		// Global user agent, in the form "<apiUser> Android (<sdk>)
    		// v=<build>,m=<model>,id=<userId>,b=<signature>". It is rebuilt for each new server so
    		// that it carries the current user id.
    		UCApplication.USER_AGENT = LoginManager.getInstance().getApiUser() + " Android (" + Build.VERSION.SDK_INT + ") v=" + UCApplication.VERSION_BUILD + ",m=" + Build.MODEL + ",id=" + mUserId + ",b=" + UCApplication.SIGNATURE;

    		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS, 
    				new ArrayBlockingQueue<Runnable>(queueSize));

    		//This time out is to clean up threads and is not the wait for which it shutdown when a requests does not complete.
    		threadPool.allowCoreThreadTimeOut(true);
    		GlowConfig config = new GlowConfig(
    				GlowPathUtils.baseUrl(), 
    				UCApplication.USER_AGENT, 
    				threadPool
    				);
    		// Route the glow client's logging output to our log.
    		config.setLogger(new GlowConfig.Logger() {
    			@Override
    			public void onLog(int priority, String msg, Throwable t) {
    				msg = msg + (t == null ? "" : " " + t);
    				// Priorities 0 to 3 map to debug, info, warn and error. Messages with any
    				// other priority are dropped.
    				switch(priority) {
    				case 0:
    					Log.d("JavaGlowClient", msg);
    					break;
    				case 1:
    					Log.i("JavaGlowClient", msg);
    					break;
    				case 2:
    					Log.w("JavaGlowClient", msg);
    					break;
    				case 3:
    					Log.e("JavaGlowClient", msg);
    					break;
    				}
    			}
    		});

    		//Add the session header (needed for every request).
    		NameValuePair accessTokenAsHeader = GlowPathUtils.getAccessTokenAsHeader(mAccessToken);
    		// The token is fixed into this config. New credentials therefore need a new GlowServer
    		// rather than an update to this one.
    		config.addHttpHeader(accessTokenAsHeader.getName(),accessTokenAsHeader.getValue());

    		// Create our glow headers.
    		Headers headers = new Headers();
    		GlowServer glowServer = new GlowServer(config, headers);
    		// Passes mAllowOverwrites back unchanged, so this call never alters the overwrite
    		// setting.
    		setServer(glowServer, mAllowOverwrites);
    	} 
    	else {
    		setServer(null, mAllowOverwrites);
    		Log.d(LOG_TAG, "Wiped glow server.");
    	}
    }


    /**
     * Missing credentials force DISCONNECTED, whatever the connection manager asked for.
     */
    private void checkConnection() {
		ConnectionState connectionState = mShouldConnect ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;

		// Don't try to connect without login credentials.
		if(mUserId == null || mAccessToken == null) {
			Log.d(LOG_TAG, "No login credentials.");
			connectionState = ConnectionState.DISCONNECTED;
		}
		
		achieveDesiredState(connectionState);
	}

	public void achieveDesiredState(ConnectionState desiredConnectionState) {
		// Action occurs here
		informGlowConnectionHandler(desiredConnectionState);
	}
	
	private void informGlowConnectionHandler(ConnectionState desiredConnectionState) {
		if (mGlowConnectionHandler != null) {
			mGlowConnectionHandler.changeConnectionState(desiredConnectionState);
		} else {
			Log.w(LOG_TAG, "No GlowConnectionHandler to handle requested connection change to " + desiredConnectionState);
		}
	}
	
	/**
	 * The credentials are nulled first so that setServerInternal takes its wipe branch (server set
	 * to null). Only after that is the handler cleaned up. If there were no credentials to clear,
	 * nothing is done.
	 */
	private void clearLoginCredentials() {
		// If we have actually cleared any credentials (not just because of
		// shutdown), then we need to clean up things in a particular order.
		boolean resetServer = false;
		if(mAccessToken != null || mUserId != null) {
			resetServer = true;
		}

		mAccessToken = null;
		mUserId = null;		

		if(resetServer) {
			setServerInternal();
			if(mGlowConnectionHandler != null) {
				mGlowConnectionHandler.forceCleanup();
			}		
		}
	}
	
	/**
	 * The broadcast is ignored unless all three extras are non-empty, and the current credentials
	 * are kept. The server is rebuilt only when one of the values differs, so a repeated broadcast
	 * causes no rebuild.
	 */
	private void setLoginCredentials(Intent intent) {
		final String accessToken = intent.getStringExtra("access_token");
		final String userId = intent.getStringExtra("sdk_username");
		final String msisdn = intent.getStringExtra("msisdn");

		if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(msisdn)) {
			if (!accessToken.equals(mAccessToken) || !userId.equals(mUserId) || !msisdn.equals(mMsisdn)) {
				mAccessToken = accessToken;
				mUserId = userId;
				mMsisdn = msisdn;
				setServerInternal();
			}
		}
	}
	
	private ConnectionState simplifyState(ConnectionState connectionState) {
		ConnectionState simpleState;
		switch(connectionState) {
		case CONNECTED:
		case CONNECTING:
			simpleState = ConnectionState.CONNECTED;
			break;
		case DISCONNECTED:
		case DISABLED:
		case DISCONNECTING:
			simpleState = ConnectionState.DISCONNECTED;
			break;
		default:
			Log.e(LOG_TAG, "Cannot simplify state: " + connectionState);
			simpleState = ConnectionState.DISCONNECTED;
		}
		
		return simpleState;
	}
	
	@Override
	public String getConnectionName() {
		return NAME;
	}

	@Override
	public ConnectionState getConnectionState() {
		// UNKNOWN when no handler has been set.
		return (mGlowConnectionHandler == null) ? ConnectionState.UNKNOWN : mGlowConnectionHandler.getConnectionState();
	}

	@Override
	public void forceCleanup() {
		if (mGlowConnectionHandler != null) {
			mGlowConnectionHandler.forceCleanup();
		}
	}
	
	@Override
	public void reconnect() {
		if (mGlowConnectionHandler != null) {
			 mGlowConnectionHandler.reconnect();
		}
	}
	
	/**
	 * BroadcastReceiver implementation
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Credential and flag updates happen before checkConnection, so the connection check sees
		// the values from this broadcast.
		if (intent != null) {
			
			if("com.zalralix.telephony.uc.core.LoginManager.UPDATED_CREDENTIALS".equals(intent.getAction())) {
				setLoginCredentials(intent);
			} 
			else if ("com.zalralix.telephony.uc.core.LoginManager.LOG_OUT".equals(intent.getAction())) {
				clearLoginCredentials();
			}
			else if("com.zalralix.telephony.uc.connections.ConnectionManager.CONNECT".equals(intent.getAction())) {
				mShouldConnect = true;
			} 
			else if ("com.zalralix.telephony.uc.connections.ConnectionManager.DISCONNECT".equals(intent.getAction())) {
				mShouldConnect = false;
			} 
			
			// Perform a reconnect attempt any time we receive a broadcast
			checkConnection();
		}
	}
	
	/**
	 * Equality and hash depend only on the name. Any two GlowConnection instances are therefore
	 * interchangeable as map keys.
	 */
	@Override
	public int hashCode() {
		return getConnectionName().hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof GlowConnection) {
			GlowConnection gc = (GlowConnection) o;
			return gc.getConnectionName().equals(getConnectionName());
		}
		
		return false;
	}
}
