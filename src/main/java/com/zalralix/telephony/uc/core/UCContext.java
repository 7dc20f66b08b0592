/*
 * Bundles the shared services (login, both message stores, UI handler, connections, Glow sender
 * and sounds) into one object that is handed to the components needing them. Every field is set
 * only in the constructor and there are no setters. UCApplication builds a single instance in
 * onCreate.
 */
package com.zalralix.telephony.uc.core;

import android.os.Handler;

import com.zalralix.telephony.uc.connections.ConnectionManager;
import com.zalralix.telephony.uc.db.GlowMessageStore;
import com.zalralix.telephony.uc.db.UCStore;
import com.zalralix.telephony.uc.glow.im.GlowMessageSender;
import com.zalralix.telephony.uc.util.SoundsManager;

public class UCContext {
    private LoginManager mLoginManager;
    private GlowMessageStore mGlowMessageStore;
    private UCStore mUcStore;
    private Handler mUiHandler;
    private ConnectionManager mConnectionManager;
    private GlowMessageSender mGlowSender;
    private SoundsManager mSoundsManager;

    /**
     * Stores each argument as given, with no null checks. The handler comes first, so the argument
     * order differs from the field order.
     */
    public UCContext(Handler handler, LoginManager loginManager, GlowMessageStore glowMessageStore, UCStore ucStore, ConnectionManager connectionManager, GlowMessageSender glowMessageSender, SoundsManager soundsManager){
        mLoginManager = loginManager;
        mGlowMessageStore = glowMessageStore;
        mUcStore = ucStore;
        mUiHandler = handler;
        mConnectionManager = connectionManager;
        mGlowSender = glowMessageSender;
        mSoundsManager = soundsManager;
    }

	public GlowMessageSender getGlowMessageSender() {
	    return mGlowSender;
    }
	
	public SoundsManager getSoundsManager(){
		return mSoundsManager;
	}

	public ConnectionManager getConnectionManager() {
	    return mConnectionManager;
    }

	public UCStore getUCStore() {
        return mUcStore;
    }

	public GlowMessageStore getGlowMessageStore() {
        return mGlowMessageStore;
    }

    public Handler getUiHandler() {
        return mUiHandler;
    }
    
	public LoginManager getLoginManager(){
		return mLoginManager;
	}
}
