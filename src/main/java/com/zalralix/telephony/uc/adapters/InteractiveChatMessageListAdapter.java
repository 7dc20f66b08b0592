/*
 * Extends the chat message list with a trailing typing-indicator row, pull-to-load older history,
 * and scroll-position preservation. swapCursor and appendCursor first gather cursor rows into the
 * mTempMessages buffer. A later call with a null or empty cursor empties the adapter and refills
 * it from that buffer, trimming leading messages from other rooms and recording messages in
 * SHOULD_SEND state. loadMore asks GlowMessageSender for older pages of mRoom, so setRoom must run
 * first, and its callbacks update the pagination flags and post list updates through mHandler.
 * setListSnapPosition and checkForListSnap bracket each change in row count so the visible rows
 * stay in place.
 */
package com.zalralix.telephony.uc.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.glow.im.GlowMessageSender;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.glow.im.Room;
import com.zalralix.telephony.uc.glow.im.RoomPaginator;
import com.zalralix.telephony.uc.glow.im.responses.GlowResponse;
import com.zalralix.telephony.uc.logging.Log;

import java.util.ArrayList;
import java.util.List;

public class InteractiveChatMessageListAdapter extends ChatMessageListAdapter {

    public static final String LOG_TAG = "InteractiveChatMessageListAdapter";

    private View mTypingView;
    /**
     * This value must stay below getViewTypeCount(), which is the parent's count plus three.
     */
    private static final int ROW_TYPE_TYPING = 4;

    /**
     * These three fields are set together by setListSnapPosition and read by checkForListSnap.
     */
    private int mFirstVisiblePosition;
    private int mListOffset;
    private int mOldCount;

    /**
     * Becomes true once the room's earliest version is non-null, so appendData makes that check
     * only once.
     */
    private boolean mCheckedCanPaginate = false;

    private Room mRoom;
    /**
     * Each cursor batch lands here in reverse cursor order, at the end for swapCursor and at the
     * front for appendCursor. The adapter only sees these messages when a null or empty cursor
     * arrives.
     */
    private List<Message> mTempMessages = new ArrayList<Message>();
    /**
     * getShouldSendMessages hands out this same list, and only swapCursor empties it.
     */
    private List<Message> mShouldSendMessages = new ArrayList<Message>();
    private PullToRefreshListView mList;

    private boolean mIsTyping = false;

    /**
     * mPaginationInProcess blocks overlapping loadMore calls. mHasMoreMessageHistory turns false
     * after an empty page and from then on makes loadMore return at once.
     */
    private boolean mPaginationInProcess = false;
    private boolean mHasMoreMessageHistory = true;

    public InteractiveChatMessageListAdapter(Context context, PullToRefreshListView list, Handler handler,
            SetNewItemCallback callback) {
        super(context, handler, callback);

        LayoutInflater inflater = LayoutInflater.from(context);
        mTypingView = inflater.inflate(R.layout.chat_message_typing_view, null);
        mTypingView.setVisibility(View.GONE);
        mTypingView.setTag(mInvalidView);

        mList = list;
    }

    public void loadMore() {
        if (!mHasMoreMessageHistory) {
            Log.d(LOG_TAG, "Ignoring load more request: no more message history.");
            return;
        }

        if (mPaginationInProcess) {
            Log.d(LOG_TAG, "Ignoring load more request: pagination in process.");
            return;
        }

        if (mRoom == null) {
            Log.e(LOG_TAG, "No room yet. Cannot paginate.");
            return;
        }
        // The scroll snapshot is taken before the request so the older rows inserted above can
        // later be offset by checkForListSnap.
        mPaginationInProcess = true;
        setListSnapPosition();

        // Load the set of results above the first message, while preserving the scroll offset.
        GlowMessageSender.getInstance().requestPagination(mRoom, new RoomPaginator.OnPaginatedListener() {

            @Override
            public void onPaginationFinished(final String roomId) {
                // Reads the flag as onMessagesPaginated left it. Once history is exhausted, the
                // list is limited to pulling from the end.
                if (!mHasMoreMessageHistory) {
                    Log.i(LOG_TAG, "No more paginated results for this room " + roomId);
                    // List changes are posted through mHandler so they run on the handler's
                    // thread, whichever thread delivers this callback.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            notifyDataSetChanged();
                            mList.onRefreshComplete();
                            mList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                        }
                    });
                }
                // Cleared before the posted refresh runs, so a new loadMore may start while the
                // refresh indicator is still showing.
                mPaginationInProcess = false;
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mList.onRefreshComplete();
                    }
                });
            }

            @Override
            public void onMetadataDownloaded(String roomId, List<GlowResponse> responses) {
            }

            @Override
            public void onMessagesPaginated(String roomId, List<GlowResponse> responses, String newEarliestVersion) {
                Log.d(LOG_TAG, "onMessagesPaginated " + roomId);
                // A null or empty page means no older messages remain, which turns loadMore into a
                // no-op for this adapter.
                mHasMoreMessageHistory = (responses != null && responses.size() > 0);
            }

            @Override
            public void onFeedbackPaginated(String roomId, List<GlowResponse> responses, String newEarliestVersion) {
                Log.d(LOG_TAG, "onFeedbackPaginated " + roomId);
            }

            @Override
            public void onFailed(String roomId, boolean isGlowDataError) {
                // Only the in-process flag is reset here; mHasMoreMessageHistory keeps its value,
                // so another pull retries.
                Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
                mPaginationInProcess = false;
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mList.onRefreshComplete();
                    }
                });
            }
        });
    }

    @Override
    public void setRoom(Room room, String ownUcid) {
        super.setRoom(room, ownUcid);
        // Kept for loadMore and for the room checks in appendData.
        mRoom = room;
    }

    @Override
    public void swapCursor(Cursor cursor) {
        // clear out the message list in case data has been removed
        mShouldSendMessages.clear();
        // Restarts the buffer and loads the rows in fromTop mode. The adapter itself is refilled
        // only when appendData later receives a null or empty cursor.
        mTempMessages.clear();
        appendData(cursor, true);
    }

    @Override
    public void appendCursor(Cursor cursor, boolean fromTop) {
        // The fromTop argument is not passed on, so every batch here is put in front of the
        // buffer.
        appendData(cursor, false);
    }

    @Override
    public int getViewTypeCount() {
        // Reserves three view types beyond the parent's.
        return super.getViewTypeCount() + 3;
    }

    @Override
    public int getItemViewType(int position) {
        // The typing row is the last position, and only while mIsTyping. For example, with 10
        // messages and typing on, getCount is 11 and position 10 is the typing row.
        return (position == (getCount() - 1) && mIsTyping) ? ROW_TYPE_TYPING : super
                .getItemViewType(getPositionForParent(position));
    }

    private int getPositionForParent(int mixedPosition) {
        // Positions map one-to-one because the only extra row sits after every parent row.
        return mixedPosition;
    }

    @Override
    public Object getItem(int position) {
        // Position 0, and position getCount() while typing, both return the parent's first item;
        // every other position passes straight through.
        return (position == 0) ? super.getItem(0) : (mIsTyping && position == getCount() && mIsTyping) ? super
                .getItem(0) : super.getItem(getPositionForParent(position));
    }

    public List<Message> getShouldSendMessages() {
        return mShouldSendMessages;
    }

    private void appendData(Cursor cursor, boolean fromTop) {
        if (!mCheckedCanPaginate && mRoom != null) {
            String earliestVersion = mRoom.getEarliestVersion();
            Log.d(LOG_TAG, "Earliest version " + mRoom.getRoomId() + ": " + earliestVersion);
            if (earliestVersion != null) {
                if ("-1".equals(earliestVersion)) {
                    notifyDataSetChanged();
                    mList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                }
                mCheckedCanPaginate = true;
            }
        }
        // A null or empty cursor ends a load: the scroll state is saved, the adapter is emptied
        // and rebuilt from the buffer, and then the scroll state is restored.
        if (cursor == null || cursor.getCount() == 0) {
            setListSnapPosition();
            clear();
            String mainRoomId = mRoom == null ? null : mRoom.getRoomId();
            if (mainRoomId != null) {
                boolean canPaginationMore = mRoom != null && !("-1".equals(mRoom.getEarliestVersion()));
                int earliestMainRoomIndex = -1;
                // Finds the first buffered message that belongs to the main room.
                for (int i = 0; i < mTempMessages.size(); i++) {
                    Message curMsg = mTempMessages.get(i);
                    if (mainRoomId.equals(curMsg.getRoomId())) {
                        Log.d(LOG_TAG, "Earliest message TS = " + curMsg.getSentTimestamp().getTime());
                        earliestMainRoomIndex = i;
                        break;
                    }
                }
                // Messages before that index are dropped only while more history can be fetched.
                // For example, [otherA, otherB, main1, main2] gives index 2 and keeps [main1,
                // main2]. An index of 0, or -1 when no main-room message exists, leaves the buffer
                // unchanged.
                if (canPaginationMore && earliestMainRoomIndex > 0) {
                    Log.d(LOG_TAG, "Trimming list. Displaying sublist of " + mTempMessages.size()
                            + " starting at index " + earliestMainRoomIndex + " MainRoom:" + mainRoomId + " canPagin:"
                            + canPaginationMore);
                    mTempMessages = mTempMessages.subList(earliestMainRoomIndex, mTempMessages.size());
                }
            }
            for (Message m : mTempMessages) {
                // The contains check keeps the same message from being recorded twice across
                // repeated refills.
                if (m.getMessageState() == Message.MessageState.SHOULD_SEND && !mShouldSendMessages.contains(m)) {
                    mShouldSendMessages.add(m);
                }
                add(m);
            }
            notifyDataSetChanged();
            checkForListSnap();
            return;
        }
        Log.d(LOG_TAG, "Append data: " + cursor.getCount() + " messages");
        List<Message> messages = Message.fromCursor(cursor, false);
        if (fromTop) {
            // Walking backwards appends the batch reversed: cursor rows [a, b, c] become [..., c,
            // b, a].
            for (int i = messages.size() - 1; i >= 0; i--) {
                mTempMessages.add(messages.get(i));
            }
        } else {
            // Inserting each at index 0 also reverses the batch, placing it ahead of the buffer:
            // [a, b, c] before [x] gives [c, b, a, x].
            for (Message m : messages) {
                mTempMessages.add(0, m);
            }
        }
    }

    @Override
    public int getCount() {
        int adapterCount = super.getCount();
        return adapterCount + (mIsTyping ? 1 : 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        switch (viewType) {
        case ROW_TYPE_TYPING:
            // The same typing view instance is returned every time, whatever convertView holds.
            return mTypingView;
        default:
            return super.getView(getPositionForParent(position), convertView, parent);
        }
    }

    private void setListSnapPosition() {
        // When no child is laid out, the saved offset is 0.
        mFirstVisiblePosition = mList.getRefreshableView().getFirstVisiblePosition();
        View firstChild = mList.getRefreshableView().getChildAt(0);
        mOldCount = getCount();
        mListOffset = firstChild == null ? 0 : firstChild.getTop();
    }

    public void checkForListSnap() {
        int newCount = getCount();
        // Shifts the saved position by the number of rows added, so the same row keeps its offset.
        // For example, first visible 3, old count 20 and new count 35 select row 18.
        mList.getRefreshableView().setSelectionFromTop(mFirstVisiblePosition + (newCount - mOldCount), mListOffset);
    }

    public boolean isTyping() {
        return mIsTyping;
    }

    /**
     * Each change to mIsTyping alters getCount by one, so notifyDataSetChanged follows either
     * branch. The contact picture is refreshed only when typing starts.
     */
    public void setTyping(UnifiedContact from, boolean typing) {
        if (typing) {
            Log.i(LOG_TAG, "setTyping true");
            mIsTyping = true;
            mTypingView.setVisibility(View.VISIBLE);
            ImageView contactPic = (ImageView) mTypingView.findViewById(R.id.msg_contact_picture);
            updateContactImage(contactPic, from);
            notifyDataSetChanged();
        } else {
            Log.i(LOG_TAG, "setTyping false");
            mIsTyping = false;
            mTypingView.setVisibility(View.GONE);
            notifyDataSetChanged();
        }
    }

}
