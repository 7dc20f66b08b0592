/*
 * Decides whether the app should be connected, based on two flags: whether the app is in the
 * foreground and whether credentials are held. These flags are set by local broadcasts from the
 * application and login managers. Each received broadcast updates the matching flag and then
 * re-broadcasts CONNECT when both flags are true, or DISCONNECT otherwise, even when nothing
 * changed. setContext must be called before any broadcast is sent or received, because both use
 * the stored context. The class also keeps a registry of connections keyed by name.
 */
package com.zalralix.telephony.uc.connections;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zalralix.telephony.uc.logging.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ConnectionManager extends BroadcastReceiver {
	private static final String LOG_TAG = "ConnectionManager";

    // Connection states.
	public static enum ConnectionState {
		DISCONNECTED,
		CONNECTED,
		CONNECTING,
		DISCONNECTING,
		DISABLED,
		UNKNOWN,
	};

    /**
     * Both flags start false, so DISCONNECT is what gets sent until both IN_APP and
     * UPDATED_CREDENTIALS have been received.
     */
    private boolean mInApp = false;
    private boolean mHasCredentials = false;
	
	// Singleton management.
	private static ConnectionManager instance = null;	
	public synchronized static ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}
	protected ConnectionManager() {
		// Connections are added through registerConnection.
		mConnections = new HashMap<String,UCConnection>();
	}

	// Context - Will be set by the client... this is used
	// for registering receivers and sending broadcasts.
	private Context mContext;
	
	private Map<String,UCConnection> mConnections;

    private ConnectionState mDesiredConnectionState;

    /**
     * Listens for four actions, and all of them arrive at onReceive on this single instance.
     */
    private void registerReceiver() {
    	IntentFilter iFilter = new IntentFilter();
    	iFilter.addAction("com.zalralix.telephony.tools.managers.application.ApplicationManager.IN_APP");
    	iFilter.addAction("com.zalralix.telephony.tools.managers.application.ApplicationManager.NOT_IN_APP");		
    	iFilter.addAction("com.zalralix.telephony.uc.core.LoginManager.LOG_OUT");		
    	iFilter.addAction("com.zalralix.telephony.uc.core.LoginManager.UPDATED_CREDENTIALS");		
    	LocalBroadcastManager.getInstance(mContext).registerReceiver(this, iFilter);
    }
    // Registers a context and begins listening to events.
    public void setContext(Context c) {
    	mContext = c;
    	// This receiver is registered again with the new context on every call.
    	registerReceiver();
    }
    
    public void registerConnection(UCConnection connection) {
    	// Connections are keyed by name, so registering a second connection with the same name
    	// replaces the first one.
    	mConnections.put(connection.getConnectionName(), connection);
    }
    public UCConnection getConnection(String connectionName) {
    	return mConnections.get(connectionName);
    }
    
    public Collection<UCConnection> getConnections() {
    	// Returns the map's live values view, not a copy.
    	return mConnections.values();
    }
    
	public ConnectionState getDesiredConnectionState() {
		return mDesiredConnectionState;
	}
    
    //************************************************************************************************************************
    // Broadcast Actions
    
	public static final String BROADCAST_CONNECT = "com.zalralix.telephony.uc.connections.ConnectionManager.CONNECT";
	public static final String BROADCAST_DISCONNECT = "com.zalralix.telephony.uc.connections.ConnectionManager.DISCONNECT";
	
    //************************************************************************************************************************
    // External Events
    
	// OnReceive is where we handle external requests.
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			
			if ("com.zalralix.telephony.tools.managers.application.ApplicationManager.IN_APP".equals(intent.getAction())) {
	            // We're now in app...
	            mInApp = true;
			}
			else if ("com.zalralix.telephony.tools.managers.application.ApplicationManager.NOT_IN_APP".equals(intent.getAction())) {
				mInApp = false;
			}
            else if ("com.zalralix.telephony.uc.core.LoginManager.LOG_OUT".equals(intent.getAction())) {
                mHasCredentials = false;
            }
            else if ("com.zalralix.telephony.uc.core.LoginManager.UPDATED_CREDENTIALS".equals(intent.getAction())) {
                mHasCredentials = true;
            }
			
            // Runs for any non-null intent, including actions that matched none of the branches
            // above.
            recheckConnectionState();
		}

	}
	
	// Sends a local broadcast with the given action.
	private void sendBroadcast(String action) {
		Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	    
	private void recheckConnectionState() {
        Log.d(LOG_TAG, "Connection state: "+"InApp:"+mInApp+" "+"HasCreds:"+mHasCredentials);
        // Example: after IN_APP and then UPDATED_CREDENTIALS, CONNECT is sent; a LOG_OUT that
        // follows sends DISCONNECT.
        if (mInApp && mHasCredentials) {
            // Send CONNECT event
            sendBroadcast(BROADCAST_CONNECT);
        }
        else {
            // Send DISCONNECT event
            sendBroadcast(BROADCAST_DISCONNECT);
        }
	}
}
