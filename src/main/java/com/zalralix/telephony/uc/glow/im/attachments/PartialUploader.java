/*
 * Uploads content to a fixed server path with a PUT request, and resumes after a failed PUT from
 * the byte count the server reports through a HEAD request. upload() starts checkUploadState(),
 * which decides what runs next: fail, report completion, send a HEAD, or seek the content stream
 * and send a PUT. The HEAD and PUT callbacks update the shared fields, then call
 * checkUploadState() again from their onFinish. Each failed PUT counts one attempt and forces a
 * new HEAD. Subclasses supply the path, the MIME type and a fresh content stream.
 */
package com.zalralix.telephony.uc.glow.im.attachments;

import com.zalralix.telephony.uc.glow.im.GlowRequest;
import com.zalralix.telephony.uc.glow.im.RetryingGlowListener;
import com.zalralix.telephony.uc.logging.Log;
import com.dorranor.glowclient.GlowError;
import com.dorranor.glowclient.GlowListener;
import com.dorranor.glowclient.GlowServer;
import com.dorranor.glowclient.request.PutRequest;
import com.dorranor.glowclient.request.Request;
import com.dorranor.glowclient.response.Response;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles partial uploads to a Glow server.
 * <p>
 * This implementation only supports uploading to a given fixed path. It resumes from the position the server
 * reports through a HEAD request.
 */
public abstract class PartialUploader implements Request.ProgressListener {
	public static final String LOG_TAG = "PartialUploader";

	/**
	 * Counts failed PUT requests only, via reset() in doUpload; checkUploadState() reports failure
	 * once this many have failed.
	 */
	public static final int MAX_UPLOAD_ATTEMPTS = 10;
	/**
	 * Passed to the RetryingGlowListener that sends the HEAD request; PUT requests are not retried
	 * through it.
	 */
	public static final int DEFAULT_MAX_RETRIES = 5;
	
	private GlowServer mServer;
	private int mMaxRetries = DEFAULT_MAX_RETRIES;
	/**
	 * Opened lazily by seekStream() and kept across attempts, so a retry can rewind or skip it
	 * instead of reopening.
	 */
	private PositionInputStream mStream = null;
	/**
	 * Guards upload() against a second concurrent run; every terminal path in the state machine
	 * clears it.
	 */
	private boolean mRunning = false;
	private boolean mUploaded = false;
	/**
	 * Set by any PUT data error and reported only when the attempts run out, so a data error is
	 * still retried.
	 */
	private boolean mFatalError = false;
	private int mUploadAttempts = 0;
	/**
	 * Content-Length from the last HEAD response; equal to mTotalSize means the server already
	 * holds the whole file.
	 */
	private long mContentLength = 0;
	/**
	 * Taken from available() on the freshly opened content stream.
	 */
	private long mTotalSize = 0;
	/**
	 * HEAD_REQUEST_NEEDED (-1) means the server position is unknown; otherwise it is the number of
	 * bytes the server already has.
	 */
	private long mHeadBytes = HEAD_REQUEST_NEEDED;
	private static final long HEAD_REQUEST_NEEDED = -1;

	/** Matches a 'Content-Range' header value: "bytes first-last/total". */
	private static final Pattern sContentRangeRegex = Pattern.compile("bytes[\\s]*([\\d]+)-([\\d]+)/([\\d\\*]+)");

	/**
	 * Counts consumed bytes so seekStream() can work out how far to skip, or whether it must
	 * rewind first.
	 */
	public static final class PositionInputStream extends FilterInputStream {
		private long pos = 0;
		private long mark = 0;	// This value matches the InputStream 'mark' semantics.
		
		public PositionInputStream(InputStream in) {
			super(in);
		}
		public long getPosition() {
			return pos;
		}
		@Override
		public synchronized int read() throws IOException {
			int b = super.read();
			if(b >= 0) {
				pos++;		// 1 byte read
			}
			return b;
		}
		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			if(n > 0) {
				pos += n;	// n bytes read
			}
			return n;
		}
		@Override
		public synchronized long skip(long skip) throws IOException {
			// Adds the count actually skipped, which may be less than requested.
			long n = super.skip(skip);
			if(n > 0) {
				pos += n;
			}
			return n;
		}
		@Override
		public synchronized void mark(int readlimit) {
			super.mark(readlimit);
			// Records the position with the mark so reset() can restore it.
			mark = pos;
		}
		@Override
		public synchronized void reset() throws IOException {
			if(!markSupported()) { throw new IOException("Mark not supported."); }
			super.reset();
			pos = mark;
		}
	}

	public PartialUploader(GlowServer server) {
		mServer = server;
	}
	
	public PartialUploader(GlowServer server, int maxRetries) {
		mServer = server;
		mMaxRetries = maxRetries;
	}

	/** Called when the stream isn't needed any longer. */
	protected void discardStream(InputStream stream) {
		try {
			stream.close();
		} catch(IOException e) {
			Log.e(LOG_TAG, "Couldn't close stream: " + e);
		}
	}

	public interface OnPartialUploaderListener {
		public void onUploadComplete();
		public void onUploadFailed(boolean fatal);
		public void onProgressUpdate(Request request, int totalBytes);
	}

	private OnPartialUploaderListener mOnPartialUploaderListener;
	public void setListener(OnPartialUploaderListener listener) {
		mOnPartialUploaderListener = listener;
	}

	@Override
	public void onProgressUpdate(Request request, int bytes) {
		// Adds the bytes already on the server, so progress covers the whole file: with 500 bytes
		// on the server and 100 sent, this reports 600.
		if (mOnPartialUploaderListener != null) mOnPartialUploaderListener.onProgressUpdate(request, (int)(bytes + mHeadBytes));
	}

	/**
	 * Returns the relative path (i.e. "/photo_share/1234") for this upload.
	 */
	public abstract String getRelativePath();
	/**
	 * Returns the MIMETYPE (i.e. "image/jpeg") for this upload.
	 */
	public abstract String getMimetype();
	/**
	 * Returns a newly opened stream to the upload's content.
	 */
	public abstract InputStream getContent();

	/**
	 * Request to stop the upload; only logs when no upload is active.
	 */
	public void stopUpload() {
		if(!mRunning) {
			Log.d(LOG_TAG, "Ignoring stopUpload() request - no active upload.");
		}
	}

	/**
	 * Starts an upload.
	 */
	public void upload() {
		if(mRunning) {
			Log.d(LOG_TAG, "Ignoring upload() request - active upload already in progress.");
		} else {
			// Set before checkUploadState() so that a call to upload() during the chain is
			// ignored.
			mRunning = true;
			checkUploadState();
		}
	}

	/**
	 * Checks the current state and then kicks off some sort of action (HTTP, CONTINUE HTTP, INSTANT SUCCESS, or INSTANT FAILURE).
	 */
	private void checkUploadState() {
		// Checked first, so an exhausted upload fails even if a HEAD would be due.
		if(mUploadAttempts >= MAX_UPLOAD_ATTEMPTS) {
			mRunning = false;
			if (mOnPartialUploaderListener != null) mOnPartialUploaderListener.onUploadFailed(mFatalError);
		} else if(mUploaded) {
			mRunning = false;
			if (mOnPartialUploaderListener != null) mOnPartialUploaderListener.onUploadComplete();
		} else if(mHeadBytes == HEAD_REQUEST_NEEDED) {
			doHead();
		} else {
			try {
				if(mHeadBytes >= 0) {
					seekStream(mHeadBytes);
				}
			} catch(IOException e) {
				Log.e(LOG_TAG, "Cannot seek stream: " + e);
				mRunning = false;
				// A stream that can't be opened or positioned is reported as fatal and not
				// retried.
				if (mOnPartialUploaderListener != null) mOnPartialUploaderListener.onUploadFailed(true);
				return;
			}
			// With a local size of 1000 and a HEAD Content-Length of 1000, this marks the upload
			// done and recurses into the completion branch; an empty remote body (0) never
			// matches.
			if(mContentLength > 0 && mContentLength == mTotalSize) {
				Log.i(LOG_TAG, "Already uploaded this file: Content-Length == total size of upload: " + mTotalSize);
				mUploaded = true;
				checkUploadState();
			} else {
				doUpload();
			}
		}
	}

	private void doHead() {
		Log.i(LOG_TAG, "doHead()");
		GlowRequest request = new GlowRequest(getRelativePath(), null, null, GlowRequest.RequestType.HEAD, GlowRequest.RequestCategory.UNKNOWN);
		RetryingGlowListener retryingRequest = new RetryingGlowListener(mServer, request);
		retryingRequest.setMaxRetries(mMaxRetries);
		retryingRequest.setBaseRetryTime(500);
		retryingRequest.setRetryDelayType(RetryingGlowListener.RetryDelayType.EXPONENTIAL);
		retryingRequest.addAllowedDataErrorResponseCode(404);
		retryingRequest.send(new RetryingGlowListener.OnGlowRequestFinishListener() {
			// Stays 0 when no Content-Range value parses, so the upload then restarts from the
			// first byte.
			private long mHeadPos = 0;

			@Override
			public void onComplete(GlowRequest glowRequest, Request request, Response response) {
				Log.d(LOG_TAG, "onComplete : " + response.getResponseProperties());
				// Find/parse out the position Glow has received:
				Iterator<String> i = response.getResponseProperty("Content-Range").iterator();
				while (i.hasNext()) {
					String val = i.next();
					Log.d(LOG_TAG, "Content-Range  " + val);
					Matcher m = sContentRangeRegex.matcher(val);
					if(m.find() && m.groupCount() == 3) {
						String lastVal = m.group(2);
						try {
							// Group 2 is the inclusive last byte index: "bytes 0-499/1000" gives
							// 500 bytes received. A later header value overwrites an earlier one.
							mHeadPos = Long.valueOf(lastVal) + 1;	// 'Content-Range' starts at '0'
						} catch(NumberFormatException e) {
							Log.e(LOG_TAG, "Returned Content-Range couldn't be parsed: " + e);
						}
					}
				}
				i = response.getResponseProperty("Content-Length").iterator();
				while (i.hasNext()) {
					String val = i.next();
					Log.d(LOG_TAG, "Content-Length  " + val);
					try {
						mContentLength = Integer.parseInt(val);
					} catch (NumberFormatException nfe) {
						Log.w(LOG_TAG, "Cannot parse content-length: " + nfe);
					}
				}

			}

			@Override
			public void onFinish(GlowRequest glowRequest, Request request) {
				// The parsed position is applied only here, after which the state machine
				// continues with a seek and a PUT.
				mHeadBytes = mHeadPos;
				checkUploadState();
			}

			@Override
			public void onFailed(GlowRequest glowRequest, Request request) {
				Log.e(LOG_TAG, "Cannot get HEAD value for " + request.getFullPath());
				mRunning = false;
				// A HEAD that fails after its retries ends the run, but not as a fatal error.
				if (mOnPartialUploaderListener != null) mOnPartialUploaderListener.onUploadFailed(false);
			}
			
		});
	}

	private void seekStream(long toBytes) throws IOException {
		Log.i(LOG_TAG, "seekStream(" + toBytes + ")");
		if(mStream == null) {
			InputStream content = getContent();
			if(content == null) {
				throw new IOException("seekStream called getContent() which returned null");
			}
			mStream = new PositionInputStream(content);
			// Marks at byte 0 with an unlimited read limit, so reset() can later rewind to the
			// start.
			mTotalSize = mStream.available();
			if(mStream.markSupported()) {
				mStream.mark(Integer.MAX_VALUE);
			}
		}
		// A target at or past the end is an error, except 0 of 0, which is an empty file.
		if(toBytes >= mTotalSize) {
			if(toBytes != 0 || mTotalSize != 0) { // the head-byte or the total size is non-zero
				throw new IOException("seekStream attempting to seek to " + toBytes + " out of a stream size " + mTotalSize);
			} else {
				// if both are zero then this is a blank file to upload.
				// no need to seek
				Log.d(LOG_TAG, "Blank file. No need to seek stream.");
			}
		} else {
			// To move backwards, rewinds to the mark at 0 or reopens the content, then skips
			// forward: at position 800 with a target of 500, it rewinds to 0 and skips 500.
			if(mStream.getPosition() > toBytes) {
				if(mStream.markSupported()) {
					mStream.reset();
				} else {
					discardStream(mStream);
					InputStream content = getContent();
					if(content == null) {
						throw new IOException("seekStream called getContent() which returned null");
					}
					mStream = new PositionInputStream(content);
				}
			}
			long diff = toBytes - mStream.getPosition();
			if(diff > 0) {
				Log.d(LOG_TAG, "Skipping " + diff + " bytes");
				mStream.skip(diff);
			}
		}
	}
	
	private void doUpload() {
		Log.i(LOG_TAG, "doUpload()");
		// Streams mStream from wherever seekStream() left it.
		PutRequest putReq = mServer.getRequestFactory().createPutRequest(getRelativePath(), mStream, getMimetype(), new GlowListener() {
			@Override
			public void onFinish() {
				checkUploadState();
			}
			@Override
			public void onComplete(Request request, Response response) {
				Log.i(LOG_TAG, "Completed upload: " + response.getResponseStr());
				mUploaded = true;
			}
			@Override
			public void onGlowDataError(Request request, GlowError msg) {
				Log.e(LOG_TAG, "onGlowDataError " + msg);
				// Marks the failure as fatal, yet reset() still allows another attempt until
				// MAX_UPLOAD_ATTEMPTS is reached.
				mFatalError = true;
				reset();
			}
			@Override
			public void onNetworkError(Request request, GlowError msg) {
				Log.e(LOG_TAG, "onNetworkError " + msg);
				reset();
			}

			private void reset() {
				// Counts the attempt and clears the position, so the next checkUploadState() asks
				// the server again how much arrived.
				mUploadAttempts++;
				// reset this to force the final stream position to be re-discovered.
				mHeadBytes = HEAD_REQUEST_NEEDED;
			}
		});
		putReq.setProgressListener(this);
		// The range is sent only when resuming: with 500 bytes on the server and a total of 1000,
		// it is "bytes 500-999/1000".
		if(mHeadBytes > 0) {
			putReq.addRequestProperty("Content-Range", "bytes " + mHeadBytes + "-" + (mTotalSize-1) + "/" + mTotalSize);
		}
		mServer.send(putReq);
	}

}
