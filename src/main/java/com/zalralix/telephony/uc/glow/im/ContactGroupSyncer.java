/*
 * Brings one contact group into line with its server copy according to the group's sync state. A
 * synced group is reported at once, a delete request sends a DELETE, and a group needing sync
 * starts with a HEAD request. If the HEAD's ETag matches the local version or there is no server
 * copy, the local group is PUT. A mismatch fetches the server copy with GET and reports a
 * conflict, which the caller settles through onResolveConflict by PUTting the chosen copy.
 * syncGroup must run first, because it stores the listener that every later callback uses.
 */
package com.zalralix.telephony.uc.glow.im;

import com.zalralix.telephony.uc.connections.GlowConnection;
import com.zalralix.telephony.uc.contacts.ContactGroup;
import com.zalralix.telephony.uc.logging.Log;
import com.dorranor.glowclient.GlowServer;
import com.dorranor.glowclient.request.Request;
import com.dorranor.glowclient.response.Response;

import java.util.List;

import org.json.JSONObject;

/**
 * Syncs a contact group with the server.
 * 
 * (1.) HEAD ->
 * (2.) If there is no server copy or the versions match: PUT, Else GET.
 * (3.) GET -> Server content
 * (4.) Call listener when done or conflict.
 */
public class ContactGroupSyncer
{
	public static final String LOG_TAG = "ContactGroupSyncer";

	public interface OnGroupSyncedListener
	{

		void onConflict(ContactGroupSyncer contactGroupSyncer,
				ContactGroup contactGroup, ContactGroup server);

		void onGroupSynced(ContactGroup group);
		void onDeleted(ContactGroup group, boolean success);
		void onFailedSync(ContactGroup group);
	}
	
	private GlowConnection mGlowConnection;
	private ContactGroup mGroup;
	private ContactGroup mServerGroup; // From GET
	private OnGroupSyncedListener mListener;
	private boolean mInConflict = false;
	private String mUserId;

	public ContactGroupSyncer(String userId, ContactGroup groupToSync, GlowConnection conn)
	{
		mGroup = groupToSync;
		mGlowConnection = conn;
		mUserId = userId;
	}

	
	/**
	 * Any sync state other than these three does nothing, and the listener is not called.
	 */
	public void syncGroup(OnGroupSyncedListener listener)
	{
		mListener = listener;
		switch(mGroup.getSyncState())
		{
		case SYNCED:
			Log.d(LOG_TAG, "Group is already synced. " + mGroup);
			listener.onGroupSynced(mGroup);
			break;
		case NEEDS_SYNC:
			getHead();
			break;
		case REQUEST_DELETE:
			delete();
			break;
		}
	}

	
	/**
	 * Meant to follow onConflict: passing false PUTs mServerGroup, which stays null until
	 * getContent has parsed a server copy. A successful PUT then reaches onGroupSynced with the
	 * copy that was sent.
	 */
	public void onResolveConflict(boolean keepClient)
	{
		Log.d(LOG_TAG, "onResolveConflict keepClient="+keepClient);
		// PUT the chosen copy.
		if(keepClient)
		{
			putContent(mGroup);
		}
		else
		{
			putContent(mServerGroup);
		}
	}

	/**
	 * Reports the local group as failed through the stored listener, so syncGroup must have set
	 * that listener first.
	 */
	public void failSync()
	{
		Log.d(LOG_TAG, "failSync()");
		mListener.onFailedSync(mGroup);
	}

	/**
	 * The listener hears onDeleted with false when there is no server or the request fails, and
	 * with true when it finishes; onComplete adds nothing.
	 */
	private void delete()
	{
		Log.d(LOG_TAG, "delete()");
		
		
		final GlowRequest request = GlowPathUtils.createRequestForContactGroup(mUserId, mGroup.getGroupId(), GlowRequest.RequestType.DELETE);
		GlowServer server = mGlowConnection.getGlowServer();
		if(server == null)
		{
			Log.e(LOG_TAG, "No active glow server.");
			mListener.onDeleted(mGroup, false);
		}
		else
		{
			RetryingGlowListener req = new RetryingGlowListener(server, request);
			req.addAllowedDataErrorResponseCode(404);
			req.send(new RetryingGlowListener.OnGlowRequestFinishListener()
			{
				
				@Override
				public void onFinish(GlowRequest glowRequest, Request request)
				{
					
					Log.d(LOG_TAG, "onFinish "+request);

					mListener.onDeleted(mGroup, true);
				}
				
				@Override
				public void onFailed(GlowRequest request,
						Request response)
				{
					mListener.onDeleted(mGroup, false);
				}

				@Override
				public void onComplete(GlowRequest glowRequest,
						Request request,
						Response result)
				{
					
				}
			});
		}
	}
	
	private void getHead()
	{
		Log.d(LOG_TAG, "getHead");
		
		
		final GlowRequest request = GlowPathUtils.createRequestForContactGroup(mUserId, mGroup.getGroupId(), GlowRequest.RequestType.HEAD);
		GlowServer server = mGlowConnection.getGlowServer();

		if(server == null)
		{
			Log.e(LOG_TAG, "No active glow server.");
			mListener.onFailedSync(mGroup);
			
		}
		else
		{			
			RetryingGlowListener req = new RetryingGlowListener(server, request);
			req.addAllowedDataErrorResponseCode(404);
			req.send(new RetryingGlowListener.OnGlowRequestFinishListener()
			{

				// Set by onComplete, which has already started a PUT or GET, so onFinish PUTs only
				// when no response arrived, and a PUT is never started twice.
				private boolean mHasData = false;

				@Override
				public void onFinish(GlowRequest glowRequest, Request request)
				{
					Log.d(LOG_TAG, "onFinish "+request);
					
					// No HEAD response was received, so PUT the client copy.
					if(!mHasData)
					{
						putContent(mGroup);
					}
				}
				
				@Override
				public void onFailed(GlowRequest request,
						Request response)
				{
					mListener.onFailedSync(mGroup);
				}

				@Override
				public void onComplete(GlowRequest glowRequest,
						Request request,
						Response result)
				{
					mHasData=true;
					if(result == null)
					{
						// HEAD req returns no data so you have to PUT
						putContent(mGroup);
						
					}
					else
					{
						String clientVer = mGroup.getVersion();
						String serverVer = null;
						List<String> vals = result.getResponseProperty("ETag");
						// Only the first ETag value is used; with none, serverVer stays null and
						// the local copy is PUT.
						if(vals.size() > 0)
						{
							serverVer = vals.get(0);
						}

						// Strip the quotes around the ETag
						if(serverVer != null && serverVer.length() > 2)
						{
							// Example: a header value of "\"v12\"" becomes v12 before the
							// comparison; values of two characters or fewer are compared
							// unchanged.
							if(serverVer.startsWith("\""))
							{
								serverVer = serverVer.substring(1);
							}
							if(serverVer.endsWith("\""))
							{
								serverVer = serverVer.substring(0, serverVer.length()-1);
							}
						}
						
						boolean shouldPut = false;
						
						Log.d(LOG_TAG, "CMP Server:"+serverVer + " client:"+ clientVer);
						
						if(serverVer == null || serverVer.equals(clientVer))
						{
							// Either there is no server copy or your copy is the latest one
							
							// send your copy
							shouldPut = true;
						}
						else
						{
							// In conflict then need to do a GET case
							mInConflict = true;
						}

						if(shouldPut)
						{
							putContent(mGroup);

						}
						else
						{
							getContent();
						}
					}
				}
			});
		}
	}
	
	
	
	private void getContent()
	{
		Log.d(LOG_TAG, "getContent");
		
		// Reached only from getHead, after mInConflict has been set.
		final GlowRequest request = GlowPathUtils.createRequestForContactGroup(mUserId, mGroup.getGroupId(), GlowRequest.RequestType.GET);
		GlowServer server = mGlowConnection.getGlowServer();
		if(server == null)
		{
			Log.e(LOG_TAG, "No active glow server.");
			mListener.onFailedSync(mGroup);
		}
		else
		{
			RetryingGlowListener req = new RetryingGlowListener(server, request);
			req.send(new RetryingGlowListener.OnGlowRequestFinishListener()
			{
				
				@Override
				public void onFinish(GlowRequest glowRequest, Request request)
				{
					
				}

				@Override
				public void onComplete(GlowRequest glowRequest,
						Request request,
						Response result)
				{
					String content = null;
					
					if(result!= null) content = result.getData();
					
					if(content == null)
					{
						Log.e(LOG_TAG, "No data in GET for group content: "+mGroup);
						mListener.onFailedSync(mGroup);
					}
					else
					{
						try
						{
							// The second path field is passed with the JSON body to
							// ContactGroup.fromJson. Any error, including a path with too few
							// fields or bad JSON, ends in onFailedSync.
							GlowPathUtils.GlowPath path = GlowPathUtils.analyseGlowPath(result.getPath());

							if(path.mType == GlowPathUtils.GlowPath.GlowPathType.CONTACT_GROUP)
							{
								String contactGroupHash = path.mFields.get(1);
								
								JSONObject json = new JSONObject(content);
								
								mServerGroup = ContactGroup.fromJson(contactGroupHash, json);
								
								Log.d(LOG_TAG, "Server group: "+String.valueOf(mServerGroup));
								finishSync();
							}
							else
							{
								Log.e(LOG_TAG, "Unknown path: " + result.getPath());
								mListener.onFailedSync(mGroup);
							}						

						}
						catch(Exception e)
						{
							Log.e(LOG_TAG, "Cannot parse GET json: "+e +" group: "+mGroup);
							mListener.onFailedSync(mGroup);
						}
					}
				}
				
				@Override
				public void onFailed(GlowRequest request,
						Request response)
				{
					mListener.onFailedSync(mGroup);
				}
			});
		}
	}
	
	private void putContent(final ContactGroup group)
	{
		Log.d(LOG_TAG, "putContent");
		
		// Builds the request from the given group, which may be the local copy or the server copy
		// chosen in onResolveConflict.
		final GlowRequest request = GlowPathUtils.createRequestForContactGroup(mUserId, group);
		GlowServer server = mGlowConnection.getGlowServer();
		if(server == null)
		{
			Log.e(LOG_TAG, "No active glow server.");
			// With no server the failure names mGroup, while the callbacks below name the group
			// that was sent.
			mListener.onFailedSync(mGroup);
		}
		else
		{
			RetryingGlowListener req = new RetryingGlowListener(server, request);
			
			req.send(new RetryingGlowListener.OnGlowRequestFinishListener()
			{
				
				@Override
				public void onFinish(GlowRequest glowRequest, Request request)
				{
					
				}
				
				@Override
				public void onFailed(GlowRequest request,
						Request response)
				{
					mListener.onFailedSync(group);
				}

				@Override
				public void onComplete(GlowRequest glowRequest,
						Request request,
						Response result)
				{
					mListener.onGroupSynced(group);
				}
			});
		}
	}

	/**
	 * mInConflict is set before getContent runs, so after a parsed GET this reports both copies
	 * for the caller to settle through onResolveConflict.
	 */
	private void finishSync()
	{
		if(mInConflict)
		{
			mListener.onConflict(this, mGroup, mServerGroup);
		}
		else
		{
			mListener.onGroupSynced(mGroup);
		}
	}
}
