/*
 * Brings local instant-messaging state up to date after a login, in one of two modes chosen from
 * the time since the last login and whether a base version exists. Snapshot mode sends one
 * long-retrying request for everything since the base version, buffers messages, receipts and
 * other responses, and injects them into the GlowReceiver when the request finishes. Paginate mode
 * is a step machine driven by process(): each step (subscription listing, anchor version, initial
 * sync, per-room pagination) sets a flag on success and calls process() again, which picks the
 * next step. Paginate mode broadcasts progress percentages locally, and both modes report their
 * end state through the listener's onSynced.
 */
package com.zalralix.telephony.uc.glow.im;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.zalralix.telephony.uc.glow.im.responses.GlowResponse;
import com.zalralix.telephony.uc.glow.im.responses.IMMessageResponse;
import com.zalralix.telephony.uc.glow.im.responses.IMReceiptResponse;
import com.zalralix.telephony.uc.glow.im.responses.IMResponse;
import com.zalralix.telephony.uc.logging.Log;
import com.dorranor.glowclient.GlowError;
import com.dorranor.glowclient.GlowListener;
import com.dorranor.glowclient.GlowServer;
import com.dorranor.glowclient.request.GetRequest;
import com.dorranor.glowclient.request.Request;
import com.dorranor.glowclient.response.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Encapsulates the logic used to resynchronise state since the last cache write.
 */
public class CatchupProcessor {

    // Periods of time longer than this will trigger "paginate" mode whereas period less than
    // or equal will trigger a "snapshot mode".
    public static final long PAGINATE_THRESHOLD_MS = DateUtils.DAY_IN_MILLIS * 2;

    /**
     * Intent extra holding the int sync percentage; sendProgress puts 10, 20 and 30 after the
     * paginate steps, 30 to 90 as rooms finish, then 90 and 100 at the end.
     */
    public static final String EXTRA_PROGRESS 
                 = "com.zalralix.telephony.uc.glow.im.CatchupProcessor.EXTRA_PROGRESS";
    
    /**
     * Action of the LocalBroadcastManager broadcast sent by sendProgress; only the paginate path
     * sends it, since the snapshot catchup never calls sendProgress.
     */
    public static final String BROADCAST_ACTION_GLOW_SYNC_PROGRESS
                 = "com.zalralix.telephony.uc.glow.im.CatchupProcessor.BROADCAST_ACTION_SYNC_PROGRESS";
    
    public static final String LOG_TAG = "CatchupProcessor";

    /**
     * First retry delay of the three step listeners; the delay doubles per consecutive failure and
     * is capped at one minute, e.g. 200, 400, 800 ms and so on.
     */
    public static final int BASE_RETRY_MS = 200;

    /**
     * The method used to paginate data going back in time.
     */
    public static enum CatchupMode {
        PAGINATE,
        SNAPSHOT
    }


    private GlowServer mServer;
    /**
     * Chosen once per login by calculateCatchupMode and handed back unchanged to onSynced.
     */
    private CatchupMode mCatchupMode;
    private GlowReceiver mReceiver;
    /**
     * Four-thread pool used for retry delays and handed to every RoomPaginator and to the snapshot
     * RetryingGlowListener; after stopLogin shuts it down, scheduling a retry throws
     * RejectedExecutionException, which is only logged.
     */
    private ScheduledExecutorService mExecutorService;
    private OnCatchupListener mListener;

    /**
     * Consecutive-failure count for the backoff, shared by all three step listeners;
     * SnapshotListener and AnchorVersionListener reset it on each received response.
     */
    private int mRetries = 0;

    private String mUserId;
    private String mUserMsisdn;
    
    private Context mContext;

    /**
     * Set when either mode reaches its final injection, even if stopLogin was called meanwhile.
     */
    private boolean mIsSynced = false;
    /**
     * Set by stopLogin; process() then starts nothing, and the finishing code reports "-1" instead
     * of a version.
     */
    private boolean mKilled = false;
    /**
     * Paginate-mode step flags: each in-progress flag stops process() from starting a step twice,
     * and each result flag is set by that step's listener on a clean finish so process() moves on.
     */
    private boolean mHasSnapshot = false;
    private boolean mHasInitialSync = false;

    private boolean mSnapshotInProgress = false;

    /**
     * Guards both modes against starting the final catchup more than once when process() is
     * re-entered.
     */
    private boolean mCatchupInProgress = false;
    private boolean mAnchorVerInProgress = false;
    private boolean mInitialSyncInProgress = false;
    
    // Anchor version of "now", initial sync and general versioning:
    private String mAnchorVersion = null;
    /**
     * Room ids the user subscribes to, filled by SnapshotListener; one RoomPaginator is made per
     * entry.
     */
    private List<String> mRoomIds = new ArrayList<String>();
    /**
     * Per-room buffer: the new-room response first, then metadata from the initial sync. Entries
     * are removed and injected when that room's messages are paginated; whatever is left is
     * injected by finishWithStateInjection.
     */
    private HashMap<String, ArrayList<GlowResponse>> mRoomIdToRoomInfo
        = new HashMap<String, ArrayList<GlowResponse>>();
    /**
     * Paginators still running; guarded by its own monitor because onPaginationFinished removes
     * entries from other threads. The removal that empties it triggers the final injection.
     */
    private List<RoomPaginator> mRoomPaginators = new ArrayList<RoomPaginator>();
    /**
     * Initial-sync responses that are not room metadata, held back until finishWithStateInjection.
     */
    private List<GlowResponse> mInitialSyncData = new ArrayList<GlowResponse>();

    /**
     * Guards mRoomIds and mRoomIdToRoomInfo in the synchronized blocks that read or change them.
     */
    private final Object mLock = new Object();

    /**
     * Version the client last cached up to, or "-1" when there is none; lower bound of the
     * snapshot and initial-sync requests, and also passed to each RoomPaginator.
     */
    private String mBaseVersion = null;

    /**
     * Single newest subscription entry from the anchor request, injected after all other buffered
     * data.
     */
    private GlowResponse mAnchorResponse = null;

    /**
     * Interface definition for callbacks to be invoked when the catchup process completes.
     */
    public interface OnCatchupListener {

        /**
         * Called once the processor has caught up as much as possible.
         *
         * @param mode the catchup mode that was used.
         * @param anchorVersion the version reached by the catchup, or "-1" if it was stopped.
         */
        void onSynced(CatchupMode mode, String anchorVersion);

    }

    /**
     * Initialise a processor with the given dependencies.
     *
     * @param server the GlowServer to use for sending requests.
     * @param feedReceiver the receiver to pass processed uncached responses to.
     */
    public CatchupProcessor(GlowServer server, GlowReceiver feedReceiver, String userId, String userMsisdn, Context context) {
        mServer = server; 
        mReceiver = feedReceiver; 
        // The pool is not recreated anywhere in this class, so once stopLogin shuts it down every
        // later retry is rejected.
        mExecutorService = Executors.newScheduledThreadPool(4);
        mUserId = userId;
        mUserMsisdn = userMsisdn;
        mContext = context;
    }

    /**
     * True once either mode has done its final injection.
     */
    public boolean isSynced() {
        return mIsSynced;
    }

    /**
     * Cancels an ongoing login: marks the processor killed, cancels each running paginator under
     * the list's monitor, and interrupts pool tasks through shutdownNow. Finish paths that still
     * run afterwards see mKilled and report "-1".
     */
    public void stopLogin() {

        mKilled = true;

        synchronized (mRoomPaginators) {
            for (RoomPaginator paginator : mRoomPaginators) {
                paginator.cancelPagination();
            }
        }
        mExecutorService.shutdownNow();
    }

    /**
     * Entry point for a catchup. A null base version or a zero timestamp both mean no usable
     * cache, so the base becomes "-1", which forces paginate mode. mBaseVersion must be stored
     * before calculateCatchupMode, which reads it.
     */
    public void login(String baseVer, long lastLoginTimestamp, OnCatchupListener listener) {

        if (baseVer == null || lastLoginTimestamp == 0) {
            baseVer = "-1";
        }

        mBaseVersion = baseVer;

        Log.i(LOG_TAG, "login() with baseVer:" + baseVer);

        mCatchupMode = calculateCatchupMode(lastLoginTimestamp);
        mListener = listener;

        process();
    }
    
    /**
     * Broadcasts a progress percentage locally; only the paginate steps and
     * finishWithStateInjection call it.
     */
    private void sendProgress(int sycnProgress){
        Intent intent = new Intent(BROADCAST_ACTION_GLOW_SYNC_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS, sycnProgress);
        Log.i(LOG_TAG, "GLOW_SYNC_PROGRESS = "+sycnProgress+"%");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

    }

    /**
     * Runs whichever step is next. Snapshot mode starts its single catchup request. Paginate mode
     * goes subscription listing, anchor version, initial sync, then one paginator per room; each
     * listener calls back here on success, and the in-progress flags make a repeated call skip a
     * step that is already running.
     */
    private void process() {

        if (mKilled) {
            Log.d(LOG_TAG, "Processor stopping.");
        }
        else if (mCatchupMode == CatchupMode.SNAPSHOT) {
            if (!mCatchupInProgress) {
                mCatchupInProgress = true;
                catchupWithSnapshot();
            }
            else {
                Log.d(LOG_TAG, "Snapshot catchup in progress.");
            }
        } else {

            // Each later paginate step needs the result of an earlier one, e.g. the initial sync
            // uses mAnchorVersion as its upper bound.
            if (!mHasSnapshot) {
                if (!mSnapshotInProgress) {
                    getSnapshot();
                }
            } else {

                Log.d(LOG_TAG, "Have subscription snapshot.");

                if (mAnchorVersion == null) {
                    if (!mAnchorVerInProgress) {
                        getAnchorVersion();
                    }
                } else {
                    Log.d(LOG_TAG, "Have anchor version " + mAnchorVersion);
                    
                    if (!mHasInitialSync) {
                        if (!mInitialSyncInProgress) {
                            getInitialSync();
                        }
                    } else {
                        
                        Log.d(LOG_TAG, "Have initial sync info.");
                        
                        if (!mCatchupInProgress) {
                            
                            mCatchupInProgress = true;
                            
                            synchronized (mLock) {

                                // No subscribed rooms means nothing to paginate, so finish at once
                                // with the buffered state.
                                if (mRoomIds.size() == 0) {
                                    finishWithStateInjection();
                                } else {
                            
                                    // All paginators are created and registered before any starts,
                                    // so a room that finishes early cannot see an empty list and
                                    // trigger the final injection while others are still to be
                                    // added.
                                    for (String roomId : mRoomIds) {
                                        
                                        RoomPaginator paginator = new RoomPaginator(mServer,
                                                                                    roomId,
                                                                                    mAnchorVersion,
                                                                                    mBaseVersion);
                                        paginator.setGetMetadata(false);
                                        paginator.setExecutorService(mExecutorService);

                                        synchronized (mRoomPaginators) {
                                            mRoomPaginators.add(paginator);
                                        }                                            
                                    }
                                    
                                    // Iterates a copy because onPaginationFinished removes
                                    // paginators from mRoomPaginators, possibly while this loop is
                                    // still running.
                                    for (RoomPaginator paginator : new ArrayList<RoomPaginator>(mRoomPaginators)) {
                                        paginateRoom(paginator);
                                    }                                    
                                }
                            }
                        }
                        else {
                            Log.d(LOG_TAG, "Paginate catchup in progress.");
                        }
                    }
                }
            }
        }
    }

    /**
     * Inject all buffered responses and finish.
     */
    private void finishWithStateInjection() {

        // Reached either directly when there are no rooms or from the room whose paginator
        // finishes last. Room info not already taken by onMessagesPaginated is injected first as
        // historical, then the non-room initial-sync data, then the anchor response.
        sendProgress(90);
        for (ArrayList<GlowResponse> resList : mRoomIdToRoomInfo.values()) {
            for (GlowResponse res : resList) {
                res.setSendResponses(true);
                res.setHistorical(true);
                mReceiver.injectMessage(res);
            }
        }

        // Buffered initial sync data:
        for (GlowResponse bufferedResponse : mInitialSyncData) {
            mReceiver.injectMessage(bufferedResponse);
        }

        if (mAnchorResponse != null) {
            mReceiver.injectMessage(mAnchorResponse);
        }

        // Set before the listener runs so isSynced() already returns true inside onSynced.
        mIsSynced = true;
        sendProgress(100);

        if (mKilled) {
            Log.w(LOG_TAG, "Killed in the middle of first login - onSynced with -1.");
            mListener.onSynced(mCatchupMode, "-1");
        }
        else {
            mListener.onSynced(mCatchupMode, mAnchorVersion);
        }
    }

    /**
     * Requests the user's base directory listing, which SnapshotListener sorts into rooms and
     * subscriptions. The runnable runs at once on this thread and is also handed to the listener,
     * so a retry rebuilds both the request and a fresh listener.
     */
    private void getSnapshot() {

        mSnapshotInProgress = true;

        Runnable r = new Runnable() {
                @Override
                public void run() {
                    GetRequest get = mServer.getRequestFactory()
                            .createGetRequest(GlowPathUtils.getBaseUsersDirectory(mUserId),
                                              new SnapshotListener(this));

                    mServer.send(get);
                }
            };

        r.run();
    }

    /**
     * Snapshot-mode catchup: one GET on the subscription path from baseVer, retried without limit
     * by RetryingGlowListener on the shared pool, with 404 listed as an allowed data error code.
     * The anonymous listener buffers every response and injects only in onFinish.
     */
    private void catchupWithSnapshot() {

        GlowRequest req = new GlowRequest(GlowPathUtils.getBaseSubscriptionPath(mUserId),
                                          null,
                                          null, 
                                          GlowRequest.RequestType.GET,
                                          GlowRequest.RequestCategory.UNKNOWN);

        RetryingGlowListener listener = new RetryingGlowListener(mServer,
                                                                 req);

        listener.addQueryParameter("follow", "snapshot");
        listener.addQueryParameter("baseVer", mBaseVersion);

        listener.addAllowedDataErrorResponseCode(404);

        listener.setMaxRetries(Integer.MAX_VALUE);
        listener.setExecutorService(mExecutorService);

        Log.d(LOG_TAG, "catchupWithSnapshot - " + listener);

        listener.send(new RetryingGlowListener.OnGlowRequestFinishListener() {

                // Messages keyed by global id in arrival order, so receipts arriving later can
                // update their delivered or read state before injection.
                private Map<String, Message> mMessagesToInject = new LinkedHashMap<String, Message>();
                // Newest message body per room; a later message in the same room replaces the
                // earlier value but keeps the room's first position in the map.
                private Map<String, IMMessageResponse> mLatestMessageBodiesToNotify = new LinkedHashMap<String, IMMessageResponse>();
                // Responses not consumed as messages or matched receipts: orphan receipts, other
                // response types and any response that failed to parse.
                private List<GlowResponse> mResponsesToInject = new ArrayList<GlowResponse>();

                // Version of the most recent response received; becomes the reported version in
                // onFinish.
                private String mLatestVersion = null;

                @Override
                public void onComplete(GlowRequest glowRequest, Request request, Response response) {

                    // Read before any filtering, so even ignored messages advance the version.
                    mLatestVersion = response.getVersion();

                    // Create an IM response to help process orphans:
                    try {

                        IMResponse imResponse = IMResponse.createResponse(
                            new GlowResponse(request, response, false, true), mUserId, mUserMsisdn);

                        if (imResponse instanceof IMMessageResponse) {

                            Message incomingMessage = ((IMMessageResponse) imResponse).getMessage();

                            // Ignored messages are dropped entirely: neither stored nor buffered
                            // as plain responses.
                            if (Message.shouldIgnore(incomingMessage)) {
                                return;
                            }

                            mMessagesToInject.put(incomingMessage.getGlobalId(), incomingMessage);
                            ((IMMessageResponse) imResponse).setShouldMakeNotification(false);

                            mLatestMessageBodiesToNotify.put(incomingMessage.getRoomId(),
                                                             (IMMessageResponse) imResponse);
                            return;
                        }
                        else if (imResponse instanceof IMReceiptResponse) {

                            IMReceiptResponse receipt = (IMReceiptResponse) imResponse;

                            // Feedback: Catch up on message state:
                            Message msg =
                                mMessagesToInject
                                .get(Message.getGlobalMessageId(receipt.getMessageId(),
                                                                receipt.getSenderId(),
                                                                receipt.getRoomId()));

                            // A receipt is consumed only when its message appeared earlier in this
                            // snapshot; otherwise it falls through and is buffered as a plain
                            // response.
                            if (msg != null) {

                                if (receipt.getReceiptType() == IMReceiptResponse.ReceiptType.DELIVERY) {
                                    msg.addDeliveredFeedback(receipt.getReceiptSenderUcid(),
                                                             response.getTimestamp());
                                }
                                else if (receipt.getReceiptType() == IMReceiptResponse.ReceiptType.READ) {
                                    msg.addReadFeedback(receipt.getReceiptSenderUcid(),
                                                        response.getTimestamp());
                                }

                                // Keep notifications in sync with state:
                                if (receipt.isReceiptSentByUs()) {

                                    // For receipts sent by this user, the room's newest body is
                                    // changed only when the receipt refers to that exact message:
                                    // path field 1 holds its sender id and field 2 its message id.
                                    IMMessageResponse imMessageResponse =
                                        mLatestMessageBodiesToNotify.get(receipt.getRoomId());

                                    if (imMessageResponse != null) {

                                        // Only delete the message body notification if it is for the latest message:
                                        GlowPathUtils.GlowPath messageBodyPath =
                                            GlowPathUtils
                                            .analyseGlowPath(imMessageResponse.getResponse()
                                                             .getResponse().getPath());

                                        String msgBodyMid = messageBodyPath.mFields.get(2);
                                        String msgBodySenderId = messageBodyPath.mFields.get(1);

                                        if (receipt.getSenderId().equals(msgBodySenderId) &&
                                            receipt.getMessageId().equals(msgBodyMid)) {

                                            imMessageResponse.setShouldMakeNotification(false);

                                            // A read receipt additionally marks the room summary
                                            // as read.
                                            if (receipt.getReceiptType() == IMReceiptResponse.ReceiptType.READ) {
                                                imMessageResponse.setShouldMarkAsReadInSummary(true);
                                            }

                                            // Apply modifications:
                                            mLatestMessageBodiesToNotify
                                                .put(receipt.getRoomId(),
                                                     imMessageResponse);
                                        }
                                    }
                                }
                                // Matched receipts end here and are not buffered.
                                return;
                            }
                            else {
                                Log.d(LOG_TAG,
                                      "catchupWithSnapshot: Unknown global id " +
                                      Message.getGlobalMessageId(receipt.getMessageId(),
                                                                 receipt.getSenderId(),
                                                                 receipt.getRoomId()) +
                                      " : Got orphan feedback " + response.getPath());
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.e(LOG_TAG, "Unable to process response: " + response.getPath());
                    }

                    // Reached by orphan receipts, non-IM responses and responses whose parsing
                    // threw.
                    mResponsesToInject.add(new GlowResponse(request, response, true, true));                    
                }

                @Override
                public void onFinish(GlowRequest glowRequest, Request request) {

                    // Injection order: buffered plain responses, then messages carrying the
                    // applied receipts, then the newest body per room.
                    Log.i(LOG_TAG, "onFinish catchup with snapshot. Responses:" +
                          mResponsesToInject.size() + " Messages:" +
                          mMessagesToInject.size());

                    // First inject the notifications:
                    for (GlowResponse buf : mResponsesToInject) {
                        mReceiver.injectMessage(buf);
                    }

                    // Inject all the required messages and modify the notifications:
                    if (mMessagesToInject.size() > 0) {
                        mReceiver.injectMessages(mMessagesToInject.values());
                    }

                    // Apply man-in-the-middle changes to internal state
                    // and send notifications:
                    for (IMResponse imResponse : mLatestMessageBodiesToNotify.values()) {
                        mReceiver.injectIMResponse(imResponse);
                    }

                    mIsSynced = true;

                    if (mKilled) {

                        Log.w(LOG_TAG, "Killed in the middle of catchup via snapshot login - onSynced with -1.");                        
                        mListener.onSynced(mCatchupMode, "-1");

                    } else {

                        // No response arrived, so the catchup stays at the base version, e.g. base
                        // "57" is reported as "57".
                        if (mLatestVersion == null) {
                            
                            // Didn't get anything back. Use the base version:
                            mLatestVersion = mBaseVersion;
                        }

                        mListener.onSynced(mCatchupMode, mLatestVersion);
                    }
                }

                @Override
                public void onFailed(GlowRequest glowRequest, Request request) {
                    // Only logs; onSynced is not called from this path.
                    Log.e(LOG_TAG, "Failed to catchup via snapshot: " + glowRequest.getRelativePath());
                }
            });
    }

    /**
     * Fetches the single newest subscription entry, reading from NOW back towards START with limit
     * 1; its version becomes the upper bound for the initial sync and the paginators.
     */
    private void getAnchorVersion() {

        mAnchorVerInProgress = true;

        Runnable r = new Runnable() {
                @Override
                public void run() {
                    GetRequest get = mServer.getRequestFactory()
                            .createGetRequest(GlowPathUtils.getBaseSubscriptionPath(mUserId),
                                              new AnchorVersionListener(this));

                    get.addHeader("follow", "snapshot");
                    get.addHeader("from", "NOW");
                    get.addHeader("to", "START");
                    get.addHeader("dir", "b");
                    get.addHeader("limit", "1");

                    mServer.send(get);
                }
            };

        r.run();
    }

    /**
     * Fetches initial-sync data. With a base version the range runs forward to the anchor, e.g.
     * base "120" and anchor "180" give from ver:120 to ver:180; with "-1" no bounds are sent and
     * the whole path is requested.
     */
    private void getInitialSync() {

        mInitialSyncInProgress = true;

        Runnable r = new Runnable() {
                @Override
                public void run() {
                    GetRequest get = mServer.getRequestFactory()
                            .createGetRequest(GlowPathUtils.getInitialSyncSubscriptionPath(mUserId),
                                              new InitialSyncListener(this));

                    get.addHeader("follow", "snapshot");

                    if (!"-1".equals(mBaseVersion)) {

                        // Only include bounds if we have a base version to start from:
                        get.addHeader("from", "ver:" + mBaseVersion);
                        get.addHeader("to", "ver:" + mAnchorVersion);
                        get.addHeader("dir", "f");
                    }
                    
                    Log.d(LOG_TAG, "Initial sync: " + get.getFullPath());

                    mServer.send(get);
                }
            };

        r.run();
    }

    /**
     * Paginate when the last login is more than two days old or there is no base version;
     * otherwise snapshot. A login 49 hours ago gives PAGINATE, while one 47 hours ago with base
     * "42" gives SNAPSHOT; exactly 48 hours still gives SNAPSHOT because the test is strict.
     */
    private CatchupMode calculateCatchupMode(long lastLoginTimestamp) {

        long now = System.currentTimeMillis();

        CatchupMode mode = CatchupMode.SNAPSHOT;

        if (now - lastLoginTimestamp > PAGINATE_THRESHOLD_MS ||
            "-1".equals(mBaseVersion)) {
            mode = CatchupMode.PAGINATE;
        }

        Log.i(LOG_TAG, "calculateCatchupMode = " + mode.name() + " with now=" + now +
              " lastLogin=" + lastLoginTimestamp + " baseVer:" + mBaseVersion);

        return mode;
    }

    /**
     * Starts one room's pagination with a listener that holds that room's parsed messages and
     * earliest version; both are injected when the room finishes.
     */
    private void paginateRoom(final RoomPaginator paginator) {

        paginator.paginate(new RoomPaginator.OnPaginatedListener() {

                // This room's messages by global id, so feedback paginated later can be applied
                // before injection.
                private Map<String, Message> mStoredMessages = new LinkedHashMap<String, Message>();

                // Marker response carrying the earliest paginated version for the room's messages
                // folder; replaced on each message page.
                private GlowResponse mEarliestVersionResponse = null;

                @Override
                public void onMetadataDownloaded(String roomId, List<GlowResponse> responses) {
                    // Nothing to do.
                }

                @Override
                public void onMessagesPaginated(String roomId, List<GlowResponse> responses,
                                                String earliestVersion) {

                    Log.d(LOG_TAG, "onPaginated " + roomId + " with " + responses.size() +
                          " message body responses. (earliest=" + earliestVersion + ")");

                    ArrayList<GlowResponse> roomResponses;
                    
                    // Taking the room's buffered info out under mLock means it is injected here
                    // once and not again by finishWithStateInjection.
                    synchronized (mLock) {
                        roomResponses = mRoomIdToRoomInfo.remove(roomId);
                    }

                    if (roomResponses != null) {

                        for (GlowResponse roomData : roomResponses) {
                            roomData.setHistorical(true);
                            mReceiver.injectMessage(roomData);
                        }
                    }

                    // Only the first message that is not ignored is injected straight away,
                    // without a notification and marked read in the summary; isFirst stays true
                    // past responses that are not messages or that throw.
                    boolean isFirst = true;

                    for (GlowResponse glowResponse : responses) {

                        if (glowResponse.getResponse() != null) {

                            if (isFirst) {
                            	try {
                                    glowResponse.setSendResponses(false);
                                    IMResponse imResponse = IMResponse.createResponse(glowResponse, mUserId, mUserMsisdn);
                                    if (imResponse instanceof IMMessageResponse) {
                                    	
                                    	IMMessageResponse imMessage = (IMMessageResponse) imResponse;
                                    	if (Message.shouldIgnore(imMessage.getMessage())){
                                    	    // The continue skips the rest of this response too, so
                                    	    // an ignored first message is neither injected nor
                                    	    // stored.
                                    	    continue;
                                    	}
                            		
                                    	imMessage.setShouldMakeNotification(false);
                                    	imMessage.setShouldMarkAsReadInSummary(true);
                                    	
                                    	mReceiver.injectIMResponse(imMessage);
                                    	isFirst = false;
                                    }
                                }
                                catch (Exception e) {
                                    Log.e(LOG_TAG, "Cannot process " + roomId + " first msg: " + e);
                                }
                            }

                            // Every non-ignored message, the first one included, is also stored
                            // for the batch injection at finish.
                            Message incomingMessage = null;

                            try {
                                // Parse the meat:
                                incomingMessage = new Message(glowResponse.getResponse(), mUserId);
                            }
                            catch (Exception e) {
                                Log.e(LOG_TAG, "Unable to create message from: " + glowResponse.getResponse());
                            }
                            if (incomingMessage != null && !Message.shouldIgnore(incomingMessage)) {
                                mStoredMessages.put(incomingMessage.getGlobalId(), incomingMessage);
                            }
                        }
                    }

                    // Record the earliest paginated version for this room:
                    mEarliestVersionResponse = new GlowResponse(null,
                                                                new Response(GlowPathUtils.getMessagesFolderForRoom(roomId),
                                                                             null,
                                                                             earliestVersion,
                                                                             null),
                                                                true,
                                                                true);
                }

                @Override
                public void onFeedbackPaginated(String roomId, List<GlowResponse> responses,
                                                String earliestVersion) {

                    Log.d(LOG_TAG, "onPaginated " + roomId + " with " + responses.size() +
                          " feedback responses. (earliest=" + earliestVersion + ")");

                    // Receipts whose message is not among this room's stored messages are
                    // collected and injected as one batch.
                    Collection<IMResponse> orphanFeedback = new ArrayList<IMResponse>();
                    
                    for (GlowResponse glowResponse : responses) {

                        Response response = glowResponse.getResponse();

                        if (response != null) {

                            try {

                                IMResponse imResponse = IMResponse.createResponse(glowResponse,
                                                                                  mUserId,
                                                                                  mUserMsisdn);

                                if (imResponse instanceof IMReceiptResponse) {

                                    IMReceiptResponse receipt = (IMReceiptResponse) imResponse;

                                    // Feedback: Catch up on message state:
                                    Message msg =
                                        mStoredMessages
                                        .get(Message.getGlobalMessageId(receipt.getMessageId(),
                                                                        receipt.getSenderId(),
                                                                        receipt.getRoomId()));

                                    // The lookup key is built from message id, sender id and room
                                    // id in the same way as the keys of mStoredMessages.
                                    if (msg == null) {
                                        orphanFeedback.add(receipt);
                                    }
                                    else {

                                        if (receipt.getReceiptType() == IMReceiptResponse.ReceiptType.DELIVERY) {
                                            msg.addDeliveredFeedback(receipt.getReceiptSenderUcid(),
                                                                     response.getTimestamp());
                                        }
                                        else if (receipt.getReceiptType() == IMReceiptResponse.ReceiptType.READ) {
                                            msg.addReadFeedback(receipt.getReceiptSenderUcid(),
                                                                response.getTimestamp());
                                        }
                                    }
                                }
                                else {
                                    Log.e(LOG_TAG, "Unrecognised feedback: " + response.getPath());
                                }
                            }
                            catch (Exception e) {
                                Log.w(LOG_TAG, "Cannot parse feedback " + response.getPath() +
                                      " because: " + e);
                            }
                        }
                    }

                    Log.d(LOG_TAG, "Got " + orphanFeedback.size() + " orphan feedbacks for room " + roomId);
                    // Called even when no orphans were found.
                    mReceiver.injectBulkResponses(orphanFeedback);
                }

                @Override
                public void onFailed(String roomId, boolean isGlowDataError) {
                    // Only logs; progress and the final injection depend on onPaginationFinished.
                    Log.w(LOG_TAG, "onFailed pagination for " + roomId + " DataError:" + isGlowDataError);
                }

                @Override
                public void onPaginationFinished(String roomId) {

                    // Removal and the remaining count are read under one lock, so only one room
                    // can see the list empty and run the final injection.
                    int roomsRemaining;
                    boolean isLast;
                    synchronized (mRoomPaginators) {
                        mRoomPaginators.remove(paginator);
                        roomsRemaining = mRoomPaginators.size();
                        isLast = (mRoomPaginators.size() == 0);
                    }

                    int totalRooms = mRoomIds.size();
                    // Each finished room adds 60/totalRooms percent above 30. With 4 rooms, after
                    // the first finishes 3 remain, roomsDone is 1, the weight is 15 and progress
                    // is 45; the last room gives 90. The zero-room guard avoids dividing by zero.
                    float roomProgressWeight = (totalRooms == 0) ? 60 : (float) (60.0 / (float)totalRooms);
                    int roomsDone = totalRooms - roomsRemaining;
                    
                    // Each room contributes about 60/totalRooms percent towards the total progress.
                    // Rooms done is from 1 to totalRooms.
                    // We want to send progress from 30% of overall progress:
                    sendProgress(30 + (int)(roomsDone * roomProgressWeight));
                    
                    // This room's messages go in after its feedback was applied and before its
                    // earliest-version marker.
                    if (mStoredMessages.size() > 0) {
                        mReceiver.injectMessages(mStoredMessages.values());
                    }

                    if (mEarliestVersionResponse != null) {
                        mReceiver.injectMessage(mEarliestVersionResponse);
                    }

                    if (isLast) {
                        finishWithStateInjection();
                    }
                }
            });
    }

    /**
     * Handles the base directory listing for paginate mode: collects subscribed room ids and
     * new-room notifications, and on a clean finish marks the listing done and re-enters
     * process().
     */
    private class SnapshotListener implements GlowListener {

        /**
         * Upper bound of the retry delay, 60000 ms.
         */
        public static final int ONE_MINUTE_MS = 1000 * 60;
        /**
         * Set on any error; a listener that saw an error does not advance on onFinish, which
         * leaves that to the listener the retry creates.
         */
        private boolean mHasSeenError = false;
        private Runnable mRunnable;

        public SnapshotListener(Runnable runnable) {
            mRunnable = runnable;
            // Each new listener, including one made by a retry, empties the room buffers so a
            // retried listing does not add entries twice.
            synchronized (mLock) {
                mRoomIdToRoomInfo.clear();
                mRoomIds.clear();
            }
        }

        @Override
        public void onFinish() {

            if (!mHasSeenError) {

                Log.i(LOG_TAG, "SnapshotListener - onFinish success!");

                mHasSnapshot = true;
                sendProgress(10);
                
                process();
            }
        }

        @Override
        public void onComplete(Request request, Response response) {

            mRetries = 0;

            Log.d(LOG_TAG, "onComplete path: " + response.getPath());

            try {
                GlowPathUtils.GlowPath path = GlowPathUtils.analyseGlowPath(response.getPath());

                // Both a missing body and the literal text "null" count as a deleted entry.
                boolean deleted = ((response.getData() == null) ||
                                   (response.getData().equals("null")));

                if (deleted) {
                    Log.d(LOG_TAG, "Ignoring deleted data: " + response.getPath());
                }
                else {

                    if (path.mType == GlowPathUtils.GlowPath.GlowPathType.NEW_ROOM) {

                        // Field 0 of a new-room path is the room id; rooms that fail the check
                        // against the user id are skipped.
                        if (!GlowPathUtils.isValidRoomId(mUserId, path.mFields.get(0))) {

                            Log.e(LOG_TAG, "New room notification to " + path.mFields.get(0) +
                                  " does not match our UCID: " + mUserId + ". Ignoring.");
                        }
                        else {

                            synchronized (mLock) {

                                String roomId = path.mFields.get(0);
                                ArrayList<GlowResponse> responses = mRoomIdToRoomInfo.get(roomId);

                                // The new-room response should be the room's first entry;
                                // initial-sync metadata is placed after it.
                                if (responses == null) {
                                    responses = new ArrayList<GlowResponse>();
                                } else {
                                    Log.e(LOG_TAG, "Expected no responses for " + roomId +
                                          " but have " + responses.size());
                                }

                                responses.add(new GlowResponse(request, response, true, false));

                                mRoomIdToRoomInfo.put(roomId, responses);
                            }
                        }
                    } else if (path.mType == GlowPathUtils.GlowPath.GlowPathType.SUBSCRIPTION) {

                        // Only subscriptions that map to a room id count; the rest are skipped
                        // without logging.
                        String roomId = GlowPathUtils.getRoomIdForSubscription(path.mFields.get(0));

                        if (roomId != null) {

                            Log.d(LOG_TAG, "SUBSCRIPTION TO " + roomId);

                            if (!GlowPathUtils.isValidRoomId(mUserId, roomId)) {

                                Log.e(LOG_TAG, "Subscription to " + roomId +
                                      " does not match our UCID: " + mUserId + ". Ignoring.");
                            }
                            else {

                                synchronized (mLock) {
                                    mRoomIds.add(roomId);
                                }
                            }
                        }
                    }
                }
            }
            catch (IllegalArgumentException e) {
                Log.w(LOG_TAG, "SnapshotListener - Cannot parse response path: " + e);
            }
        }

        @Override
        public void onGlowDataError(Request request, GlowError error) {

            // Backoff from the shared retry count: with mRetries at 0 the delay is 200 ms, at 4 it
            // is 3200 ms, and from 9 on it is capped at 60000 ms.
            int sleepTimeMs = (int) (BASE_RETRY_MS * Math.pow(2, mRetries));

            if (sleepTimeMs > ONE_MINUTE_MS) {
                sleepTimeMs = ONE_MINUTE_MS;
            }

            Log.e(LOG_TAG, error + " SnapshotListener onDataError - Retry in " + sleepTimeMs + "ms");

            try {
                // The stored runnable rebuilds the request with a fresh listener; if stopLogin has
                // shut the pool down, the retry is dropped and only logged.
                mExecutorService.schedule(mRunnable,
                                          sleepTimeMs,
                                          TimeUnit.MILLISECONDS);
            }
            catch (RejectedExecutionException ree) {
                Log.e(LOG_TAG, "Failed to reschedule runnable " + ree);
            }

            mRetries++;
            mHasSeenError = true;
        }

        @Override
        public void onNetworkError(Request request, GlowError error) {

            int sleepTimeMs = (int) (BASE_RETRY_MS * Math.pow(2, mRetries));

            if (sleepTimeMs > ONE_MINUTE_MS) {
                sleepTimeMs = ONE_MINUTE_MS;
            }

            Log.e(LOG_TAG, error + " SnapshotListener onNetworkError - Retry in " + sleepTimeMs + "ms");

            try {
                mExecutorService.schedule(mRunnable,
                                          sleepTimeMs,
                                          TimeUnit.MILLISECONDS);
            }
            catch (RejectedExecutionException ree) {
                Log.e(LOG_TAG, "Failed to reschedule runnable " + ree);
            }

            mRetries++;
            mHasSeenError = true;
        }
    }

    /**
     * Handles the anchor-version request: keeps the newest entry's response and version, defaults
     * to "-1" when none arrived, then re-enters process().
     */
    private class AnchorVersionListener implements GlowListener {

        private boolean mHasSeenError = false;
        private Runnable mRunnable;
        public static final int ONE_MINUTE_MS = 1000 * 60;

        public AnchorVersionListener(Runnable runnable) {
            mRunnable = runnable;
        }

        @Override
        public void onFinish() {

            if (!mHasSeenError) {

                Log.i(LOG_TAG, "AnchorVersionListener - onFinish success!");

                // If there were no items in the profile yet, use -1.
                if (mAnchorVersion == null) {
                    // process() only moves past this step once mAnchorVersion is non-null, so an
                    // empty feed still needs a value.
                    mAnchorVersion = "-1";
                }

                sendProgress(20);
                process();
            }
        }

        @Override
        public void onComplete(Request request, Response response) {

            mRetries = 0;

            // Kept whole so finishWithStateInjection can inject it after all other data.
            mAnchorResponse = new GlowResponse(request,
                                               response,
                                               true,
                                               true);

            // With limit 1 at most one response is expected; if more arrive, the last one wins.
            mAnchorVersion = response.getVersion();
        }

        @Override
        public void onGlowDataError(Request request, GlowError error) {

            int sleepTimeMs = (int) (BASE_RETRY_MS * Math.pow(2, mRetries));

            if (sleepTimeMs > ONE_MINUTE_MS) {
                sleepTimeMs = ONE_MINUTE_MS;
            }

            Log.e(LOG_TAG, error + " AnchorVersionListener onDataError - Retry in " + sleepTimeMs + "ms");

            try {
                mExecutorService.schedule(mRunnable,
                                          sleepTimeMs,
                                          TimeUnit.MILLISECONDS);
            }
            catch (RejectedExecutionException ree) {
                Log.e(LOG_TAG, "Failed to reschedule runnable " + ree);
            }

            mRetries++;
            mHasSeenError = true;
        }

        @Override
        public void onNetworkError(Request request, GlowError error) {

            int sleepTimeMs = (int) (BASE_RETRY_MS * Math.pow(2, mRetries));

            if (sleepTimeMs > ONE_MINUTE_MS) {
                sleepTimeMs = ONE_MINUTE_MS;
            }

            Log.e(LOG_TAG, error + " AnchorVersionListener onNetworkError - Retry in " + sleepTimeMs + "ms");

            try {
                mExecutorService.schedule(mRunnable,
                                          sleepTimeMs,
                                          TimeUnit.MILLISECONDS);
            }
            catch (RejectedExecutionException ree) {
                Log.e(LOG_TAG, "Failed to reschedule runnable " + ree);
            }

            mRetries++;
            mHasSeenError = true;
        }

    }

    /**
     * Handles the initial-sync stream: room metadata is added to that room's buffer, everything
     * else goes into mInitialSyncData, and a clean finish marks the step done and re-enters
     * process().
     */
    private class InitialSyncListener implements GlowListener {

        private boolean mHasSeenError = false;
        private Runnable mRunnable;
        public static final int ONE_MINUTE_MS = 1000 * 60;

        public InitialSyncListener(Runnable runnable) {
            mRunnable = runnable;
        }

        @Override
        public void onFinish() {

            // After an error the buffered non-room data is cleared, since the retry fetches the
            // stream again.
            if (!mHasSeenError) {

                Log.i(LOG_TAG, "InitialSyncListener - onFinish success!");

                mHasInitialSync = true;
                sendProgress(30);
                process();
            }
            else {

                // Back off.... fetch again later:
                mInitialSyncData.clear();
            }
        }

        @Override
        public void onComplete(Request request, Response response) {

            // Treat rooms carefully.
            try {
                GlowPathUtils.GlowPath gPath = GlowPathUtils.analyseGlowPath(response.getPath());
                switch (gPath.mType) {
                    case ROOM_METADATA_GROUP_ICON:
                    case ROOM_METADATA_TOPIC:
                    case ROOM_METADATA_USERS:
                        String roomId = gPath.mFields.get(0);
                        // Metadata normally follows the room's new-room entry from
                        // SnapshotListener; if that entry is missing, a list is created so the
                        // metadata is still injected.
                        ArrayList<GlowResponse> responses = mRoomIdToRoomInfo.get(roomId);
                        if (responses == null) {
                            Log.w(LOG_TAG, "Expected room notification to already exist for room " + roomId +
                                  " but apparently not.");
                            responses = new ArrayList<GlowResponse>();
                            mRoomIdToRoomInfo.put(roomId, responses);
                        }

                        GlowResponse glowResponse = new GlowResponse(request,
                                                                     response,
                                                                     true,
                                                                     false);

                        // Topic and group icon go right after the new-room entry at index 1, or at
                        // index 0 if the list is empty; users go to the end. Example: [newRoom,
                        // users] plus a topic becomes [newRoom, topic, users].
                        if (gPath.mType == GlowPathUtils.GlowPath.GlowPathType.ROOM_METADATA_TOPIC ||
                            gPath.mType == GlowPathUtils.GlowPath.GlowPathType.ROOM_METADATA_GROUP_ICON) {
                            // Topic (subject) or group picture should be injected to rooms first if present:
                            responses.add(((responses.size() == 0) ? 0 : 1), glowResponse);
                        }
                        else {
                            responses.add(glowResponse);
                        }
                        break;
                    default:
                        // Store everything else for later injection.
                        mInitialSyncData.add(new GlowResponse(request, response, true, true));
                        break;
                }
            }
            catch (Exception e) {
                // Responses whose path cannot be read are kept as plain initial-sync data rather
                // than lost.
                Log.e(LOG_TAG, "Unable to read initial sync data: " + (response == null ?
                      "no response" : response.getPath()));

                // Store everything else for later injection.
                mInitialSyncData.add(new GlowResponse(request, response, true, true));
            }
        }

        @Override
        public void onGlowDataError(Request request, GlowError error) {
            
            // A 400 is logged as success: no retry and no error flag, so a following onFinish
            // still marks the step done.
            if (error.getCode() == 400) {

                Log.i(LOG_TAG, "InitialSyncListener - onFinish success! (treating 400 as OK)");
            }
            else {

                int sleepTimeMs = (int) (BASE_RETRY_MS * Math.pow(2, mRetries));

                if (sleepTimeMs > ONE_MINUTE_MS) {
                    sleepTimeMs = ONE_MINUTE_MS;
                }

                Log.e(LOG_TAG, error + " InitialSyncListener onDataError - Retry in " + sleepTimeMs + "ms");
                try {
                    mExecutorService.schedule(mRunnable,
                            sleepTimeMs,
                            TimeUnit.MILLISECONDS);
                }
                catch (RejectedExecutionException ree) {
                    Log.e(LOG_TAG, "Failed to reschedule runnable " + ree);
                }

                mRetries++;
                mHasSeenError = true;
            }
        }

        @Override
        public void onNetworkError(Request request, GlowError error) {

            int sleepTimeMs = (int) (BASE_RETRY_MS * Math.pow(2, mRetries));

            if (sleepTimeMs > ONE_MINUTE_MS) {
                sleepTimeMs = ONE_MINUTE_MS;
            }

            Log.e(LOG_TAG, error + " InitialSyncListener onNetworkError - Retry in " + sleepTimeMs + "ms");

            try {
                mExecutorService.schedule(mRunnable,
                                          sleepTimeMs,
                                          TimeUnit.MILLISECONDS);
            }
            catch (RejectedExecutionException ree) {
                Log.e(LOG_TAG, "Failed to reschedule runnable " + ree);
            }

            mRetries++;
            mHasSeenError = true;
        }
    }
}
