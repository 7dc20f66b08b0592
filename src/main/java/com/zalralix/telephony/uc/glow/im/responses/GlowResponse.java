/*
 * Pairs a glow client request with its response and carries two flags that the IM response
 * handlers read: whether the entry is historical and whether delivery or read receipts should be
 * sent back. Both flags can still be changed after construction.
 */
package com.zalralix.telephony.uc.glow.im.responses;

import com.dorranor.glowclient.request.Request;
import com.dorranor.glowclient.response.Response;

public class GlowResponse {
	
	private Request mRequest;
	private Response mResponse;
	private boolean mSendResponses;
	private boolean mMarkAsOld;
	
	/**
	 * Defaults describe a live entry that is not historical and whose responses will be sent.
	 */
	public GlowResponse(Request req, Response res) {
		this.mRequest = req;
		this.mResponse = res;
		this.mSendResponses = true;
		this.mMarkAsOld = false;
	}
	
	public GlowResponse(Request req, Response res, boolean markAsOld, boolean sendResponses) {
		this.mRequest = req;
		this.mResponse = res;
		this.mSendResponses = sendResponses;
		this.mMarkAsOld = markAsOld;
	}
	
	
	public Request getRequest() {
		return mRequest;
	}

	public Response getResponse() {
		return mResponse;
	}

	public boolean isHistorical() {
		return mMarkAsOld;
	}

	public boolean shouldSendResponses() {
		return mSendResponses;
	}
	
	public void setHistorical(boolean isOld) {
		this.mMarkAsOld = isOld;
	}
	
	public void setSendResponses(boolean sendResponses) {
		this.mSendResponses = sendResponses;
	}

}
