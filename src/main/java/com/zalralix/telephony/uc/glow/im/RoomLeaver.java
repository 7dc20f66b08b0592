/*
 * Leaves a room by sending the requests that GlowPathUtils builds for it as one
 * ChainableGlowRequest, with retry settings applied to each request as it is prepared. The result
 * goes to the listener given to leaveRoom: onRoomLeft when the chain finishes without failure, and
 * onFailedRoomLeave when no server is available or any request fails.
 */
package com.zalralix.telephony.uc.glow.im;

import com.zalralix.telephony.uc.connections.GlowConnection;
import com.zalralix.telephony.uc.logging.Log;
import com.dorranor.glowclient.GlowServer;
import com.dorranor.glowclient.response.Response;

import java.util.List;

public class RoomLeaver {

    public interface OnRoomLeaverListener {
        public void onFailedRoomLeave(Room room);
        public void onRoomLeft(Room room);
    }

    public static final String LOG_TAG = "GlowRoomLeaver";

    private String mUserId;
    private Room mRoom;
    private OnRoomLeaverListener mListener;
    private GlowConnection mGlowConnection;

    /**
    * Creates a RoomLeaver object.
    */
    public RoomLeaver(GlowConnection glowConnection, Room room, String userId) {
        mRoom = room;
        mGlowConnection = glowConnection;
        mUserId = userId;
    }

    /**
     * Leaves a room.
     * @param listener Listener to trigger when the room has been left.
     */
    public void leaveRoom(OnRoomLeaverListener listener) {
        // Stored before anything is sent because the chain's callbacks report through this field.
        mListener = listener;

        // Create the requests that leave the room
        List<GlowRequest> requests = GlowPathUtils.createRequestsForLeavingRoom(mRoom, mUserId);

        // With no server, failure is reported at once and none of the built requests is sent.
        GlowServer server = mGlowConnection.getGlowServer();

        if (server == null) {
            mListener.onFailedRoomLeave(mRoom);
        } else {
            ChainableGlowRequest chainedRequests = new ChainableGlowRequest(
                    server, requests, new ChainableGlowRequest.ChainableGlowRequestCallback() {

                        @Override
                        public void onPreparedRequest(GlowRequest request, RetryingGlowListener listener) {
                            // Retry settings for each request
                            listener.setBaseRetryTime(200);
                            // Each request gets up to six retries starting from a 200 ms base,
                            // with the delay growing exponentially.
                            listener.setMaxRetries(6);
                            listener.setTag(LOG_TAG);

                            // Don't fail at once on data errors; a 404 response is accepted
                            listener.setImmediatelyFailOnDataError(false);
                            listener.addAllowedDataErrorResponseCode(404);

                            listener.setRetryDelayType(RetryingGlowListener.RetryDelayType.EXPONENTIAL);
                        }

                        @Override
                        public void onFinishedWithoutFailure() {
                            mListener.onRoomLeft(mRoom);
                        }

                        @Override
                        public GlowRequest onCompletedRequest(GlowRequest request, List<Response> responses) {
                            Log.i(LOG_TAG, request.getRelativePath() + " onCompleted with "
                                    + responses.size() + " responses.");
                            return null;
                        }

                        @Override
                        public boolean onFailedRequest(GlowRequest request) {
                            // A single failed request makes the whole leave fail for the listener.
                            mListener.onFailedRoomLeave(mRoom);
                            return false;
                        }
            });

            chainedRequests.send();
        }
    }
}
