/*
 * Starts attachment downloads through the Android system DownloadManager and tracks them in one
 * shared list of DownloadInfo entries, each keyed by the remote URI with its query string removed.
 * Callers attach DownloadListener instances to an entry. While any entry exists, a single-thread
 * scheduled executor runs ProgressRunnable every second to read byte counts from the platform and
 * forward them to listeners. Completion is not detected here: an external caller reports it
 * through notifyCompletedDownload, which notifies the entry's listeners and removes the entry.
 * setContext must be called before download, or progress polling never starts.
 */
package com.zalralix.telephony.uc.glow.im.attachments;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.zalralix.telephony.uc.cache.Cache;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.GlowCredentials;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.ResourceUtilities;
import com.zalralix.telephony.uc.util.StringUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Singleton obtained through getInstance; the list mDownloadInfos doubles as the lock for every
 * read and write of entries and their listener lists.
 */
@TargetApi(9)
public class UCDownloadManager
{  
  /**
   * Callbacks for one download: progress calls arrive on the executor thread, while completion and
   * failure arrive on the thread that calls notifyCompletedDownload.
   */
  public interface DownloadListener
  {
    public void onDownloadCompleted(Uri localUri);
    public void onDownloadProgress(long bytesSoFar, long totalSize);
    /**
     * Called from notifyCompletedDownload for any status other than
     * DownloadManager.STATUS_SUCCESSFUL, including 0.
     */
    public void onDownloadFailed(DownloadState downloadError);
    
    /**
     * Called when the files should be downloaded
     * to external media but the media is not mounted. 
     */
    public void onExternalMediaMounted();
  }
  
  /**
   * Non-static inner class, so instances need an enclosing UCDownloadManager; status and reason
   * are the platform's raw COLUMN_STATUS and COLUMN_REASON values, or 0 and 0 when no download id
   * exists.
   */
  public class DownloadState {
    private final int status;
    private final int reason;
    public DownloadState(int status, int reason) {
      super();
      this.status = status;
      this.reason = reason;
    }
    public int getStatus() {
      return status;
    }
    public int getReason() {
      return reason;
    }
    @Override
    public String toString() {
      return "DownloadState [status=" + status + ", reason=" + reason + "]";
    }
    
    
  }
  
  public static final String LOG_TAG = "UCDownloadManager";
  
  /**
   * These two reason codes and the status flags below equal the same-named constants in
   * android.app.DownloadManager, so they can be compared directly with DownloadState values.
   */
  public static final int ERROR_INSUFFICIENT_SPACE = 1006;
  public static final int ERROR_DEVICE_NOT_FOUND = 1007;
  
  public static final int STATUS_PENDING = 1 << 0;
  public static final int STATUS_RUNNING = 1 << 1;
  public static final int STATUS_PAUSED = 1 << 2;
  public static final int STATUS_SUCCESSFUL = 1 << 3;
  public static final int STATUS_FAILED = 1 << 4;
  
  private static final String PRIVATE_ATTACHMENTS_DIR = ".attachments";
  
  /**
   * Returned whenever nothing was enqueued, and the initial downloadId of each new entry.
   */
  public static final long NO_DOWNLOAD_ID = -1;
  
  /**
   * Same string as Context.DOWNLOAD_SERVICE, used to look up the system DownloadManager.
   */
  public static final String DOWNLOAD_SERVICE = "download";
  
  /**
   * Column names of the platform's download query cursor.
   */
  public static final String COLUMN_STATUS = "status";
  public static final String COLUMN_LOCAL_URI = "local_uri";
  public static final String COLUMN_REASON = "reason";
  public static final String COLUMN_BYTES_DOWNLOADED_SO_FAR = "bytes_so_far";
  public static final String COLUMN_TOTAL_SIZE_BYTES = "total_size";
  
  private static UCDownloadManager instance = null;
  
  /**
   * 1 second, in ms
   */
  private static final long DOWNLOAD_MANAGER_DATABASE_POLL_TIME_MS = 1000;
  /**
   * Created once by the first setContext call; while it is null, progress polling is never
   * scheduled.
   */
  private ProgressRunnable mProgressRunnable;
  
  /**
   * Tracking record for one remote URI; every listener added for that URI shares it until
   * notifyCompletedDownload removes it.
   */
  private class DownloadInfo {
    public long downloadId = NO_DOWNLOAD_ID;
    public String remoteUri;
    public GlowAttachmentMonitor.AttachmentState state;
    /**
     * Size the caller passed to download, reported to listeners unchanged as the total.
     */
    public long totalBytes;
    /**
     * Overwritten on every poll with the platform's bytes_so_far value.
     */
    public long bytesDone;
    public ArrayList<DownloadListener> listeners = new ArrayList<DownloadListener>();
  }
  
  private List<DownloadInfo> mDownloadInfos = new ArrayList<DownloadInfo>();
  
  /**
   * Handle of the scheduled polling task; non-null only while polling runs, so a new schedule is
   * started only when it is null.
   */
  private ScheduledFuture<?> mActiveProgressRunnable;
  private ScheduledExecutorService mExecutor;
  
  /**
   * One executor thread runs every progress poll and so every progress callback.
   */
  protected UCDownloadManager() {
    mExecutor = Executors.newSingleThreadScheduledExecutor();
  }
  
  /**
   * Lazy creation under the class lock, so concurrent first calls still create a single instance.
   */
  public static synchronized UCDownloadManager getInstance() {
    if (instance == null) {
      instance = new UCDownloadManager();
    }
    
    return instance;
  }
  
  /**
   * Only the first call has effect; the context it passes is kept by the runnable for all later
   * DownloadManager queries.
   */
  public void setContext(Context context) {
    if (mProgressRunnable == null) {
      Log.d(LOG_TAG, "Creating progress runnable.");
      mProgressRunnable = new ProgressRunnable(context);
    }
  }
  
  public long getDownloadIdForUri(Uri uri) {
    return getDownloadIdForUri(uri.toString());
  }
  
  public long getDownloadIdForUri(String uri) {
    // Splitting on an escaped "?" (a regex metacharacter) keeps the part before the first query; a
    // URI without one stays whole.
    String uriPath = uri.split("\\?")[0];
    synchronized (mDownloadInfos) {
      for (DownloadInfo info : mDownloadInfos) {
        // Returns the first matching entry's id, which is still NO_DOWNLOAD_ID until enqueueing
        // has succeeded for it.
        if (info.remoteUri.equals(uriPath)) {
          return info.downloadId;
        }
      }
    }
    
    return NO_DOWNLOAD_ID;
  }
  
  /**
   * Returns the local file URI only when the platform reports the download successful with a
   * local_uri; NO_DOWNLOAD_ID, an unknown id, any other status or a null local_uri give null.
   */
  @TargetApi(9)
  public Uri getUriForDownloadId(Context context, long downloadId){
    if (downloadId == NO_DOWNLOAD_ID) {
      return null;
    }
    
    DownloadManager dm = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
    DownloadManager.Query query = new DownloadManager.Query();
    query.setFilterById(downloadId);
    Cursor cursor = dm.query(query);
    
    if (cursor.moveToFirst()) {
      int columnIndex = cursor.getColumnIndex(COLUMN_STATUS);
      int status = cursor.getInt(columnIndex);
          
      if (DownloadManager.STATUS_SUCCESSFUL == status) {
          String uriString = cursor.getString(cursor.getColumnIndex("local_uri"));
          if (uriString != null) {
              return Uri.parse(uriString);
          }
      }
    }
    
    return null;
  }
  
  /**
   * WARNING: Never call this method from the UI thread.
   * Instead use a background worker to fetch the result. 
   */
  @TargetApi(9)
  public DownloadState getDownloadState(Context context, long downloadId){
    // NO_DOWNLOAD_ID yields status 0, which matches none of the status flags and is treated as
    // failure by notifyCompletedDownload.
    if (downloadId == NO_DOWNLOAD_ID) {
      // Download hasn't started yet.
      return new DownloadState(0, 0);
    }
    
    // Both stay 0 when the platform has no row for the id.
    int state = 0;
    int reason = 0;
    
    DownloadManager dm = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
    DownloadManager.Query query = new DownloadManager.Query();
    query.setFilterById(downloadId);
    Cursor cursor = dm.query(query);
    
    if (cursor.moveToFirst()) {
      int sidx = cursor.getColumnIndex(COLUMN_STATUS);
      int ridx = cursor.getColumnIndex(COLUMN_REASON);
      
      state = cursor.getInt(sidx);
      reason = cursor.getInt(ridx);
      
      cursor.close();
    }
    
    return new DownloadState(state, reason);
  }

  /**
   * This method should be used in the case where the download
   * was not initiated via the {@link #download(Context, Uri, String, long, String, boolean, DownloadListener)} or 
   * {@link #download(Context, Message, Message.Attachment, String, boolean, DownloadListener)} methods 
   * which means listeners were not attached, and a callback event occurred via the system's Broadcast
   * receiver.
   * 
   * Any listeners attached to this download will be notified that the download
   * completed or failed.
   * 
   * @param downloadId The downloadId that completed and (possibly) failed.
   * @param fileUri Uri where the downloaded file is located.
   * @param status The final state of the download.
   */
  public void notifyCompletedDownload(long downloadId, Uri fileUri, DownloadState status) {
    // Nothing happens when no entry has this id; otherwise every listener of that entry is called
    // and the entry is dropped.
    invokeDownloadComplete(downloadId, fileUri, status);
  }
  
  /**
   * The URI is compared as given, not stripped of its query, so it must match the stored form;
   * nothing is added when no entry exists yet, and a listener already present is not added twice.
   */
  public void registerDownloadListener(String remoteUri, DownloadListener listener) {
    synchronized (mDownloadInfos) {
      for (DownloadInfo info : mDownloadInfos) {
        if (info.remoteUri.equals(remoteUri)) {
          if (!info.listeners.contains(listener)) { 
            Log.d(LOG_TAG, "Added listener for " + remoteUri);
            info.listeners.add(listener);
          }
        }
      }
    }
  }
  
  public void unregisterDownloadListener(String remoteUri, DownloadListener listener) {
    synchronized (mDownloadInfos) {
      for (DownloadInfo info : mDownloadInfos) {
        if (info.remoteUri.equals(remoteUri)) {
          info.listeners.remove(listener);
        }
      }
    }
  }
  
  /**
   * Returns {bytesDone, totalBytes} from the last poll, or {0, 0} when no entry matches.
   */
  public long[] getProgress(String remoteUri) {
    synchronized(mDownloadInfos) {
      for (DownloadInfo info : mDownloadInfos) {
        if (info.remoteUri.equals(remoteUri)) {
          return new long[] { info.bytesDone, info.totalBytes };
        }
      }
    }
    
    return new long[] { 0, 0 };
  }
  
  /**
   * Wraps the Uri-based download for a message attachment: the size comes from the attachment's
   * "size" metadata (0 if not numeric) and the URL must pass GlowPathUtils.verifyAndRequestRaw,
   * else NO_DOWNLOAD_ID is returned.
   */
  public long download(Context context, Message message, Message.Attachment attachment, String dstFilePath, boolean isPrivate, DownloadListener listener) {
    long downloadSize = 0;
    try {
      downloadSize = attachment.getContentMetaValueAsLong("size");
    }
    catch (NumberFormatException e) {
      Log.e(LOG_TAG, "Cannot convert size to number");
    }
    
    final String decodedUrl = GlowPathUtils.verifyAndRequestRaw(attachment.getContentUrl(), true);
    if (decodedUrl == null) {
      Log.e(LOG_TAG, "Failed to validate url: " + attachment.getContentUrl());
      return NO_DOWNLOAD_ID;
    }
    else {
      
      // Each call creates a new wrapper listener, so the duplicate check in the inner download
      // never merges a repeat call for the same URL; each repeat adds another wrapper.
      final Message.Attachment attach = attachment;
      
      return download(context,
                      Uri.parse(decodedUrl),
                      dstFilePath,
                      downloadSize,
                      attachment.getContentMimetype(),
                      isPrivate,
                      new UCDownloadManager.DownloadListener() {
                         public void onDownloadCompleted(Uri localUri) {
                           Log.d(LOG_TAG, "onDownloadCompleted for " + localUri + " wrt remote uri " + attach.getContentUrl());
                           
                           //
                           //  Update local/remote uri mapping
                           //
                           message.addLocalUriForRemoteUri(Uri.parse(attach.getContentUrl()), localUri);
                           // The attachments are stored after the local/remote mapping is added
                           // and before completion is forwarded to the caller's listener.
                           UCApplication.getGlowStore().storeMessageAttachments(message);

                           listener.onDownloadCompleted(localUri);
                         }
                         
                         public void onDownloadFailed(DownloadState downloadStatus) {
                           listener.onDownloadFailed(downloadStatus);
                         }
                         
                         @Override
                         public void onExternalMediaMounted() {
                           listener.onExternalMediaMounted();
                         }
                         
                         public void onDownloadProgress(long bytesDone, long totalBytes) {
                           listener.onDownloadProgress(bytesDone, totalBytes);
                         }
                       }
                       );
    }
  }
  
  /**
   * Returns the platform download id, or NO_DOWNLOAD_ID for a non-http(s) scheme, an unknown type
   * with no destination, an enqueue rejection or API level below 9. A null dstFilePath derives a
   * path from the mimetype, and a URI already tracked reuses its entry.
   */
  public long download(Context context, Uri inputUri, String dstFilePath, long size, String mimetype, boolean isPrivate, DownloadListener listener) {
    // The URI must carry a scheme; only http and https pass.
    if (!inputUri.getScheme().equals("http") && !inputUri.getScheme().equals("https")) {
      Log.e(LOG_TAG, "Cannot download file, incorrect scheme: " + inputUri);
      return NO_DOWNLOAD_ID;
    }
    
    String uriPath = inputUri.toString().split("\\?")[0];
    
    DownloadInfo info = null;
    boolean alreadyExists = false;
    synchronized (mDownloadInfos) {
      for (DownloadInfo i : mDownloadInfos) {
        if (i.remoteUri.equals(uriPath)) {
          info = i;
          alreadyExists = true;
          break;
        }
      }      
    }
    
    if (info == null) {
      info = new DownloadInfo();
      info.remoteUri = uriPath;
    }
    
    // Reusing an entry resets its state and total size to this call's values.
    info.state = GlowAttachmentMonitor.AttachmentState.DOWNLOADING;
    info.totalBytes = size;
    
    // For a new entry this happens before it joins the shared list; the duplicate check keeps each
    // listener once per entry.
    synchronized (mDownloadInfos) {
      if (!info.listeners.contains(listener)) {
        info.listeners.add(listener);
      }
    }
    
    if (!alreadyExists) {
      synchronized (mDownloadInfos) {
        mDownloadInfos.add(info);
      }
    }
    
    if (dstFilePath == null) {      
      final String key;
      // The mimetype picks the public directory: "image/png" gives Pictures, "audio/..." gives
      // Podcasts, "video/..." gives Movies.
      if (mimetype != null && mimetype.startsWith("image")) {
        key = Environment.DIRECTORY_PICTURES;
      }
      else if (mimetype != null && mimetype.startsWith("audio")) {
        key = Environment.DIRECTORY_PODCASTS;
      }
      else if (mimetype != null && mimetype.startsWith("video")) {
        key = Environment.DIRECTORY_MOVIES;
      }
      else {
        // Any other or null type fails; a newly created entry is removed again so it is never
        // polled, while a reused entry stays listed.
        Log.e(LOG_TAG, "Mimetype MUST be specified if destfile is not specified. " + inputUri);
        if (!alreadyExists) {
          synchronized (mDownloadInfos) {
            mDownloadInfos.remove(info);
          }
        }
        return NO_DOWNLOAD_ID;
      }
      
      File directory;
      if (isPrivate) {
        // Private files go to a cache attachments directory; null means external storage is
        // unavailable.
        directory = Cache.getInstance().getAttachmentsDir(context, PRIVATE_ATTACHMENTS_DIR);
        
        if (directory == null) {
          // External storage not mounted, fail.
          info.state = GlowAttachmentMonitor.AttachmentState.DOWNLOAD_FAILED;
          listener.onExternalMediaMounted();
          // Returns 0 here, not NO_DOWNLOAD_ID, and the entry stays listed with state
          // DOWNLOAD_FAILED.
          return 0;
        }
      }
      else {
        // Public directories are created when absent.
        directory = Environment.getExternalStoragePublicDirectory(key);
        if (!directory.exists()) {
          directory.mkdirs();
        }
      }
      
      // Name is the URI's last path segment plus the type's extension; e.g. segment "f1" with
      // extension "png" gives "f1.png", and a private download becomes "._f1.png".
      String fileName = inputUri.getLastPathSegment()
                          + "."
                          + ResourceUtilities.getFileExtensionFromMimeType(mimetype);
      
      if (isPrivate) {
        fileName = "._" + fileName;
      }
      
      File file = new File(directory, fileName);
      dstFilePath = file.getAbsolutePath();
    }
    
    long downloadId;
    
    // Below API level 9 the platform DownloadManager is absent, so nothing is enqueued.
    if (Build.VERSION.SDK_INT >= 9) {
      downloadId = downloadFileViaDownloadManager(context, inputUri, dstFilePath, listener);
    }
    else {
      //
      //  We do not handle API level below 9.
      //
      downloadId = NO_DOWNLOAD_ID;
    }
    
    return downloadId;
  }
  
  /**
   * Builds and enqueues the platform request, records the returned id on the matching entry,
   * starts polling if idle, and attaches the listener by id.
   */
  private long downloadFileViaDownloadManager(Context context,                                                                                         
                                              Uri vsmUri,
                                              String dstFile,
                                              DownloadListener listener) {
    Log.d(LOG_TAG, "downloadFileViaDownloadManager " + vsmUri + " dest:" + dstFile + " listener:" +listener);
    DownloadManager dm = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
    DownloadManager.Request request;
    
    // Glow URLs are replaced by a credentials URI plus request headers built from the login token,
    // device identifier and SIP username for a GET.
    if (GlowPathUtils.isGlowUrl(vsmUri)) {
      GlowCredentials creds = GlowPathUtils.getCredentialsFor(vsmUri.toString(),
                                                              LoginManager.getInstance().getUcapiToken(),
                                                              StringUtilities.getDeviceUniqueIdentifier(context),
                                                              LoginManager.getInstance().getSipUsername(),
                                                              GlowCredentials.HttpAccessMethod.GET
                                                              );
      
      request = new DownloadManager.Request(creds.getUri());
    
      request.setVisibleInDownloadsUi(true);
      
      for (String headerKey : creds.getHeaders().keySet()) {
        request.addRequestHeader(headerKey, creds.getHeaders().get(headerKey));
      }
    }
    else {
      request = new DownloadManager.Request(vsmUri);
      request.setVisibleInDownloadsUi(true);
    }
    
    // The destination is passed as a file URI built from the absolute path.
    request.setDestinationUri(Uri.parse("file://" + dstFile));
    
    long dlId;
    try {
      dlId = dm.enqueue(request);
    }
    catch (IllegalArgumentException iae) {
      // enqueue rejects an unusable request with IllegalArgumentException; the entry then stays
      // listed with no download id.
      Log.e(LOG_TAG, "Cannot download " + vsmUri + " to " + dstFile + " because: " + iae);
      return NO_DOWNLOAD_ID;
    }
    
    String uriPath = vsmUri.toString().split("\\?")[0];
    // Every entry with this URI gets the id, which links later notifyCompletedDownload and
    // addCallback calls to it.
    synchronized (mDownloadInfos) {
      for (DownloadInfo info : mDownloadInfos) {
        if (info.remoteUri.equals(uriPath)) {
          info.downloadId = dlId;
        }
      }
    }
    
    if (mProgressRunnable != null) {
      // Initial delay 1 ms, then 1000 ms between the end of one run and the start of the next.
      if (mActiveProgressRunnable == null) {
        Log.i(LOG_TAG, "Starting download progress runnable");
        mActiveProgressRunnable = mExecutor.scheduleWithFixedDelay(mProgressRunnable, 1, DOWNLOAD_MANAGER_DATABASE_POLL_TIME_MS, TimeUnit.MILLISECONDS);
      }
    }
    else {
      Log.e(LOG_TAG, "Cannot monitor download progress: did you forget to call setContext(Context)?");
    }
    
    // A listener already added by download is skipped by the duplicate check.
    addCallback(dlId, listener);
    
    return dlId;
  }
  
  
  /**
   * Runs on the executor thread using the context handed to setContext.
   */
  private class ProgressRunnable implements Runnable {
    
    private Context mContext;
    
    public ProgressRunnable(Context context) {
      mContext = context;
    }
    
    @Override
    public void run()
    {
      // Entries and their listeners are copied under the lock so platform queries and callbacks
      // run without holding it.
      List<DownloadInfo> infos = new ArrayList<DownloadInfo>();
      
      synchronized (mDownloadInfos) {
        for (DownloadInfo info : mDownloadInfos) {
          infos.add(info);
        }
      }
      
      for (DownloadInfo info : infos) {
        // Entries whose id is still NO_DOWNLOAD_ID report 0.
        final long bytesSoFar = getProgress(info.downloadId);
        
        info.bytesDone = bytesSoFar;
        
        List<DownloadListener> listeners;
        synchronized (mDownloadInfos) {
          listeners = new ArrayList<DownloadListener>(info.listeners);
        }
        for (DownloadListener listener : listeners) {
          listener.onDownloadProgress(bytesSoFar, info.totalBytes);
        }
      }
      
      // The task cancels itself once no entries remain; clearing the handle lets the next enqueue
      // schedule it again.
      synchronized (mDownloadInfos) {
        if (mDownloadInfos.size() == 0) {
          Log.e(LOG_TAG, "Stopping progress runnable, no more queued downloads.");
          mActiveProgressRunnable.cancel(false);
          mActiveProgressRunnable = null;
        }
      }
    }
    
    @TargetApi(9)
    private long getProgress(long downloadId) {
      int current = 0;
      
      if (downloadId == NO_DOWNLOAD_ID) {
        return current;
      }
      
      DownloadManager dm = (DownloadManager) mContext.getSystemService(DOWNLOAD_SERVICE);
      DownloadManager.Query query = new DownloadManager.Query();
      query.setFilterById(downloadId);
      Cursor cursor = dm.query(query);

      if (cursor.moveToFirst()) {
        int colCurrentBytes = cursor.getColumnIndex(COLUMN_BYTES_DOWNLOADED_SO_FAR);
        current = cursor.getInt(colCurrentBytes);
      }
      
      cursor.close();
      
      return current;
    }
  }
  
  /**
   * Attaches the listener to every entry carrying this id, once each.
   */
  private void addCallback(long downloadId, DownloadListener listener) {
    synchronized (mDownloadInfos) {
      for (DownloadInfo info : mDownloadInfos) {
        if (info.downloadId == downloadId) {
          if (!info.listeners.contains(listener)) {
            info.listeners.add(listener);
          }
        }
      }
    }
  }
  
  /**
   * A status equal to DownloadManager.STATUS_SUCCESSFUL (8) calls onDownloadCompleted; any other
   * value, including 0, calls onDownloadFailed. Listeners run while the lock is held.
   */
  private void invokeDownloadComplete(long downloadId, Uri localUri, DownloadState status) {
    synchronized (mDownloadInfos) {
      for (int i=0; i < mDownloadInfos.size(); i++) {
        DownloadInfo info = mDownloadInfos.get(i);
        if (info.downloadId == downloadId) {
          for (DownloadListener listener : info.listeners) {
            if (status.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
              Log.d(LOG_TAG, "Invoking download complete for " + localUri);
              listener.onDownloadCompleted(localUri);
            }
            else {
              Log.d(LOG_TAG, "Invoking download failed for " + localUri);
              listener.onDownloadFailed(status);
            }
          }
          
          mDownloadInfos.remove(i);
          // Decrementing after the removal re-examines the index the next entry shifted into.
          i--;
        }
      }
    }
  }
}
