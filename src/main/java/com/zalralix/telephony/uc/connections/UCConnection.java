package com.zalralix.telephony.uc.connections;

import com.zalralix.telephony.uc.connections.ConnectionManager.ConnectionState;

/**
 * The implementations base equals and hashCode on getConnectionName, so each name is unique among
 * keys.
 */
public interface UCConnection {

	/**
	 * Get the connection's name
	 * 
	 * May be used as a key into a map, by the ConnectionManager, to distinguish between 
	 * connections.
	 * @return Printible name for the connection
	 */
	String getConnectionName();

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

	void reconnect();

}
