package com.zalralix.telephony.uc.glow.im;

import com.zalralix.telephony.uc.glow.im.responses.GlowResponse;
import com.zalralix.telephony.uc.logging.Log;
import com.dorranor.glowclient.GlowServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Room message pagination helper class
 */
public class RoomPaginator {
    public static final String LOG_TAG = "RoomPaginator";
    private GlowServer mServer;
    private PaginationParameters mPaginationParameters;
    private ScheduledExecutorService mExecutorService = null;

    /**
     * Set from the newest and oldest versions of the last non-empty messages page, and used as the
     * range of the chained feedback request.
     */
    private String mEarliestMessageVersion = null;
    private String mMostRecentMessageVersion = null;
    private OnPaginatedListener mListener;
    private String mRoomId;
    /**
     * Per-request retry limit handed to each RetryingGlowListener. Integer.MAX_VALUE means retry
     * indefinitely until setMaxRetries() lowers it.
     */
    private int mMaxRetries = Integer.MAX_VALUE;
    /**
     * Never cleared, so each instance paginates once. A later paginate() call only logs a warning
     * and returns.
     */
    private boolean mIsPaginating = false;

    /**
     * One list reused for every callback. It is cleared when the next request completes, so
     * listeners must copy it if they keep the responses.
     */
    private List<GlowResponse> mBuffer = new ArrayList<GlowResponse>();

    /**
     * Only set when a fromVer was given. The feedback request prefers it over the newest
     * downloaded version.
     */
    private String mLatestVersion = null;

    public static class PaginationParameters {
        public String mFrom;
        public String mTo;
        public String mDir;
        public String mLimit;
    }

    /**
     * Callback interface for getting pagination progress
     *
     */
    public interface OnPaginatedListener {
        /**
         * Callback for when metadata has been downloaded
         *
         * @param roomId the room ID the metadata was downloaded for
         * @param responses the GlowResponse metadata responses
         */
        void onMetadataDownloaded(String roomId, List<GlowResponse> responses);

        /**
         * Callback for when messages have been downloaded
         *
         * @param roomId the room ID the messages were downloaded for
         * @param responses the GlowResponse message responses
         * @param earliestMessageVer the earliest message version downloaded
         */
        void onMessagesPaginated(String roomId, List<GlowResponse> responses, String earliestMessageVer);

        /**
         * Callback for when feedback responses have been downloaded
         *
         * @param roomId the room ID the messages were downloaded for
         * @param responses the GlowResponse message responses
         * @param earliestMessageVer the earliest message version downloaded
         */
        void onFeedbackPaginated(String roomId, List<GlowResponse> responses, String earliestMessageVer);

        /**
         * Callback for when pagination finishes
         *
         * @param roomId the room ID the messages were downloaded for
         */
        void onPaginationFinished(String roomId);

        /**
         * Callback for when a pagination request fails
         *
         * @param roomId the room ID the messages were downloaded for
         * @param retryable true if the request can be retried, false otherwise
         */
        void onFailed(String roomId, boolean retryable);
    }

    /**
     * Create a paginator for the messages in a room
     *
     * Pass in null for fromVer to paginate starting at the most recent messages, or pass in a
     * version to paginate from that message version.  Pass in null or "-1" for toVer to
     * paginate down to the start of the room.
     *
     * @param server the GlowServer to paginate
     * @param roomId the room ID to paginate
     * @param fromVer the newest/most recent message version, or null for "NOW"
     * @param toVer the oldest message version, or null/"-1" for "START"
     */
    public RoomPaginator(GlowServer server, String roomId, String fromVer, String toVer) {
        mServer = server;
        mRoomId = roomId;

        mPaginationParameters = new PaginationParameters();

        // The server expects versions as "ver:<version>". Without a fromVer the query starts at
        // "NOW".
        if (fromVer != null) {
            mPaginationParameters.mFrom = "ver:" + fromVer;
            mLatestVersion = fromVer;
        } else {
            mPaginationParameters.mFrom = NOW;
        }

        // "-1" is treated the same as null and means paginate down to the start of the room.
        if (toVer == null || toVer.equals("-1")) {
            mPaginationParameters.mTo = START;
        } else {
            mPaginationParameters.mTo = "ver:" + toVer;
        }

        mPaginationParameters.mDir = "b"; // Backwards, most recent first
        // Kept as a String because it is sent as the "limit" query parameter, at most 25 messages
        // per request.
        mPaginationParameters.mLimit = MAX_MESSAGE_LIMIT;
    }

    /**
     * Set the maximum number of retries that a room list downloader should use
     *
     * @param newMax the maximum number of retries per request
     */
    public void setMaxRetries(int newMax) {
        mMaxRetries = newMax;
    }

    private boolean mGetMetadata = false;

    /**
     * Whether to also download the room's metadata.  This defaults to false.
     *
     * @param getMetadata whether to get metadata
     */
    public void setGetMetadata(boolean getMetadata) {
        mGetMetadata = getMetadata;
    }

    /**
     * Cancel any current paginations
     */
    public void cancelPagination() {
        Log.i(LOG_TAG, "cancelPagination()");
        // mExecutorService stays null unless setExecutorService() was called.
        if (mExecutorService != null) {
            mExecutorService.shutdownNow();
        }
    }

    /**
     * Paginate all of the messages in a room and call the listener
     * when a portion of the messages has been downloaded
     *
     * @param listener an OnPaginatedListener for getting download progress
     */
    public void paginate(
            final OnPaginatedListener listener) {
        if (mIsPaginating) {
            Log.w(LOG_TAG, "Already paginating " + mRoomId);
            return;
        }

        mIsPaginating = true;

        Log.i(LOG_TAG, "Paginating room " + mRoomId);

        mListener = listener;

        ArrayList<GlowRequest> glowRequests = new ArrayList<GlowRequest>();

        // Added before the messages request, so onMetadataDownloaded comes before any message
        // callback.
        if (mGetMetadata) {
            glowRequests.add(new GlowRequest(
                GlowPathUtils.getMetadataFolderForRoom(mRoomId),
                null,
                null,
                GlowRequest.RequestType.GET,
                GlowRequest.RequestCategory.ROOM_PAGINATION));
        }

        // Get message list
        glowRequests.add(new GlowRequest(GlowPathUtils.getMessagesFolderForRoom(mRoomId),
                null, null, GlowRequest.RequestType.GET, GlowRequest.RequestCategory.ROOM_PAGINATION));

        // Requests are sent in list order. A request returned from onCompletedRequest is chained
        // after the current one.
        ChainableGlowRequest chainRequest = new ChainableGlowRequest(mServer, glowRequests,
                    new ChainableGlowRequest.ChainableGlowRequestCallback() {
                    @Override
                    public void onPreparedRequest(
                            GlowRequest request,
                            RetryingGlowListener retryingGlowListener) {
                        // Exponential backoff that starts from 200 ms and never waits longer than
                        // 120000 ms between attempts.
                        retryingGlowListener.setMaxRetries(mMaxRetries);
                        retryingGlowListener.setBaseRetryTime(BASE_RETRY_TIME_MS);
                        retryingGlowListener.setRetryTimeCeiling(MAX_RETRY_WAIT);
                        retryingGlowListener.setTag(LOG_TAG);
                        retryingGlowListener.setRetryDelayType(
                                RetryingGlowListener.RetryDelayType.EXPONENTIAL);
                        // Data errors are not failed immediately, and 404 and 403 are registered
                        // as allowed data-error codes.
                        retryingGlowListener.setImmediatelyFailOnDataError(false);
                        retryingGlowListener.addAllowedDataErrorResponseCode(404);
                        retryingGlowListener.addAllowedDataErrorResponseCode(403);

                        // Without a caller-supplied executor, the listener keeps its own
                        // scheduling.
                        if (mExecutorService != null) {
                            retryingGlowListener.setExecutorService(mExecutorService);
                        }

                        // This one callback serves the metadata, messages and chained feedback
                        // requests, and tells them apart by relative path.
                        if (request.getRelativePath().equals(
                                GlowPathUtils.getMessagesFolderForRoom(mRoomId))) {

                            Log.i(LOG_TAG, "Preparing to send request for "
                                    + mRoomId + " messages");

                            if (mPaginationParameters.mFrom != null) {
                                retryingGlowListener.addQueryParameter("from",
                                    mPaginationParameters.mFrom);
                            }

                            if (mPaginationParameters.mTo != null) {
                                retryingGlowListener.addQueryParameter("to",
                                    mPaginationParameters.mTo);
                            }
                            if (mPaginationParameters.mDir != null) {
                                retryingGlowListener.addQueryParameter("dir",
                                    mPaginationParameters.mDir);
                            }

                            if (mPaginationParameters.mLimit != null) {
                                retryingGlowListener.addQueryParameter("limit",
                                    mPaginationParameters.mLimit);
                            }
                        } else if (request.getRelativePath().equals(
                                GlowPathUtils.getFeedbackFolderForRoom(mRoomId))) {

                            Log.i(LOG_TAG, "Preparing to send request for "
                                    + mRoomId + " feedback");

                            // mFrom is always set, to "NOW" or a version. The feedback range
                            // therefore starts at fromVer, or else at the newest message just
                            // downloaded.
                            if (mPaginationParameters.mFrom != null) {
                                retryingGlowListener.addQueryParameter("from",
                                    "ver:" + (mLatestVersion == null ?
                                            mMostRecentMessageVersion : mLatestVersion));
                            }

                            if (mPaginationParameters.mTo != null) {
                                // Feedback is bounded by the oldest message of the page, and no
                                // limit is sent.
                                retryingGlowListener.addQueryParameter("to",
                                    "ver:" + mEarliestMessageVersion);
                            }
                            if (mPaginationParameters.mDir != null) {
                                retryingGlowListener.addQueryParameter("dir",
                                    mPaginationParameters.mDir);
                            }
                        } else {

                            Log.i(LOG_TAG, "Preparing to send request for "
                                    + mRoomId + " metadata from URL "
                                    + request.getRelativePath());
                        }
                    }

                    @Override
                    public GlowRequest onCompletedRequest(
                            GlowRequest request,
                            List<com.dorranor.glowclient.response.Response>
                    responses) {
                        // Built only so that each raw response can be wrapped in a GlowResponse.
                        com.dorranor.glowclient.request.Request req =
                            request.makeRequest(mServer, null);
                        GlowResponse resp;
                        // Empties the list that listeners received for the previous request.
                        mBuffer.clear();

                        for (com.dorranor.glowclient.response.Response r : responses) {
                            resp = new GlowResponse(
                                req,
                                r, true, true);
                            mBuffer.add(resp);
                        }

                        if (request.getRelativePath().equals(
                                GlowPathUtils.getMessagesFolderForRoom(mRoomId))) {

                            Log.i(LOG_TAG, "Got messages for " + mRoomId
                                    + " (" + responses.size() + " responses)");

                            // With dir "b" the page is newest first, so index 0 is the most recent
                            // message and the last index is the earliest.
                            if (responses.size() > 0) {

                                mMostRecentMessageVersion = responses.get(0).getVersion();
                                mEarliestMessageVersion =
                                    responses.get(responses.size() - 1).getVersion();

                                mListener.onMessagesPaginated(mRoomId, mBuffer,
                                        mEarliestMessageVersion);

                                // Chain a feedback request for the downloaded message range
                                return new GlowRequest(
                                        GlowPathUtils.getFeedbackFolderForRoom(mRoomId),
                                        null,
                                        null,
                                        GlowRequest.RequestType.GET,
                                        GlowRequest.RequestCategory.ROOM_PAGINATION);
                            } else {
                                // An empty page adds no feedback request. Listeners get an empty
                                // list and the earliest version from any earlier page, or null if
                                // there was none.
                                mListener.onMessagesPaginated(mRoomId, mBuffer,
                                        mEarliestMessageVersion);
                            }
                        } else if (request.getRelativePath().equals(
                                GlowPathUtils.getFeedbackFolderForRoom(mRoomId))) {
                            Log.i(LOG_TAG, "Got feedback for " + mRoomId
                                    + " (" + responses.size() + " responses)");
                            mListener.onFeedbackPaginated(mRoomId, mBuffer,
                                    mEarliestMessageVersion);
                        } else {
                            Log.i(LOG_TAG, "Got metadata for " + mRoomId
                                    + " (" + responses.size() + " responses)");
                            mListener.onMetadataDownloaded(mRoomId, mBuffer);
                        }

                        // Returning null ends the chain after this request.
                        return null;
                    }

                    @Override
                    public boolean onFailedRequest(GlowRequest request) {
                        Log.e(LOG_TAG, "Failed to send request to "
                                + request.getRelativePath());
                        // Always reported as not retryable, and always followed by
                        // onPaginationFinished, so listeners see a finish on both the failure and
                        // success paths.
                        mListener.onFailed(mRoomId, false);
                        mListener.onPaginationFinished(mRoomId);
                        return false;
                    }

                    @Override
                    public void onFinishedWithoutFailure() {
                        mListener.onPaginationFinished(mRoomId);
                    }
                });
        chainRequest.send();
    }

    public static final String START = "START";
    public static final String NOW = "NOW";
    public static final int BASE_RETRY_TIME_MS = 200;
    public static final int MAX_RETRY_WAIT = 120000;
    public static final int MAX_RETRIES = Integer.MAX_VALUE;
    /**
     * A String because it is used directly as a query parameter value.
     */
    public static final String MAX_MESSAGE_LIMIT = "25";

    /**
     * Set an ExecutorService that the retrying request listeners should use.
     * It is shut down by cancelPagination().
     *
     * @param executorService the ExecutorService to use
     */
    public void setExecutorService(ScheduledExecutorService executorService) {
        mExecutorService = executorService;
    }
}
