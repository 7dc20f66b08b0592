package com.zalralix.softphone.internal;

import android.os.Bundle;
import android.util.Log;

import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.User;
import com.zalralix.softphone.internal.http.HttpApiException;
import com.zalralix.softphone.internal.http.HttpApiRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * A subclass for dealing with internal API exposure 
 */

public class InternalPhoneManager extends PhoneManager {
	private static final String LOG_TAG = "InternalPhoneManager";
	
	/**
	 * Install the default internal PhoneCallLogListener, which uploads the gzipped call
	 *   statistics along with other call information.
	 */
	
	public void setDefaultInternalPhoneCallLogListener() {
		setInternalPhoneCallLogListener(new UploadPhoneCallLogListener());
	}
	
	/**
	 * Set an internal version of PhoneCallLogListener that would be provided with a blob of call
	 *   statistics information along with other call information.
	 */
	
	public void setInternalPhoneCallLogListener(InternalPhoneCallLogListener listener) {
		mCommunicator.setInternalCallLogListener(listener);
	}

	/**
	 * Inner class, so it reads the enclosing manager's mCommunicator each time logs arrive.
	 */
	public class UploadPhoneCallLogListener implements InternalPhoneCallLogListener {
		private static final String LOG_TAG = "InternalPhoneManager$UploadPhoneCallLogListener";
		final String OM_SOFTPHONE_SDK_HTTP_API_BASE = "https://" + System.getProperty("uc.server", "localhost:8081") + "/";

		/** 
		 * Uploads the gzipped call logs together with the call details.
		 */
		
		@Override
		public void onCallLogsGenerated(byte[] blob, String blobVersion, String callId, String userAgent) {
			// Without a communicator or credentials there is no user to report, so nothing is
			// uploaded.
			if (mCommunicator != null && mCommunicator.getCurrentCredentials() != null) {
				User currentUser = mCommunicator.getCurrentCredentials().getUser();
				// A missing user is sent as the text "<null>" rather than being left out.
				String userName = (currentUser != null) ? currentUser.getDescription() : "<null>";
		
				// Send the blob to a server
			
				String url = OM_SOFTPHONE_SDK_HTTP_API_BASE+"calllog";
				
				// Call details go in this bundle; the compressed statistics go in a separate one.
				Bundle item = new Bundle();
				item.putString("currentUser", userName);
				item.putString("logSchema", blobVersion);
				item.putString("callId", callId);
				item.putString("userAgent",userAgent);
				
				// Gzip the blob
				
				Bundle big = new Bundle();
				
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					GZIPOutputStream zipStream = new GZIPOutputStream(bos);
					zipStream.write(blob);
					// finish() writes the gzip trailer. Without it, bos would hold an incomplete
					// stream.
					zipStream.finish();
					big.putByteArray("compressedCallStatistics", bos.toByteArray());
				} catch (IOException e) {
					Log.e(LOG_TAG, "Exception while setting up call log request",e);
				}
				
				HttpApiRequest request = new HttpApiRequest(url,null,item,big,
					new HttpApiRequest.RequestListener() {						
						@Override
						public void onComplete(String response) {
							Log.i(LOG_TAG, "Call log request completed: "+response);
						}
							
						@Override
						public void onHttpApiException(HttpApiException error) {
							Log.e(LOG_TAG, "Call log request exception: ",error);
						}
					});
						
				// Completion and errors are only logged; nothing is retried.
				request.start();
			} else {
				Log.w(LOG_TAG, "Unable to send call logs due to a null communicator or credentials object.");
			}
		}
	}
}
