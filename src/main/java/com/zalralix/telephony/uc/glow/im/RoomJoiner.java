/*
 * Drives a room through joining, a room subscription, a metadata subscription and a history
 * download, as a chain of asynchronous requests where each step is started from the previous
 * step's success callback. add() picks the entry point from the room's current state, so an
 * already subscribed room goes straight to history and an already joined member skips the join.
 * Each PUT step reports FATAL_ERROR when no server is available or on a data error. Network errors
 * are retried with doubling delays. Fetched history, feedback and metadata are injected into the
 * shared incoming stream, which is paused while pagination runs.
 */
package com.zalralix.telephony.uc.glow.im;

import com.zalralix.telephony.uc.connections.GlowConnection;
import com.zalralix.telephony.uc.glow.im.responses.GlowResponse;
import com.zalralix.telephony.uc.logging.Log;
import com.dorranor.glowclient.GlowError;
import com.dorranor.glowclient.GlowListener;
import com.dorranor.glowclient.GlowServer;
import com.dorranor.glowclient.request.PutRequest;
import com.dorranor.glowclient.request.Request;
import com.dorranor.glowclient.response.Response;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a room: joins it if needed, subscribes to it and its metadata, and fetches its historical data.
 */
public class RoomJoiner {
    private static final String LOG_TAG = "GlowRoomJoiner";

    private String mUserId;
    private String mUserMsisdn;
    private GlowConnection mGlowConnection;
    private GlowStream mIncomingStream;
    private Room mRoom;
    private String mRoomPath;
    private RoomAdderListener mListener;
    /**
     * Copied into the historical flag of every injected response, so the caller decides whether
     * downloaded history counts as old messages.
     */
    private boolean mIsOldMessages = false;

    /**
     * Counts join resends and is only ever incremented, so one RoomJoiner gets at most MAX_RETRIES
     * join resends in total.
     */
    private int mRoomJoinRetries = 0;
    /**
     * Shared by the room subscription and metadata subscription steps; each step sets it back to
     * zero before sending, so each gets its own budget of MAX_RETRIES resends.
     */
    private int mRoomSubscriptionRetries = 0;
    private int mHistoricalDataRetries = 0;

    /**
     * With a delay of one second times two to the retry count, five retries wait 1, 2, 4, 8 and 16
     * seconds, 31 seconds in all, before a step reports NETWORK_ERROR.
     */
    public static final int MAX_RETRIES = 5;
    /**
     * Passed to the paginator as its retry limit.
     */
    public static final int MAX_HISTORICAL_DATA_RETRIES = 5;

    /**
     * NETWORK_ERROR follows exhausted network retries or a pagination failure that is not a data
     * error; FATAL_ERROR covers a missing server, a data error reply and a JSONException from the
     * join.
     */
    public enum RoomAddFailReason {
        NETWORK_ERROR,
        FATAL_ERROR
    }

    public RoomJoiner(GlowConnection glowConnection, GlowStream incomingStream, Room room,
                      String userId, String userMsisdn, boolean isOldMessages, RoomAdderListener listener) {

        this.mGlowConnection = glowConnection;
        this.mIncomingStream = incomingStream;
        this.mRoom = room;
        this.mUserId = userId;
        this.mUserMsisdn = userMsisdn;
        this.mListener = listener;
        this.mIsOldMessages = isOldMessages;
        // Worked out once here and reused by the room subscription request.
        this.mRoomPath = GlowPathUtils.getFolderForRoom(mRoom.getRoomId());
    }

    public interface RoomAdderListener {
        public void onRoomAdded(Room room, String userId);
        public void onRoomAddFail(Room room, String userId, RoomAddFailReason reason);
    }

    /**
     * Returns once the first request is handed off; every later outcome arrives through the
     * listener.
     */
    public void add() {
        Log.i(LOG_TAG, "Room joiner with room " + mRoom);

        // Reporting here does not end the flow: the branches below still run, so the listener can
        // later also get onRoomAdded or onRoomAddFail for the same room.
        if (mRoom.isInSync()) {
            mListener.onRoomAdded(mRoom, mUserId);
        }

        // Branches go from most to least progress: subscribed means only history is missing; a
        // JOINED member whose leave state is neither LEFT nor REQUESTED_LEAVE only needs
        // subscriptions; anything else, including no member entry for this user, starts with the
        // join.
        if (mRoom.isSubscribedToRoom()) {
            // if we are already subscribed to the room, just get the metadata
            // and historical data and we are done.
            getHistoricalRoomData();
        } else if (mRoom.getMember(mUserId) != null &&
                   mRoom.getMember(mUserId).getMembership() == Room.RoomMember.Membership.JOINED &&
                   mRoom.getLeaveState() != Room.LeaveState.LEFT &&
                   mRoom.getLeaveState() != Room.LeaveState.REQUESTED_LEAVE) {
            // we've already joined, do the next step (adding subscription)
            addRoomSubscription();
        } else {
            // we are not a member
            try {
                joinRoom();
            } catch (JSONException exception) {
                Log.e(LOG_TAG, "Cannot join room " + exception);
                mListener.onRoomAddFail(mRoom, mUserId, RoomAddFailReason.FATAL_ERROR);
            }
        }
    }

    /**
     * Sends this user's JOINED membership with the phone number; on success it records JOINED on
     * the local Room before starting the subscription step. add() reports any JSONException thrown
     * from here as FATAL_ERROR.
     */
    private void joinRoom() throws JSONException {
        final GlowServer glowServer = mGlowConnection.getGlowServer();
        if (glowServer == null) {
            Log.e(LOG_TAG, "No active glow server. Cannot join room.");
            mListener.onRoomAddFail(mRoom, mUserId, RoomAddFailReason.FATAL_ERROR);

        } else {
            GlowRequest request = GlowPathUtils.createRequestForRoomMetadata(mRoom, mUserId, mUserMsisdn, Room.RoomMember.Membership.JOINED);
            PutRequest putRequest = glowServer.getRequestFactory().createPutRequest(request.getRelativePath(), request.getData(), request.getMimeType(),
                    new GlowListener() {
                        @Override public void onFinish() { }

                        @Override
                        public void onComplete(Request request, Response response) {
                            Log.i(LOG_TAG, "Sending joined metadata complete. Response:" + response.getResponseStr());
                            mRoom.updateMember(mUserId, Room.RoomMember.Membership.JOINED, mUserMsisdn);
                            addRoomSubscription();
                        }

                        @Override
                        public void onNetworkError(Request request, GlowError error) {
                            Log.e(LOG_TAG, "Couldn't set joined on room " + ((PutRequest) request).getData() + " because network error: " + error);
                            if (mRoomJoinRetries < MAX_RETRIES) {
                                // Example: retry count 0 gives 1000 ms, and retry count 3 gives
                                // 1000 × 8 = 8000 ms.
                                int delay = (int)(1000 * Math.pow(2,mRoomJoinRetries));
                                Log.e(LOG_TAG, "Retrying to join room in " + delay + " ms.");
                                // The wait blocks the thread running this callback; an interrupt
                                // only cuts the wait short and the resend still happens.
                                try{ Thread.sleep(delay); }catch (InterruptedException ex){ }
                                mRoomJoinRetries++;
                                // Resends the request that was built with this listener, so its
                                // outcome returns here with the retry count already raised.
                                glowServer.send(request);
                            } else {
                                Log.e(LOG_TAG, "Failed to add room, network connection has been lost.");
                                mListener.onRoomAddFail(mRoom, mUserId, RoomAddFailReason.NETWORK_ERROR);
                            }
                        }

                        @Override
                        public void onGlowDataError(Request request, GlowError error) {
                            // Data errors are not retried; the chain stops here with FATAL_ERROR.
                            Log.e(LOG_TAG, "Couldn't set joined on room  " + ((PutRequest) request).getData() + " because " + error);
                            mListener.onRoomAddFail(mRoom, mUserId, RoomAddFailReason.FATAL_ERROR);
                        }
                    });
            glowServer.send(putRequest);
        }
    }

    /**
     * Subscribes the user to the room's folder under the ROOMS subscription folder, and on success
     * chains into the metadata subscription.
     */
    private void addRoomSubscription() {
        final GlowServer glowServer = mGlowConnection.getGlowServer();
        if (glowServer == null) {
            Log.e(LOG_TAG, "No active glow server. Cannot add room sub.");
            mListener.onRoomAddFail(mRoom, mUserId, RoomAddFailReason.FATAL_ERROR);

        } else {
            mRoomSubscriptionRetries = 0;
            GlowRequest request = GlowPathUtils.createNewSubscription(mUserId, mRoomPath, GlowPathUtils.SubscriptionFolder.ROOMS, false, false);
            PutRequest putRequest = glowServer.getRequestFactory().createPutRequest(request.getRelativePath(), request.getData(), request.getMimeType(),
                    new GlowListener() {
                        @Override
                        public void onFinish() { }

                        @Override
                        public void onComplete(Request request, Response response) {
                            Log.i(LOG_TAG, "PUT room subscription with " + ((PutRequest) request).getData() + " complete. Response:" + response.getResponseStr());
                            addRoomMetadataSubscription();
                        }

                        @Override
                        public void onNetworkError(Request request, GlowError error) {
                            Log.e(LOG_TAG, "Couldn't add room " + ((PutRequest) request).getData() + " because network error: " + error);
                            if (mRoomSubscriptionRetries < MAX_RETRIES) {
                                int delay = (int)(1000 * Math.pow(2,mRoomSubscriptionRetries));
                                Log.e(LOG_TAG, "Retrying room add in " + delay + " ms.");
                                try{ Thread.sleep(delay); }catch (InterruptedException ex){ }
                                mRoomSubscriptionRetries++;
                                glowServer.send(request);
                            } else {
                                Log.e(LOG_TAG, "Failed to add room, network connection has been lost.");
                                mListener.onRoomAddFail(mRoom, mUserId, RoomAddFailReason.NETWORK_ERROR);
                            }
                        }

                        @Override
                        public void onGlowDataError(Request request, GlowError error) {
                            Log.e(LOG_TAG, "Couldn't add room " + ((PutRequest) request).getData() + " because " + error);
                            mListener.onRoomAddFail(mRoom, mUserId, RoomAddFailReason.FATAL_ERROR);
                        }
                    });
            glowServer.send(putRequest);
        }
    }

    /**
     * Subscribes to the room's metadata folder with no subscription folder. Only this step's
     * success marks the room as subscribed, which lets a later add() go straight to history.
     */
    private void addRoomMetadataSubscription() {
        final GlowServer glowServer = mGlowConnection.getGlowServer();
        if (glowServer == null) {
            Log.e(LOG_TAG, "No active glow server. Cannot add meta subscription.");
            mListener.onRoomAddFail(mRoom, mUserId, RoomAddFailReason.FATAL_ERROR);

        } else {
            mRoomSubscriptionRetries = 0;
            GlowRequest request = GlowPathUtils.createNewSubscription(mUserId,
                    GlowPathUtils.getMetadataFolderForRoom(mRoom.getRoomId()), GlowPathUtils.SubscriptionFolder.NONE, true, false);
            PutRequest putRequest = glowServer.getRequestFactory().createPutRequest(request.getRelativePath(), request.getData(), request.getMimeType(),
                    new GlowListener() {
                        @Override
                        public void onFinish() { }

                        @Override
                        public void onComplete(Request request, Response response) {
                            Log.i(LOG_TAG, "PUT room metadata subscription with " + ((PutRequest) request).getData() + " complete. Response:" + response.getResponseStr());
                            mRoom.setSubscribedToRoom(true);
                            getHistoricalRoomData();
                        }

                        @Override
                        public void onNetworkError(Request request, GlowError error) {
                            Log.e(LOG_TAG, "Couldn't add room " + ((PutRequest) request).getData() + " because network error: " + error);
                            if (mRoomSubscriptionRetries < MAX_RETRIES) {
                                int delay = (int)(1000 * Math.pow(2,mRoomSubscriptionRetries));
                                Log.e(LOG_TAG, "Retrying room add in " + delay + " ms.");
                                try{ Thread.sleep(delay); }catch (InterruptedException ex){ }
                                mRoomSubscriptionRetries++;
                                glowServer.send(request);
                            } else {
                                Log.e(LOG_TAG, "Failed to add room, network connection has been lost.");
                                mListener.onRoomAddFail(mRoom, mUserId, RoomAddFailReason.NETWORK_ERROR);
                            }
                        }

                        @Override
                        public void onGlowDataError(Request request, GlowError error) {
                            Log.e(LOG_TAG, "Couldn't add room " + ((PutRequest) request).getData() + " because " + error);
                            mListener.onRoomAddFail(mRoom, mUserId, RoomAddFailReason.FATAL_ERROR);
                        }
                    });
            glowServer.send(putRequest);
        }
    }

    /**
     * Pauses the stream before anything else so live messages cannot interleave with injected
     * history. The no-server path resumes it at once, and successful pagination resumes it in
     * onPaginationFinished.
     */
    private void getHistoricalRoomData() {
        // Pause the incoming stream while the historical data is paginated.
        mIncomingStream.pauseStream();

        final GlowServer glowServer = mGlowConnection.getGlowServer();
        if (glowServer == null) {
            Log.e(LOG_TAG, "No active glow server. Cannot get historical data.");
            mListener.onRoomAddFail(mRoom, mUserId, RoomAddFailReason.FATAL_ERROR);
            // Resumed after the failure report so the stream is not left paused.
            mIncomingStream.resumeStream();

        } else {
            RoomPaginator paginator = new RoomPaginator(glowServer, mRoom.getRoomId(), null, null);
            paginator.setMaxRetries(MAX_HISTORICAL_DATA_RETRIES);
            // Metadata is requested along with the messages.
            paginator.setGetMetadata(true);
            paginator.paginate(new RoomPaginator.OnPaginatedListener() {
                @Override
                public void onPaginationFinished(String roomId) {
                    mIncomingStream.resumeStream();
                }

                @Override
                public void onMessagesPaginated(String roomId, List<GlowResponse> messages, String highestVersion) {
                    // Report the room as added once its messages have been paginated.
                    mListener.onRoomAdded(mRoom, mUserId);

                    // Each message gets mIsOldMessages as its historical flag and has sending of
                    // responses turned on before injection, the same treatment that feedback and
                    // metadata get below.
                    for (GlowResponse msg : messages) {
                        msg.setHistorical(mIsOldMessages);
                        msg.setSendResponses(true);
                        mIncomingStream.injectMessage(msg);
                    }
                }

                @Override
                public void onFeedbackPaginated(String roomId, List<GlowResponse> feedbacks, String highestVersion) {
                    for (GlowResponse msg : feedbacks) {
                        msg.setHistorical(mIsOldMessages);
                        msg.setSendResponses(true);
                        mIncomingStream.injectMessage(msg);
                    }

                    // Inject a response without data to mark the end of the paginated messages.
                    Response paginationEndMarker = new Response(GlowPathUtils.getMessagesFolderForRoom(roomId), null, highestVersion, null);
                    // Marks the end of paginated history: the marker carries the messages folder
                    // path and highestVersion but no data, and is wrapped with both boolean flags
                    // set.
                    mIncomingStream.injectMessage(new GlowResponse(null, paginationEndMarker, true, true));
                }

                @Override
                public void onFailed(String roomId, boolean isGlowDataError) {
                    // A data error during pagination maps to FATAL_ERROR; any other failure maps
                    // to NETWORK_ERROR.
                    mListener.onRoomAddFail(mRoom, mUserId, isGlowDataError? RoomAddFailReason.FATAL_ERROR : RoomAddFailReason.NETWORK_ERROR);
                }

                // Each metadata response is injected first and then applied to the Room, so a
                // response that fails to parse still reaches the stream.
                @Override public void onMetadataDownloaded(String roomId, List<GlowResponse> metadatas) {

                    for (GlowResponse msg : metadatas) {
                        msg.setHistorical(mIsOldMessages);
                        msg.setSendResponses(true);
                        mIncomingStream.injectMessage(msg);

                        try {
                            // The path type decides which Room field changes; responses of any
                            // other type are injected but change nothing on the Room.
                            GlowPathUtils.GlowPath gPath = GlowPathUtils.analyseGlowPath(msg.getResponse().getPath());
                            switch (gPath.mType) {
                                case ROOM_METADATA_TOPIC:
                                    String newTopicName = msg.getResponse().getData();
                                    // The topic is the raw response data with no parsing, and it
                                    // is flagged as recent.
                                    mRoom.setTopic(newTopicName);
                                    mRoom.setTopicRecent(true);
                                    break;
                                case ROOM_METADATA_GROUP_ICON:
                                    // Icon metadata is a JSON object. A missing icon_url leaves
                                    // the current icon URL in place, and malformed JSON is caught
                                    // below, logged and skipped without stopping the loop.
                                    JSONObject iconInfo = new JSONObject(msg.getResponse().getData());
                                    String iconUrl = iconInfo.optString("icon_url", null);
                                    if (iconUrl != null) {
                                        mRoom.setIconUrl(iconUrl);
                                    }
                                    break;
                            }
                        } catch (Exception ex) {
                            // metadata that cannot be parsed is only logged
                            Log.e(LOG_TAG, "Cannot parse metadata: " + ex);
                        }
                    }
                }

            });
        }
    }
}
