package com.zalralix.telephony.uc.glow.im.attachments;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.logging.Log;

/** Receives download manager broadcasts. onReceive is called on the UI thread, so it needs to return soon. */
public class DownloadBroadcastReceiver extends BroadcastReceiver {
	public static final String LOG_TAG = "DownloadBroadcastReceiver";

	/**
	 * Aliases of the DownloadManager constants. The suppression covers constants that are inlined
	 * from a newer API level.
	 */
	@SuppressLint("InlinedApi")
	public static final String ACTION_DOWNLOAD_NOTIFICATION_CLICKED = DownloadManager.ACTION_NOTIFICATION_CLICKED;

	@SuppressLint("InlinedApi")
	public static final String EXTRA_DOWNLOAD_ID = DownloadManager.EXTRA_DOWNLOAD_ID;

	@SuppressLint("InlinedApi")
	public static final String ACTION_DOWNLOAD_COMPLETE = DownloadManager.ACTION_DOWNLOAD_COMPLETE;

	@Override
	public void onReceive(Context ctxt, Intent intent) {
		final String action = intent.getAction();
		Log.d(LOG_TAG, "RECEIVED: " + action);
		// Stays 0 when the extra is missing and is passed to the lookups as is.
		long downloadId = 0;
		if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
			downloadId = intent.getLongExtra(EXTRA_DOWNLOAD_ID, 0);
			UCDownloadManager.DownloadState downloadState = UCDownloadManager.getInstance().getDownloadState(ctxt,
					downloadId);
			// Only a successful download opens a viewer; taps on failed or pending downloads do
			// nothing.
			if (downloadState.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
				// Open the viewer - use the system.
				Intent newIntent = new Intent();
				newIntent.setAction(Intent.ACTION_VIEW);
				// Started from a receiver context, so it needs its own task
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Work out the local location for this downloaded file.
				Uri uri = UCDownloadManager.getInstance().getUriForDownloadId(ctxt, downloadId);
				// No viewer is started when the download's local uri can't be resolved.
				if (uri != null) {
					newIntent.setData(uri);
					ctxt.startActivity(newIntent);
				}
			}
		} else if (ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			// Download has finished. Get the download ID first, so that we know what
			// download this refers to. Then work out whether there is an error or not.
			downloadId = intent.getLongExtra(EXTRA_DOWNLOAD_ID, 0);
			UCDownloadManager.DownloadState downloadState = UCDownloadManager.getInstance().getDownloadState(ctxt,
					downloadId);
			if (downloadState.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
				Uri uri = UCDownloadManager.getInstance().getUriForDownloadId(ctxt, downloadId);
				// Something fatal has gone wrong trying to get the Uri of the downloaded item. Exit now.
				if (uri == null) {
					Log.e(LOG_TAG, "Cannot get the uri for a downloaded file (Action + status).... ID:" + downloadId);
				} else {
					// Listeners are told with the local uri here and with a null uri on failure,
					// and both get the state so the reason can be read.
					UCDownloadManager.getInstance().notifyCompletedDownload(downloadId, uri, downloadState);
					NotificationManager nm = (NotificationManager) ctxt
							.getSystemService(Context.NOTIFICATION_SERVICE);
					CharSequence from = ctxt.getString(R.string.download_complete);
					long when = System.currentTimeMillis();

					Notification notification = new Notification(android.R.drawable.stat_sys_download_done, from, when);
				}
			} else {
				Log.e(LOG_TAG, "Download not successful: " + downloadState);
				UCDownloadManager.getInstance().notifyCompletedDownload(downloadId, null, downloadState);
				int reason = downloadState.getReason();
				// Only these four reasons show a toast. Any other reason is just logged above.
				switch (reason) {
				case DownloadManager.ERROR_HTTP_DATA_ERROR:
					Toast.makeText(ctxt, ctxt.getString(R.string.error_parsing), Toast.LENGTH_SHORT).show();
					break;
				case DownloadManager.ERROR_INSUFFICIENT_SPACE:
					Toast.makeText(ctxt, ctxt.getString(R.string.chat_msg_download_not_enough_space), Toast.LENGTH_SHORT).show();
					break;
				case DownloadManager.ERROR_DEVICE_NOT_FOUND:
					Toast.makeText(ctxt, ctxt.getString(R.string.chat_msg_download_no_storage_card), Toast.LENGTH_SHORT).show();
					break;
				case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
					Toast.makeText(ctxt, ctxt.getString(R.string.chat_msg_download_file_already_exists), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		}
	}

}
