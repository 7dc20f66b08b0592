package com.zalralix.telephony.uc.glow.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zalralix.telephony.uc.connections.ConnectionManager;
import com.zalralix.telephony.uc.connections.GlowConnection;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.core.UCContext;
import com.zalralix.telephony.uc.glow.im.responses.GlowResponse;
import com.zalralix.telephony.uc.glow.im.responses.IMReceiptResponse;
import com.zalralix.telephony.uc.glow.im.responses.IMResponse;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.network.HttpUploadService;
import com.zalralix.telephony.uc.ucapi.contactsv2.ContactSyncThread;
import com.dorranor.glowclient.GlowServer;
import com.dorranor.glowclient.response.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Binds you to the Glow client, manages the receipt of data from it,
 * retries connection failures etc.
 */
public class GlowMessageHandler extends BroadcastReceiver
        implements GlowReceiver.OnGlowReceiveDataListener, OnGlowConnectionListener, GlowConnection.GlowConnectionHandler
{
    /**
     * The handler relays its state to the rest of the app as local broadcasts, and it also listens
     * for its own CONNECTED and DISCONNECTED broadcasts in onReceive.
     */
    private static final String LOG_TAG = "GlowMessageHandler";
    public static final String BROADCAST_ACTION_FINISHING_AFTER_SYNC = "com.zalralix.telephony.uc.glow.im.GlowMessageHandler.ACTION_FINISHING_AFTER_SYNC";

    /** Receives data from Glow */
    private GlowReceiver mGlowReceiver;
    
    /** Current glow server */
    private GlowServer mGlowServer;

    /** The user id we are for */
    private String mUserId;
    
    /** The access token we have */
    private String mAccessToken;
    
    /** The context we run as */
    private Context mContext;
    
    /** The factory to use for producing glow objects */
    private GlowFactory mGlowFactory;
    
    /** The ucapplication bits */
    private UCContext mUCContext;

    /**
     * Internal connection state. getConnectionState reports both SYNCING and CONNECTING as
     * ConnectionManager CONNECTING.
     */
    public static enum GlowConnectionState
    {
        /** We don't know what the state is */
        UNKNOWN,
        
        /** We're truly disconnected, not trying to do anything */
        DISCONNECTED,
        
        /** Connected but currently syncing */
        SYNCING,
        
        /** Attempting connection establishment */
        CONNECTING,
        
        /** We're connected and want to be connected */
        CONNECTED
    }
    
    /** Current state of the glow connection */
    private volatile GlowConnectionState mInternalConnectionState = GlowConnectionState.DISCONNECTED;
    
    /** True if we want {@link #mGlowReceiver} to die after doing a sync */
    private boolean mReceiverMarkedForTerminationAfterSync = false;
    
    /** State set through changeConnectionState */
    private ConnectionManager.ConnectionState mConnectionState = ConnectionManager.ConnectionState.UNKNOWN;
    
    /** Determines if we should try sending pending messages on connected. */
    private boolean mSendPendingMessageOnConnection = true;

    /** Keeps track of syncing progress, reported to us by CatchupProcessor */
	private int mSyncProgressPercent = 0;
	
	/** Determines server time corrections */
	private ServerTimeSyncer mServerTimeSyncer;
	
	/**
	 * Non-null while a resend is running, so at most one PendingMessageSender exists at a time.
	 * The sender's onFinished callback clears it.
	 */
	private PendingMessageSender mPendingMessageSender;
	
	/**
	 * Registers two local receivers: sync progress from CatchupProcessor, and the
	 * GLOW_IM_CONNECTED and GLOW_IM_DISCONNECTED actions that changeInternalState itself sends.
	 */
	public GlowMessageHandler(Context context, UCContext ucContext, GlowFactory glowFactory)
	{
		mContext = context;
		mUCContext = ucContext;
		mGlowFactory = glowFactory;
		mServerTimeSyncer = glowFactory.newServerTimeSyncer(context);
		
		// Keep track of sync progress
		LocalBroadcastManager.getInstance(context).registerReceiver(mProgressReceiver, new IntentFilter("com.zalralix.telephony.uc.glow.im.CatchupProcessor.BROADCAST_ACTION_SYNC_PROGRESS"));

		// Start listening for glow events
		IntentFilter intentFilter = new IntentFilter("com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_CONNECTED"); 
		intentFilter.addAction("com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_DISCONNECTED");
		LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
	}

	/**
	 * When false, both sendPendingMessages overloads return without starting a sender.
	 */
	public void setSendPendingMessagesOnConnected(boolean send)
	{
		mSendPendingMessageOnConnection = send;
	}
	
    @Override
    public void onReceiveFullMessages(String userId, Collection<Message> data)
    {    
    	// userId must be non-null. Batches for any user other than the current one are dropped
    	// unstored, including every batch while mUserId is null.
    	if (!userId.equals(mUserId)) 
    	{
    		Log.e(LOG_TAG, "onReceiveFullMessages but mismatched ucids. Current:" + mUserId + " Given:" + userId);
    		return;
    	}
    		
    	String roomId = null;
    	boolean allMessagesInOneroom = false;

        
    	// Walk the messages in reverse order
        ArrayList<Message> dataOrdered = new ArrayList<Message>(data);
        // The walk runs from the last element of data to the first. Only the first message visited
        // decides whether the batch counts as one non-SMS one-to-one room. Once that is true,
        // later rooms are not rechecked.
        Collections.reverse(dataOrdered);
        
        for (Message msg : dataOrdered)
        {
		    // roomId follows each visited message, so after the loop it holds the room of the last
		    // message the walk reached.
		    roomId = msg.getRoomId();
        	if (!allMessagesInOneroom)
        	{
		
			    if (GlowPathUtils.isOneToOneRoom(roomId) &&
				    !GlowPathUtils.isSmsRoom(roomId, userId))
			    {
				    allMessagesInOneroom = true;
			    }
			    else
			    {
				    allMessagesInOneroom = false;
			    }
        	}
        	
        	if (allMessagesInOneroom)
        	{
        		// The user's own messages are skipped. The first foreign sender with a UC_MSISDN
        		// address has its decoded MSISDN stored against the room, and the walk stops
        		// there.
        		if (userId.equals(msg.getSenderId()))
        			continue;
        		
        		String senderAddress = msg.getSenderAddress();
        		
        		GlowPathUtils.SenderAddress senderAddressType = GlowPathUtils.getSenderAddressType(senderAddress);
        		
        		if (senderAddressType == GlowPathUtils.SenderAddress.UC_MSISDN)
        		{
        			String msisdn = GlowPathUtils.decodeSenderAddress(senderAddress);
        			mUCContext.getGlowMessageStore().storeMsisdnId(roomId, msisdn);
        			break;
        		}
        	}
        	else
        	{
        		break;
        	}
        }
	                
        // Runs whatever the walk found, and inserts data in its original order, not the reversed
        // copy.
        mUCContext.getGlowMessageStore().bulkInsert(data, mUserId, mUCContext);

        // roomId stays null for an empty batch, so no resend starts.
        if (roomId != null)
        {
            sendPendingMessages(roomId);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceiveData(String userId, GlowResponse getResponse)
    {
        // Paths are matched as plain strings, for example "/uc/users/<id>/contactsTimestamp".
        Response response = getResponse.getResponse(); 
        
        // Special message to remind us of new data
        if (response.getPath().startsWith("/uc/users/") && response.getPath().endsWith("/contactsTimestamp"))
        {
            Log.i(LOG_TAG, "Prodding contact sync thread at the request of " + response.getPath());
            UCApplication.getContactSyncThread().notifyFor(ContactSyncThread.InterruptedReason.SYNC);
            // This advances the stream version even for historical responses and skips IMResponse
            // processing.
            mGlowReceiver.setVersion(response.getVersion());
            return;
        }
        
        // Update the UC content size limits based on config changes
        if (response.getPath().startsWith("/uc/config/content/limits/"))
        {
            // The value is parsed before the path is checked. For example,
            // "/uc/config/content/limits/hard" with data "1048576" stores 1048576 under
            // uc_config_content_limit_hard. A recognised path returns without advancing the stream
            // version.
            try
            {
                long contentLimit = Long.parseLong(response.getData());
                if (response.getPath().equals("/uc/config/content/limits/hard"))
                {
                    Log.i(LOG_TAG, "Got new UC content hard limit: " + response.getData());
                    SharedPreferences.Editor editor = mContext.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE).edit();
                    editor.putLong("uc_config_content_limit_hard", contentLimit);
                    editor.commit();
                    return;
                }
                if (response.getPath().equals("/uc/config/content/limits/soft"))
                {
                    Log.i(LOG_TAG, "Got new UC content soft limit: " + response.getData());
                    SharedPreferences.Editor editor = mContext.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE).edit();
                    editor.putLong("uc_config_content_limit_soft", contentLimit);
                    editor.commit();
                    return;
                }
                Log.w(LOG_TAG, "Unrecognised UC config path: " + response.getPath());
                return;
            }
            catch (NumberFormatException e)
            {
                // No return here, so a limits response whose data is not a number falls through to
                // normal processing below.
                Log.w(LOG_TAG, "Couldn't parse new conftent limit: " + response.getData());
            }
        }
        
        // Attempt to get timestamp to do a sync
        checkSyncServerTime(response);
        
        // Some other kind of data
        try
        {
            // Determine what kind of response it is
            GlowPathUtils.GlowPath path = GlowPathUtils.analyseGlowPath(getResponse.getResponse().getPath());
            
            // Create it
            IMResponse r = IMResponse.createResponse(path, getResponse, userId, LoginManager.getInstance().getMsisdn(mContext));
            
            // Process it
            if (r != null)
            {
                // The version advances only on successful processing of a live (non-historical)
                // response. A failure leaves it where it was.
                if (r.process(UCApplication.getUCContext(), mContext))
                {
                    if (!getResponse.isHistorical())
                    {
                        mGlowReceiver.setVersion(response.getVersion());
                    }
                }
                else if (getResponse.getRequest() != null)
                {
                    // Failures are logged only for responses tied to a request.
                    Log.w(LOG_TAG, "Failed to process " + getResponse.getResponse().getPath());
                }
            }
            else
            {
                // Ignore and proceed to next
                if (!getResponse.isHistorical())
                {
                    mGlowReceiver.setVersion(response.getVersion());
                }
            }
        }
        catch (IllegalArgumentException ex)
        {
            Log.e(LOG_TAG, "Cannot process received data. Dropping it. " + ex);
        }
        catch (SQLiteException ex)
        {
            Log.e(LOG_TAG, "Cannot insert message into the database. " + ex);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Problem parsing received data: " + e);
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceiveIMResponse(String userId, IMResponse response)
    {
        // Any failure is logged and not rethrown, so one bad response does not stop the caller.
        try
        {
			response.process(mUCContext, mContext);
		}
        catch (Exception e)
        {
			// Badly formed data
			Log.e(LOG_TAG, "Cannot process response: " + e);
		}
    }
    
    /**
     * Gets the glow stream
     * @return known stream
     */
    public GlowStream getIncomingGlowStream()
    {
        // Null before connect() and after a disconnect that drops the receiver.
        return mGlowReceiver;
    }

    public boolean isPendingSenderRunning()
    {
    	return mPendingMessageSender != null;
    }
    
    /**
     * Sends any pending messages
     */
    public void sendPendingMessages()
    {
    	// A call made while a sender is already running is dropped, not queued.
    	if (mPendingMessageSender != null || !mSendPendingMessageOnConnection)
    		return;
    	
		mPendingMessageSender = new PendingMessageSender(mContext,
														 mGlowServer,
														 mGlowReceiver,
														 GlowMessageSender.getInstance(),
														mUCContext.getGlowMessageStore(),
														mUCContext.getUCStore(),
														mUserId);
		
		mPendingMessageSender.resendAll(new PendingMessageSender.OnPendingMessageSenderListener()
		{
			@Override
			public void onFinished()
			{
				Log.i(LOG_TAG, "Pending message sender finished.");
				mPendingMessageSender = null;
			}
		});
    }

    /**
     * Sends any pending messages to the specified room
     */
    public void sendPendingMessages(final String roomId)
    {
    	// As with the overload above, this request for roomId is dropped if any sender is busy,
    	// even one working on another room.
    	if (mPendingMessageSender != null || !mSendPendingMessageOnConnection)
    		return;
    	
		mPendingMessageSender = new PendingMessageSender(mContext,
														 mGlowServer,
														 mGlowReceiver,
														 GlowMessageSender.getInstance(),
														mUCContext.getGlowMessageStore(),
														mUCContext.getUCStore(),
														mUserId);
		
		mPendingMessageSender.resendMessages(roomId, new PendingMessageSender.OnPendingMessageSenderListener()
		{
			@Override
			public void onFinished()
			{
				Log.i(LOG_TAG, "Pending message sender for " + roomId + " finished.");
				mPendingMessageSender = null;
			}
		});
    }

    /**
	 * Checks to see if we need to sync time and performs the sync
	 * @param getResponse - the get getResponse to extract information from to calculate server time
	 */
	private void checkSyncServerTime(Response getResponse)
	{
		// Time is synced from the first response that arrives after each new syncer is created,
		// and not again until disconnect replaces it.
		if (!mServerTimeSyncer.isSynced() && getResponse != null)
		{
			mServerTimeSyncer.sync(getResponse);
		}
	}

	/**
     * Attemps to connect to glow
     */
    private void connect()
    {
        Log.d(LOG_TAG, "connect()");
        // Idempotent while a receiver exists. It also returns silently until server, user id and
        // token are all set. It never changes mInternalConnectionState; that comes from the
        // receiver's connection callbacks.
        if (mGlowReceiver != null)
        {
            Log.d(LOG_TAG, "Receiver already inited.");
            return;
        }
        
        GlowServer server = mGlowServer;
        String uc = mUserId;
        String token = mAccessToken;
        if (server == null || uc == null || token == null)
            return;

        // Create the glow receiver
        mGlowReceiver = mGlowFactory.newGlowReceiver(server, mContext, uc, token, mUCContext.getLoginManager().getMsisdn(mContext));
        mGlowReceiver.addMessageListener(GlowMessageHandler.this);
        mGlowReceiver.addConnectionListener(GlowMessageHandler.this);
        
        // Start the sync thread
        mGlowReceiver.start();
        
        // Allow it to initialise its looper and send it some sync data
        mGlowReceiver.waitForHandler();
        mGlowReceiver.setEnabled(true);
        mGlowReceiver.connect();
        
        Log.d(LOG_TAG, "Receiver inited.");
    }
    
    /**
     * Forcibly disconnect from glow
     * @param force - true if we want to totally abandon other parts of this app, this should only be true if we are cleaning up
     */
    private void disconnect(boolean force)
    {
        Log.d(LOG_TAG, "disconnect(interruptLoginSync=" + force + ")");
        
        // Re-do timestamp sync stuff
        mServerTimeSyncer = mGlowFactory.newServerTimeSyncer(mContext);
        
        if (mGlowReceiver != null)
        {
	        // A forced stop detaches the listeners, so the old receiver can no longer call back
	        // into this handler.
	        if (force)
	        {
	        	// Stop everything
	        	mGlowReceiver.setEnabled(false);
	        	mGlowReceiver.interrupt();
	        		        
	        	// Stop sync
	        	mGlowReceiver.stopLoginSync();
	        	
	        	// Remove observer
                mGlowReceiver.removeMessageListener(GlowMessageHandler.this);
                mGlowReceiver.removeConnectionListener(GlowMessageHandler.this);

                // Destroy it
	        	mGlowReceiver = null;

	        	Log.d(LOG_TAG, "Receiver force stopped.");
	        }
	        else
	        {
	        	// If we're doing a sync, let the receiver itself decide to terminate when it's done
	        	if (mGlowReceiver.isDoingSync())
	        	{
	        		Log.d(LOG_TAG, "Marking receiver for termination, it is doing a sync.");
	        		// The receiver and its listeners stay in place. onSyncing(false) later decides
	        		// whether to disconnect again.
	        		mReceiverMarkedForTerminationAfterSync = true;
	        		sendBroadcast(BROADCAST_ACTION_FINISHING_AFTER_SYNC);
	        	}
	        	else
	        	{
	        		Log.d(LOG_TAG, "Terminating receiver, it isn't doing a sync.");
		        	// Unlike the forced path, the listeners are left attached here.
		        	mGlowReceiver.setEnabled(false);
		        	mGlowReceiver.interrupt();
		        	mGlowReceiver = null;
	        	}
	        }
	        // Reported as DISCONNECTED even when the receiver is kept alive to finish its sync.
	        // Nothing is reported when there was no receiver.
	        changeInternalState(GlowConnectionState.DISCONNECTED);

        }
        
        // Don't do any retries
        PresenceSubscriptionEditor.setAllowRetries(false);
    }
    
    /**
     * Sends a state broadcast
     * @param action - determines which event to notify of at this stage
     */
    private void sendBroadcast(String action)
    {
        Log.i(LOG_TAG, "sendBroadcast " + action);
    	Intent intent = new Intent();
    	intent.setAction(action);
    	// Only these two actions carry the first-login flag. It is true when the receiver is doing
    	// its first login sync.
    	if ("com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_SYNCING".equals(action) ||
    	    "com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_PERFORMING_SYNC".equals(action))
    	{
    		GlowConnection.GlowSyncState syncState = getGlowSyncState();
    		intent.putExtra("com.zalralix.telephony.uc.connections.GlowConnection.EXTRAS_FIRST_LOGIN_SYNC", syncState == GlowConnection.GlowSyncState.SYNCING_FULL);
    	}
    	LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
    
    /**
     * Checks to see if we are wanted to register for data
     */
    private void recheckConnectionState()
    {
        Log.d(LOG_TAG, "recheckConnectionState: " + mConnectionState + " Current:" + mInternalConnectionState);
        // Reconciles the wanted state (mConnectionState) with the actual one. It connects only
        // from DISCONNECTED or UNKNOWN, and disconnects without force only from CONNECTED,
        // CONNECTING or SYNCING.
        switch(mConnectionState)
        {
            case CONNECTED:
            case CONNECTING:
                if (mInternalConnectionState == GlowConnectionState.DISCONNECTED || mInternalConnectionState == GlowConnectionState.UNKNOWN)
                    connect();
                break;
                
            case DISABLED:
            case DISCONNECTING:
            case DISCONNECTED:
                if (mInternalConnectionState == GlowConnectionState.CONNECTED
                        || mInternalConnectionState == GlowConnectionState.CONNECTING
                        || mInternalConnectionState == GlowConnectionState.SYNCING)
                    disconnect(false);
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Changes the state of our connection
     * @param status - the new status it should take
     */
    private void changeInternalState(GlowConnectionState status)
    {
        // A broadcast goes out only on a real change. CONNECTING and UNKNOWN send none.
        if (status != mInternalConnectionState)
        {
            Log.d(LOG_TAG, "Internal state changed to " + status);
            mInternalConnectionState = status;
            
            switch(mInternalConnectionState)
            {
                case CONNECTED:
                    // This reaches this handler's own onReceive, which then starts pending sends
                    // and rechecks state.
                    sendBroadcast("com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_CONNECTED");
                    break;
                    
                case DISCONNECTED:
                    sendBroadcast("com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_DISCONNECTED");
                    break;
                    
                case SYNCING:
                	sendBroadcast("com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_SYNCING");
                    break;
                    
                default:
                    // Ignore
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GlowConnection.GlowSyncState getGlowSyncState()
    {
    	// The field is read once into a local, so the null check and both queries use the same
    	// receiver even if disconnect clears the field meanwhile. A full sync takes precedence
    	// over an incremental one.
    	final GlowReceiver gr = mGlowReceiver;
    	final boolean first = gr == null ? false : gr.isDoingFirstLoginSync();
    	final boolean syncing = gr == null ? false : gr.isDoingSync();
        Log.d(LOG_TAG, "getGlowSyncState() first:" + first + " syncing:" + syncing + " null:" + (gr == null));
    	if (first)
    		return GlowConnection.GlowSyncState.SYNCING_FULL;
    	else if (syncing)
    		return GlowConnection.GlowSyncState.SYNCING_INCREMENTAL;
    	else
    		return GlowConnection.GlowSyncState.NOT_SYNCING;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getGlowSyncStateProgress()
    {
    	return mSyncProgressPercent;
    }
    
    @Override
    public void onGlowConnected()
    {
        changeInternalState(GlowConnectionState.CONNECTED);
    }

    @Override
    public void onGlowDisconnected()
    {
        changeInternalState(GlowConnectionState.DISCONNECTED);
    }
    
    /**
     * Notifies all registered listeners of a change in the sync state
     * @param isSyncing - true if we are doing a sync at this moment in time
     * @param isAfterLogin - any first sync after login or not
     */
    @Override
    public void onSyncing(boolean isSyncing, boolean isAfterLogin)
    {
        if (isSyncing)
        {
            changeInternalState(GlowConnectionState.SYNCING);
        }
        else
        {
        	// Sync finished
        	Intent intent = new Intent("com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_FINISHED_SYNCING");
        	intent.putExtra("com.zalralix.telephony.uc.connections.GlowConnection.EXTRAS_FIRST_LOGIN_SYNC", isAfterLogin);
        	LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
        
        // If finished sync and marked for termination, terminate
        if (!isSyncing)
        {
	        // Posted to the UI handler, so the flag and the wanted state are read there and not on
	        // the receiver's thread. With UNKNOWN as the wanted state, nothing happens.
	        mUCContext.getUiHandler().post(new Runnable() { @Override public void run() {
	            if (mReceiverMarkedForTerminationAfterSync)
	            {
	            	// Determine if we need to stay connected or not
	            	switch(mConnectionState)
	            	{
	            		// Stay alive
	            		case CONNECTED:
	            		case CONNECTING:
	            			Log.d(LOG_TAG, "Finished sync, not terminating receiver as we want to be connected.");
	            			break;
	
	            		// Terminate
	            		case DISABLED:
	            		case DISCONNECTED:
	            		case DISCONNECTING:
	            			Log.d(LOG_TAG, "Finished sync, terminating receiver as we do not want to be connected.");
	            			disconnect(false);
	            			break;
	            	}
	            }
	        }});
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void changeConnectionState(ConnectionManager.ConnectionState state)
    {
        // Records the wanted state, then acts on it immediately.
        mConnectionState = state;
        recheckConnectionState();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectionManager.ConnectionState getConnectionState()
    {
        switch(mInternalConnectionState)
        {
            case CONNECTED:
                return ConnectionManager.ConnectionState.CONNECTED;
                
            case DISCONNECTED:
                return ConnectionManager.ConnectionState.DISCONNECTED;
                
            case SYNCING:
            case CONNECTING:
                return ConnectionManager.ConnectionState.CONNECTING;
                
            case UNKNOWN:
                return ConnectionManager.ConnectionState.UNKNOWN;
        }
        // Required by the compiler. Every current enum value returns inside the switch.
        return ConnectionManager.ConnectionState.UNKNOWN;
    }

    @Override
    public void forceCleanup()
    {
        disconnect(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reconnect()
    {
        // A running sync is never interrupted. The request is ignored, and the ongoing sync is
        // re-announced 1000 ms later on the main looper.
        boolean syncing = mGlowReceiver != null ? mGlowReceiver.isDoingSync() : false;
        if (syncing)
        {
        	Log.d(LOG_TAG, "Ignoring reconnect request, we're doing a login sync here..");
        	
        	// Report the ongoing sync after a short delay
        	Handler handler = new Handler(Looper.getMainLooper());
        	handler.postDelayed(new Runnable()
        	{
				@Override
				public void run()
				{
					sendBroadcast("com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_PERFORMING_SYNC");
				}
        	}, 1000);
        }
        else
        {
	        // With no sync running, disconnect(false) always drops the receiver, so connect()
	        // builds a fresh one.
	        Log.d(LOG_TAG, "reconnect()");
	        
	        // Disconnect
	        disconnect(false);
	        
	        // Now connect
	        connect();
        }
    }

    /**
     * Changes the server used for glow.
     * @param newServer - new server
     * @param uc - user id
     * @param token - access token to use
     */
    @Override
    public void onCredentialsChange(GlowServer newServer, String uc, String token)
    {
        // If we've been logged out or changed UC, forget it all right now
        if ((mUserId != null && !mUserId.equals(uc)) || (mAccessToken != null && !mAccessToken.equals(token)))
        {
            // A forced disconnect happens only when a previous non-null user or token changes, so
            // the first login does not tear anything down.
            Log.i(LOG_TAG, "Credentials have changed to " + uc);
            disconnect(true);
        }
        
        // Set new server
        mGlowServer = newServer;
        
        // Set new account
        mUserId = uc;
        mAccessToken = token;
        
        // Decide to support this account or not
        if ((uc != null) && (token != null) && (newServer != null))
        {
            // A changed server with unchanged credentials does not replace an existing receiver,
            // because connect() returns early while one exists.
            connect();
        }
        else
        {
            disconnect(true);
        }
    }

    /**
     * Handles bulk responses, these are usually if we're syncing and do not want to receive things at a slow pace
     * @param userId - ucid of the user
     * @param responses - the actual data
     */
    @Override
    public void onReceiveBulkIMResponses(String userId, Collection<IMResponse> responses)
    {
        // The batch type is taken from the first element only. The cast below assumes every
        // element shares that type.
        if (responses == null || responses.size() == 0)
            return;
        
        Iterator<IMResponse> imIterator = responses.iterator();
        IMResponse obj = imIterator.next();
        if (obj instanceof IMReceiptResponse)
        {
            @SuppressWarnings("unchecked") // Only the first element has been checked
            Collection<IMReceiptResponse> castedCollection = (Collection<IMReceiptResponse>) (Collection<?>) responses;  
            IMReceiptResponse.bulkProcess(mUCContext, castedCollection, mUserId);
        }
        else
        {
            // Bulks of any other type are logged and dropped.
            Log.w(LOG_TAG, "Got bulk (" + responses.size() + ") of responses, but no idea how to respond to this.. " + obj.getResponse().getResponse().getResponseStr());
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
	    if ("com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_CONNECTED".equals(intent.getAction()))
	    {
		    // Glow connected, check to see if there are any UC file upload requests to do
		    HttpUploadService.checkForRequests(mContext);
		    // Pending sends start before the wanted state is reconciled.
		    sendPendingMessages();
		    recheckConnectionState();
	    }
	    else if ("com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_DISCONNECTED".equals(intent.getAction()))
	    {
	        recheckConnectionState();
	    }
    }
    
    private BroadcastReceiver mProgressReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.zalralix.telephony.uc.glow.im.CatchupProcessor.BROADCAST_ACTION_SYNC_PROGRESS".equals(action))
			{
				// Defaults to 0 when the extra is missing.
				mSyncProgressPercent = intent.getIntExtra("com.zalralix.telephony.uc.glow.im.CatchupProcessor.EXTRA_PROGRESS", 0);
			}
		}
    };
}
