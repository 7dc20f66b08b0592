/*
 * Runs work on one dedicated background looper thread and on a UI handler supplied by the caller.
 * The constructor starts the thread and binds a handler to its looper. postOffThread queues
 * runnables on that thread. postUi wraps each runnable so it is skipped if tearDown has already
 * set the quit flag and stopped the thread.
 */
package com.zalralix.telephony.tools.threading;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.zalralix.telephony.uc.logging.Log;

public class AsyncAccessProvider implements Handler.Callback {
	private static final String LOG_TAG = "AsyncAccessProvider";
	private Context mContext;
	private Handler mHandler;
	private Handler mUiHandler;
	private HandlerThread mHandlerThread;
	/**
	 * Volatile because tearDown may set it on one thread while the postUi wrappers read it on the
	 * UI handler's thread.
	 */
	private volatile boolean mQuit = false;
	
	public AsyncAccessProvider(Context context, Handler uiHandler, String threadName) {
		mContext = context;
		mUiHandler = uiHandler;
		mHandlerThread = new HandlerThread(threadName);
		// The thread must be started before initHandler, because getLooper returns null for a
		// thread that has not started.
		mHandlerThread.start();
		initHandler();
	}
	
	public void tearDown() {
		Log.d(LOG_TAG, "tearDown()");
		mQuit = true;
		mHandlerThread.quit();
	}
	
	public void postOffThread(Runnable runnable) {
		mHandler.post(runnable);
	}
	
	public void postUi(final Runnable runnable) {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				if(!mQuit) {
					runnable.run();
				} else {
					Log.w(LOG_TAG, "Dropping runnable, we've already quit.");
				}
			}
		});
	}
	
	private void initHandler() {
		mHandler = new Handler(mHandlerThread.getLooper(), this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning true marks any message sent to the background handler as consumed, without
		// doing anything with it.
		return true;
	}
	
	
}
