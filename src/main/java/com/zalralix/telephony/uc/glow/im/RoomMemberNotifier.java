package com.zalralix.telephony.uc.glow.im;

import com.zalralix.telephony.uc.connections.GlowConnection;
import com.zalralix.telephony.uc.db.UCStore;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils.SenderAddress;
import com.zalralix.telephony.uc.glow.im.Room.RoomMember;
import com.zalralix.telephony.uc.glow.im.Room.RoomMember.Membership;
import com.zalralix.telephony.uc.logging.Log;
import com.dorranor.glowclient.GlowError;
import com.dorranor.glowclient.GlowListener;
import com.dorranor.glowclient.GlowServer;
import com.dorranor.glowclient.request.PutRequest;
import com.dorranor.glowclient.request.Request;
import com.dorranor.glowclient.response.Response;

import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * 
 * For the provided Room, join the Room if the user's own membership is Pending Invite,
 * optionally set the Room Topic, then notify each Member that has not yet been
 * notified and finally mark every Member whose state is Pending Invite as Invited.
 * 
 * On failure, send an error back to the caller.
 * 
 * 
 */
public class RoomMemberNotifier {
	private static final String LOG_TAG = "GlowRoomMemberNotifier";
    private static final int MAX_RETRIES = 5;
    /**
     * One retry counter is shared by every step (join, topic, notify, invite). It is reset to 0
     * after each successful step, so each request gets its own MAX_RETRIES network retries.
     */
    private int mRetries = 0;
    private boolean mHaveSetTopic = false;
    private boolean mShouldSetTopic = true;
    
	private Room mRoom;
	private OnRoomCreationListener mListener;
	private GlowConnection mGlowConnection;
	private UCStore mUcStore;
	private String mMsisdn;
	private String mUserId;
	private ScheduledExecutorService mExecutorService;

	/**
	 * 
	 * @param con
	 *            The GlowConnection to send messages on.
	 * @param userId
	 *            The User's Glow id.
	 * @param msisdn
	 *            The User's MSISDN
	 * @param room
	 *            The Room object that describes the newly created room.
	 * @param listener
	 *            A listener for completion or failure.
	 */
	public RoomMemberNotifier(GlowConnection con, UCStore ucStore, String userId, String msisdn, Room room, boolean shouldSetTopic, OnRoomCreationListener listener) {
		mGlowConnection = con;
		mUserId = userId;
		mRoom = room;
		mMsisdn = msisdn;
		mListener = listener;
		mUcStore = ucStore;
		mShouldSetTopic = shouldSetTopic;
		// Single thread that runs the delayed retries. Callbacks may therefore re-enter create()
		// on this thread rather than on the caller's.
		mExecutorService = Executors.newScheduledThreadPool(1);
		Log.d(LOG_TAG, "RoomMemberNotifier() with room " + mRoom + " ShouldSetTopic:" + mShouldSetTopic);
	}

	/**
	 * Each call sends at most one request and returns. That request's listener calls create()
	 * again on success, so the room advances one step per round trip. The steps are: join self,
	 * set topic, notify each unnotified member, then move PENDING_INVITE members to INVITED.
	 * onRoomNotified fires only when no step is left.
	 */
	public void create() {
        // Check to make sure the room we're connected to has a member w/our current userId.
	    // If it doesn't we're already in a failed state. 
	    if (mRoom.getMember(mUserId) == null) {
            // The user must be a member of the room, so a missing own membership fails right away
            // with trying=true.
            mListener.onRoomNotificationFailed(mUserId, mRoom, true);
            return;
        } 
	    
		// The own JOIN must come before everything else. Once it succeeds the membership is no
		// longer PENDING_INVITE, so this branch is skipped on later calls.
		if (mRoom.getMember(mUserId).getMembership() == Membership.PENDING_INVITE) {
			editMembership(mRoom.getMember(mUserId), Membership.JOINED);
			return;
		} else if (mShouldSetTopic && !mHaveSetTopic && mRoom.getTopic() != null) {
		    sendTopic();
		    return;
		}
		
		// All notifications go out before any INVITED edit, because the second loop runs only
		// after every member reports hasBeenNotified().
		Collection<Room.RoomMember> members = mRoom.getMembers().values();
		for (Room.RoomMember m: members) {
			if (!m.hasBeenNotified()) {
				notifyMember(m);
				return;
			}
		}
		for (Room.RoomMember m: members) {
			if (m.getMembership() == Membership.PENDING_INVITE) {
				editMembership(m, Membership.INVITED);
				return;
			}
		}


		Log.d(LOG_TAG, "Created new room " + mRoom);
		mListener.onRoomNotified(mUserId, mRoom);
	}

	private void sendTopic() {
	    Runnable r = new Runnable() {
            @Override
            public void run() {
                GlowServer server = mGlowConnection.getGlowServer();
                if (server == null) {
                    mListener.onRoomNotificationFailed(mUserId, mRoom, true);
                } else { 
                    GlowRequest req = GlowPathUtils.createRequestForRoomTopic(mRoom);
                    // Here `this` is the anonymous Runnable, not the notifier. A network retry
                    // reschedules it, which rebuilds and resends the same PUT.
                    PutRequest putReq = server.getRequestFactory().createPutRequest(req.getRelativePath(), req.getData(), req.getMimeType(), new GlowTopicListener(this));
                    server.send(putReq);   
                }
            }
	    };
	    // Runs synchronously on the caller's thread. It is wrapped in a Runnable only so that
	    // onNetworkError can reschedule it.
	    r.run();
	    
	}
	
	private void notifyMember(final RoomMember target) {
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				GlowServer server = mGlowConnection.getGlowServer();
				if (server == null) {
					mListener.onRoomNotificationFailed(mUserId, mRoom, true);
				} else {
					GlowRequest req = GlowPathUtils.createRequestForNewRoom(target.getUcid(), mRoom.getRoomId(), GlowPathUtils.encodeSenderAddress(mMsisdn, SenderAddress.UC_MSISDN));
					PutRequest putReq = server.getRequestFactory().createPutRequest(req.getRelativePath(), req.getData(), req.getMimeType(), new GlowRoomNotificationListener(this, target));
					server.send(putReq);
				}
			}
		};
		r.run();
	}
		
	private void editMembership(final RoomMember target, final Membership membership) {
		// If the target is us, use our msisdn from memory rather than looking it up in the store.
	    String msisdn;
	    if (target.getUcid().equals(mUserId)) {
	        msisdn = mMsisdn;
	    } else {
	        msisdn = mUcStore.getMsisdnForUcid(target.getUcid());
	    }

	    // The Runnable can only capture a final local, so the chosen msisdn is copied into one.
	    final String s = msisdn;
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				try {
					GlowServer server = mGlowConnection.getGlowServer();
					if (server == null) {
						mListener.onRoomNotificationFailed(mUserId, mRoom, true);
					} else {
						GlowRequest req = GlowPathUtils.createRequestForRoomMetadata(mRoom, target.getUcid(), s, membership);
						PutRequest putReq = server.getRequestFactory().createPutRequest(req.getRelativePath(), req.getData(), req.getMimeType(), new GlowMembershipListener(this, target, membership));
						server.send(putReq);
					}
				} catch (JSONException e) {
					Log.e(LOG_TAG, "Cannot make editMembership request " + e);
					mListener.onRoomNotificationFailed(mUserId, mRoom, true);
				}
			}
		};
		// The msisdn is resolved once, before the Runnable is built, so a retry reuses the same
		// value and does not query the store again.
		r.run();
	}
	
	private class GlowRoomNotificationListener implements GlowListener {
		private Runnable mRunnable;
        private RoomMember mMember;

		public GlowRoomNotificationListener(Runnable r, RoomMember member) {
			mRunnable = r;
			mMember = member;
		}
		
		@Override
		public void onFinish() {
		}

		@Override
		public void onComplete(Request request, Response response) {
			Log.i(LOG_TAG, "[notification] onComplete " + response.getResponseStr());
			// Marks the member and writes it back into the room. Without this the next create()
			// would pick the same member again.
			mMember.setHasBeenNotified(true);
			mRoom.addMember(mMember);
			mRetries = 0;
			create();
		}

		@Override
		public void onGlowDataError(Request request, GlowError error) {
			Log.e(LOG_TAG, "[notification] onGlowDataError " + error);
			// Data errors are not retried. The caller is told trying=true and this notifier sends
			// nothing further.
			mListener.onRoomNotificationFailed(mUserId, mRoom, true);
		}

		@Override
		public void onNetworkError(Request request, GlowError error) {
			Log.e(LOG_TAG, "[notification] onNetworkError " + error);
			if (mRetries == MAX_RETRIES) {
            	mListener.onRoomNotificationFailed(mUserId, mRoom, false);
            } else {
                // Backoff doubles from 1 s: the delays are 1000, 2000, 4000, 8000 and 16000 ms.
                // When mRetries reaches MAX_RETRIES (5), the failure is reported with
                // trying=false.
                int sleepTimeMs = (int) (1000 * Math.pow(2, mRetries));
                mExecutorService.schedule(mRunnable, sleepTimeMs, TimeUnit.MILLISECONDS);
                mRetries++;
            }
		}
	}
	
	private class GlowTopicListener implements GlowListener {
        private Runnable mRunnable;

        public GlowTopicListener(Runnable r) {
            mRunnable = r;
        }
        
        @Override
        public void onFinish() {
        }

        @Override
        public void onComplete(Request request, Response response) {
            Log.d(LOG_TAG, "[topic] onComplete " + response.getResponseStr());
            mRetries = 0;
            mHaveSetTopic = true;
            mRoom.setTopicRecent(true);
            create();
            
        }

        @Override
        public void onGlowDataError(Request request, GlowError error) {
            Log.e(LOG_TAG, "[topic] onGlowDataError " + error);
            mListener.onRoomNotificationFailed(mUserId, mRoom, true);
        }

        @Override
        public void onNetworkError(Request request, GlowError error) {
            Log.e(LOG_TAG, "[topic] onNetworkError " + error);
            if (mRetries == MAX_RETRIES) {
                mListener.onRoomNotificationFailed(mUserId, mRoom, false);
            } else {
                int sleepTimeMs = (int) (1000 * Math.pow(2, mRetries));
                mExecutorService.schedule(mRunnable, sleepTimeMs, TimeUnit.MILLISECONDS);
                mRetries++;
            }
            
        }
    }

	private class GlowMembershipListener implements GlowListener {
		private Runnable mRunnable;
        private RoomMember mMember;
        private Membership mMembership;

		public GlowMembershipListener(Runnable r, RoomMember member, Membership targetMembership) {
			mRunnable = r;
            mMember = member;
            mMembership = targetMembership;
		}
		
		@Override
		public void onFinish() {
		    
		}

		@Override
		public void onComplete(Request request, Response response) {
			Log.i(LOG_TAG, "[" + mMembership.name() + "] onComplete " + response.getResponseStr());
			// Updating the member and re-adding it makes create() see the new membership. This
			// ends the PENDING_INVITE branches for that member.
			mMember.setMembership(mMembership);
            mRoom.addMember(mMember);
            mRetries = 0;
            create();
		}

		@Override
		public void onGlowDataError(Request request, GlowError error) {
			Log.e(LOG_TAG, "[" + mMembership.name() + "] onGlowDataError " + error);
			mListener.onRoomNotificationFailed(mUserId, mRoom, true);
		}

		@Override
		public void onNetworkError(Request request, GlowError error) {
		    Log.e(LOG_TAG, "[" + mMembership.name() + "] onNetworkError " + error);
            if (mRetries == MAX_RETRIES) {
                mListener.onRoomNotificationFailed(mUserId, mRoom, false);
            } else {
                int sleepTimeMs = (int) (1000 * Math.pow(2, mRetries));
                mExecutorService.schedule(mRunnable, sleepTimeMs, TimeUnit.MILLISECONDS);
                mRetries++;
            }
		}
	}

	/**
	 * Listen for the Room creation process.
	 * 
	 * 
	 */
	public interface OnRoomCreationListener {
		/**
		 * Called when a new Room has successfully been created and Members have
		 * been notified.
		 * 
		 * @param userId
		 *            The id associated with this room notification request.
		 * @param newRoom
		 *            The new Room object.
		 */
		public void onRoomNotified(String userId, Room newRoom);

		/**
		 * Called when a new Room failed to be created and Members have not been
		 * notified.
		 * 
		 * @param userId
		 *            The id associated with this room notification request.
		 * @param failedRoom
		 *            The failedRoom.
		 * @param trying
		 *            false once network retries have been exhausted, true
		 *            otherwise
		 */
		public void onRoomNotificationFailed(String userId, Room failedRoom, boolean trying);
	}

}
