/*
 * Sends a list of GlowRequest objects one at a time, starting each only after the previous one has
 * finished, and reports each step to a ChainableGlowRequestCallback. Each Response received for a
 * request is buffered, then passed to the callback when that request finishes. The callback may
 * return a follow-up request, which takes the finished request's slot and is sent next. A failure
 * stops the chain unless the callback asks to skip it.
 */
package com.zalralix.telephony.uc.glow.im;

import com.dorranor.glowclient.GlowServer;
import com.dorranor.glowclient.request.Request;
import com.dorranor.glowclient.response.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to make a number of sequential Glow requests, and to allow both code and user stepped conflict resolution.
 */
public class ChainableGlowRequest
{
	/**
	 * onCompletedRequest returns null to move on, or a request to send in the same slot;
	 * onFailedRequest returns true to skip the failed request and continue.
	 */
	public static interface ChainableGlowRequestCallback
	{
		void onPreparedRequest(GlowRequest request, RetryingGlowListener listener);
		boolean onFailedRequest(GlowRequest request);
		void onFinishedWithoutFailure();
		GlowRequest onCompletedRequest(GlowRequest request, List<Response> responses);
	}
	
	private int mRequestIndex = 0;
	/**
	 * Stored as given and changed in place when a follow-up is inserted, so the caller's list must
	 * be modifiable.
	 */
	private List<GlowRequest> mRequests;
	private GlowServer mServer;
	private List<Response> mResponses;
	private ChainableGlowRequestCallback mListener;

	public ChainableGlowRequest(GlowServer server,
								List<GlowRequest> requests,
								ChainableGlowRequestCallback chainableGlowRequestCallback)
	{
		mServer = server;
		mRequests = requests;
		mListener = chainableGlowRequestCallback;
	}
	
	public void send()
	{
		if(mRequests != null && mRequestIndex < mRequests.size())
		{
			sendNext();
		}
		else
		{
			// Also reached with a null or empty list, so completion is reported even when nothing
			// was sent.
			mListener.onFinishedWithoutFailure();
		}
	}
	
	private void sendNext()
	{
		GlowRequest req = mRequests.get(mRequestIndex);
		
		// A fresh list for each request, so onCompletedRequest sees only that request's responses.
		mResponses = new ArrayList<Response>();
		
		RetryingGlowListener listener = new RetryingGlowListener(mServer, req);

		listener.setBufferedOnComplete(true);
		// Lets the callback adjust the listener before it sends.
		mListener.onPreparedRequest(req, listener);
		listener.send(new RetryingGlowListener.OnGlowRequestFinishListener()
		{
			
			@Override
			public void onFinish(GlowRequest glowRequest, Request request)
			{
				GlowRequest nextRequest = mListener.onCompletedRequest(glowRequest, mResponses);
				if(nextRequest == null)
				{
					mRequestIndex++;
					send();
				}
				else
				{
					// Replace the finished request with the follow-up one and send it next
					mRequests.remove(glowRequest);
					mRequests.add(mRequestIndex, nextRequest);
					send();
				}
			}
			
			@Override
			public void onFailed(GlowRequest request,
					Request response)
			{
				// When this returns false, nothing more is sent and onFinishedWithoutFailure is
				// not called.
				if(mListener.onFailedRequest(request))
				{
					mRequestIndex++;
					send();
				}
			}

			@Override
			public void onComplete(GlowRequest request, Request response,
					Response result)
			{
				mResponses.add(result);
			}
		});
	}

}
