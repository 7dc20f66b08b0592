package com.zalralix.telephony.uc.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.base.ActivityCommonUtils;
import com.zalralix.telephony.uc.activity.base.UCFragmentActivity;
import com.zalralix.telephony.uc.adapters.ContactListDialogAdapter;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.connections.GlowConnection;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.contacts.UserFilter;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.fragments.ContactListDialogFragment;
import com.zalralix.telephony.uc.fragments.PhotoPickerDialogFragment;
import com.zalralix.telephony.uc.glow.im.GlowMessageSender;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.glow.im.Room;
import com.zalralix.telephony.uc.glow.im.RoomLeaver;
import com.zalralix.telephony.uc.glow.im.RoomNotificationSender;
import com.zalralix.telephony.uc.glow.im.attachments.GlowAttachmentMonitor;
import com.zalralix.telephony.uc.glow.im.attachments.ui.GlowAttachmentLayout;
import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.images.ImageLoaderCallback;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.uielements.EditDialogFragment;
import com.zalralix.telephony.uc.uielements.TableGrid;
import com.zalralix.telephony.uc.util.ResourceUtilities;
import com.zalralix.telephony.uc.util.UIUtilities;
import com.zalralix.telephony.uc.util.UserActionUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Displays room details for all Chat Rooms
 */
public class ChatDetailsActivity
    extends UCFragmentActivity
    implements LoaderManager.LoaderCallbacks<Cursor>,
               ContactListDialogFragment.OnContactListDialogFragmentListener,
               PhotoPickerDialogFragment.PhotoSelectionListener,
               EditDialogFragment.OnEditListener
{

    private static final String LOG_TAG = "ChatDetailsActivity";

    /**
     * Required intent extra to indicate what room the activity should work with.
     */
    public static final String EXTRA_ROOM_IDS = "com.zalralix.telephony.uc.activity.ChatDetailsActivity.EXTRA_ROOM_IDS";    
    
    /**
     * Optional intent extra to indicate the operation the caller should perform after this
     * activity finishes.
     */
    public static final String EXTRA_RESULT_OPERATION = "com.zalralix.telephony.uc.activity.ChatDetailsActivity.EXTRA_RESULT_OPERATION";

    /** Indicates that the chat should be edited */
    public static final String RESULT_OPERATION_EDIT_CHAT = "edit_chat";
    
    /** UC User ID of the current user. */
    private String mUserId;

    // Private flag to start rooms loader if not already active
    private boolean mLoaderCreated = false;

    /** Current room object that this activity is dealing with */
    private Room mRoom;
    
    /** Topic for this chat */
    private String mTopic;

    /** Main header text */
    private TextView mHeader;

    /** Main content view, since this activity can display many screens within itself. */
    private int mContentView;

    /** Layout containing the group icon */
    private View mGroupImageLayout;

    /** The image of the group */
    private ImageView mGroupImage;

    /** Layout allowing user to edit topic */
    private View mEditTopicView;

    /** Layout allowing user to enter edit mode */
    private View mEditChatButton;

    /** Layout allowing user to view members */
    private View mViewMembersLayout;
    
    /** Layout allowing user to leave group */
    private View mLeaveRoomLayout;

    /** Checkbox for allowing/disallowing alerts */
    private CheckBox mAllowNotifsCheckBox;

    /** List of monitors */
    private List<GlowAttachmentMonitor> mMonitors = new ArrayList<GlowAttachmentMonitor>();

    /** Loader for rooms */
    private static final int LOADER_ROOMS = 1;

    /** Loader for room members */
    private static final int LOADER_ROOMS_MEMBERS = 2;

    /**
     * Activity request code for image picker
     */
    private static final int SELECT_ROOM_IMAGE = 4;

    /** Uri to use if the image should be read in from the one made through a camera intent. */
    private Uri mCameraUri;
    
    /** Dialog fragment tag for picking a room image */
    private static final String FRAGMENT_TAG_SELECT_ROOM_IMAGE = "select_room_image";

    /**
     * These tags identify the dialogs in dismissOpenDialogs and in the listener callbacks, which
     * branch on them.
     */
    private static final String MEMBER_LIST_TAG = "member_list_fragment";
    private static final String ADD_MEMBER_LIST_TAG = "add_member_list_fragment";
    
    /** Tag for identifying the edit topic dialog. */
    private static final String EDIT_TOPIC_TAG = "edit_topic_fragment";
    
    /**
     * Creates the UI, called one time when the activity is created.
     *
     * @param pSavedInstanceState Saved instance state data
     */
    @Override
    protected void onUCCreate(Bundle pSavedInstanceState)
    {
        // Only the layout is inflated and bound here. Room data is bound in onUCResume, because
        // mRoom comes from the intent there.
        displayChatDetails();
    }

    /**
     * Called when the activity is brought into the foreground.
     * The login credentials are validated to ensure that the app still has a valid set of details
     * to use. After this validation is made, we check if the Intent is valid and has been supplied
     * the required information to display the chat details.
     */
    @Override
    protected void onUCResume()
    {
        // Without a SIP user name or login credentials the method returns without finishing, so
        // the screen stays as created with no room bound.
        mUserId = LoginManager.getInstance().getSipUsername();
        if (mUserId == null || !LoginManager.getInstance().hasLoginCredentials()) {
            Log.e(LOG_TAG, "No login creds");
            return;
        }

        // Get details about the activity from the intent which started this activity.
        Intent intent = getIntent();
        // With no intent, or with an intent rejected by handleIntent, the activity finishes
        // because there is no room to show.
        if (intent == null) {
            Log.e(LOG_TAG, "No intent");
            finish();
            return;
        }
        // Set up the rooms loader to listen for rooms
        if (handleIntent(intent))
        {
            // Set up the chat details screen if it is being shown
            switch (mContentView)
            {
                // Only the details layout is rebound here. If the activity resumes on the
                // attachments screen, that screen is left as it is.
                case R.layout.chat_details:
                    setupScreen();
                    populateAttachments();
                    break;
            }

            // Attach a loader to listen for changes in the cursor
            if (mLoaderCreated)
            {
                getSupportLoaderManager().initLoader(LOADER_ROOMS, null, this);
                getSupportLoaderManager().initLoader(LOADER_ROOMS_MEMBERS, null, this);
                mLoaderCreated = true;
            }
            else 
            {
                // restartLoader discards the previous loader for this id, so the query is rebuilt
                // with the room id taken from the current intent.
                getSupportLoaderManager().restartLoader(LOADER_ROOMS, null, this);
                getSupportLoaderManager().restartLoader(LOADER_ROOMS_MEMBERS, null, this);
            }
        }
        else
        {
            Log.e(LOG_TAG, "Bad intent.");
            finish();
            return;
        }
    }

    /**
     * Handles the result of actions started by other applications, including the result of taking
     * a picture.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // super runs first so fragments still receive their own results.
        super.onActivityResult(requestCode, resultCode, intent);

        // At the moment, this activity only requests a room icon, so we can assume this activity is it.
        if (requestCode == SELECT_ROOM_IMAGE && resultCode == RESULT_OK)
        {
            // A null result intent means the camera was used, and the image was written to the URI
            // prepared in onCameraItemSelected.
            Uri img;
            if (intent != null)
            {
                img = ResourceUtilities.getUriFromOnActivityResult(intent, this);
            }
            else
            {
                // Setup previously done when starting activity
                img = mCameraUri;
            }
            // Send a room icon update
            if (img != null)
            {
                // Update the UI
                displayRoomImage(img);

                GlowMessageSender messageSender = GlowMessageSender.getInstance();
                // An icon update is sent only when a URI was obtained. A cancelled pick never
                // reaches here because of the RESULT_OK check.
                messageSender.updateRoomIcon(getApplicationContext(), mRoom.getRoomId(), img);
            }
        }
    }

    /**
     * Called when the activity pauses, after every onResume()
     * Used when the activity is backgrounded.
     */
    @Override
    protected void onUCPause()
    {
        // Do nothing
    }

    /**
     * Override back key function.
     */
    @Override
    public void onBackPressed()
    {
        if (!onBackPress())
        {
            super.onBackPressed();
        }
    }
    
    /**
     * Called when the activity is destroyed
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // These are the monitors created by displayAttachments, released here once the activity is
        // destroyed.
        for (GlowAttachmentMonitor monitor : mMonitors)
        {
            monitor.cleanUp();
        }
    }

    /**
     * @return true if the back button press was handled in order to transition between screens of
     *         the activity, false if the back key should be used to exit/switch activities.
     */
    private boolean onBackPress()
    {
        // true means the press was consumed here. false lets onBackPressed fall through to the
        // default behaviour.
        boolean handled = true;
        Log.d(LOG_TAG, "onBackPress");
        if (mContentView == R.layout.chat_details)
        {
            // If we are on the main chat details layout, we can finish
            finish();
            Log.d(LOG_TAG, "Finishing activity");
        }
        else if (mContentView == R.layout.chat_shared_attachments)
        {
            // Going back re-inflates the details layout, so the views must be bound again before
            // setupScreen and populateAttachments use them.
            displayChatDetails();
            setupScreen();
            populateAttachments();
            Log.d(LOG_TAG, "Going back to chat details from shared attachments.");
        }
        else
        {
            handled = false;
        }
        return handled;
    }

    /**
     * Checks whether to update the current state of the activity based on the intent.
     * This should be called at the time of onResume(), so that a recycled activity will get the
     * latest state of the room based off the intent trigger.
     * @return true if the intent was accepted and is valid.
     */
    private boolean handleIntent(Intent pIntent)
    {
        boolean rv = true;
        // A missing extra, or a room id the store does not know for this user, returns false, and
        // onUCResume then finishes.
        final String roomId = pIntent.getStringExtra(EXTRA_ROOM_IDS);
        if (roomId != null)
        {
            mRoom = UCApplication.getGlowStore().getRoom(roomId, mUserId);
            if (mRoom == null)
            {
                rv = false;
            }
            else
            {
                // The title is rebuilt from the store, the user's profile name and the "myself"
                // string. It is also used in headings and in the leave dialog.
                mTopic = mRoom.getRoomTitle(
                        UCApplication.getUCStore(),
                        LoginManager.getInstance().getProfileName(this),
                        getString(R.string.chat_myself));
            }
        }
        else
        {
            rv = false;
        }
        return rv;
    }
    /**
     * Begins the population of the attachments in the chat details screen.
     */
    private void populateAttachments()
    {
        // Run through all messags that have attachments
        List<Message> msgs = UCApplication.getGlowStore().getAllAttachmentsForRoom(mRoom.getRoomId());

        Log.i(LOG_TAG, "Got " + msgs.size() + " for this room.");


        // Sort attachments by type
        final List<Message> files = new ArrayList<Message>();
        final List<Message> pics = new ArrayList<Message>();
        final List<Message> audio = new ArrayList<Message>();
        final List<Message> videos = new ArrayList<Message>();
        final List<Message> locations = new ArrayList<Message>();
        for (Message msg : msgs)
        {
            // Only the first attachment of each message decides its section. Messages whose first
            // attachment is null are skipped, and content types other than the five below are
            // counted in no section.
            Message.Attachment att = msg.getAttachments()[0];
            if (att == null)
            {
                continue;
            }
            if ("image".equals(att.getContentType()))
            {
                pics.add(msg);
            }
            else if ("audio".equals(att.getContentType()))
            {
                audio.add(msg);
            }
            else if ("video".equals(att.getContentType()))
            {
                videos.add(msg);
            }
            else if ("location".equals(att.getContentType()))
            {
                locations.add(msg);
            }
            else if ("file".equals(att.getContentType()))
            {
                files.add(msg);
            }
        }
        
        // For now we just have a 'x types of y' message.
        List<BasicNameValuePair> filledInItems = new ArrayList<BasicNameValuePair>();
        
        if (files.size() > 0)
        {
            // The view id is stored as the pair's name in string form and parsed back with
            // Integer.valueOf in the loop below. Types with a count of zero add no pair, so their
            // count view keeps whatever text the layout gives it.
            filledInItems.add(new BasicNameValuePair(String.valueOf(R.id.layout_shared_file_count), String.valueOf(files.size())));
        }
        
        if (audio.size() > 0)
        {
            filledInItems.add(new BasicNameValuePair(String.valueOf(R.id.layout_shared_audio_count), String.valueOf(audio.size())));
        }
        
        if (videos.size() > 0)
        {
            filledInItems.add(new BasicNameValuePair(String.valueOf(R.id.layout_shared_video_count), String.valueOf(videos.size())));
        }
        
        if (pics.size() > 0)
        {
            filledInItems.add(new BasicNameValuePair(String.valueOf(R.id.layout_shared_pictures_count), String.valueOf(pics.size())));
        }

        if (locations.size() > 0)
        {
            filledInItems.add(new BasicNameValuePair(String.valueOf(R.id.layout_shared_locations_count), String.valueOf(locations.size())));
        }

        for (BasicNameValuePair fillDetails : filledInItems)
        {
            TextView countTextView = (TextView)findViewById(Integer.valueOf(fillDetails.getName()));
            countTextView.setText(fillDetails.getValue());
        }
        
        // Set up the associated clicks to each item to view all attachments of this type
        int[] attachmentSections = new int[] 
    	{
                R.id.layout_shared_pictures ,
                R.id.layout_shared_audio,
                R.id.layout_shared_video,
                R.id.layout_shared_locations,
                R.id.layout_shared_files
        };
        
        for (int id : attachmentSections)
        {
            View sectionForClicking = findViewById(id);
            sectionForClicking.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v)
                {
                    final int id = v.getId();
                    // Each branch requires a non-empty list, so tapping an empty section does
                    // nothing. Audio and files are shown in one column, and pictures, video and
                    // locations in two.
                    if (id == R.id.layout_shared_audio && audio.size() > 0)
                    {
                        // Go to audio files screen, sending the list over to be displayed
                        displayAttachments(audio, getString(R.string.shared_with_audio) + " " + mTopic, 1);
                    }
                    else if (id == R.id.layout_shared_video && videos.size() > 0)
                    {
                        // Go to videos screen
                        displayAttachments(videos, getString(R.string.shared_with_video) + " " + mTopic, 2);
                    }
                    else if (id == R.id.layout_shared_pictures && pics.size() > 0)
                    {
                        // Go to pictures screen
                        displayAttachments(pics, getString(R.string.shared_with_photos) + " " + mTopic, 2);
                    }
                    else if (id == R.id.layout_shared_files && files.size() > 0)
                    {
                        // Go to files screen
                        displayAttachments(files, getString(R.string.shared_with_files) + " " + mTopic, 1);
                    }
                    else if (id == R.id.layout_shared_locations && locations.size() > 0)
                    {
                        // Go to locations screen
                        displayAttachments(locations, getString(R.string.shared_with_locations) + " " + mTopic, 2);
                    }
                }
            });
        }
    }

    /**
     * Display a room image 
     * @param pImageUri Uri of the image to display
     */
    private void displayRoomImage(Uri pImageUri)
    {
        // Save the current image uri as the tag
        if (mGroupImage != null)
        {
            // The tag is written before the load starts so the callback can tell whether this
            // request is still the latest one.
            mGroupImage.setTag(pImageUri.toString());
        }        

        // Set it asynchronously 
        ImageLoader imageLoader = ImageLoader.createThumbnailLoader(this);
        imageLoader.requestAsync(pImageUri, null, new ImageLoaderCallback.BitmapCallback() {
            @Override
            public void onLoaded(Uri uri, Bitmap bitmap, Object pReference) {
                // Only set if the tag is the same as it was before
                if (bitmap != null && mGroupImage != null && mGroupImage.getTag().equals(uri.toString()))
                {
                    mGroupImage.setImageBitmap(bitmap);
                }
            }
        });        
    }    

    /**
     * Dismisses any open dialogs 
     */
    private void dismissOpenDialogs()
    {
        // Each of these three dialogs is removed before another is added, so at most one of them
        // is open at a time.
        String[] tagsToRemove = { MEMBER_LIST_TAG, ADD_MEMBER_LIST_TAG, EDIT_TOPIC_TAG };
        
        for (String tag : tagsToRemove)
        {
            Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
            if (prev != null) 
            {
                // commit is asynchronous, so the removal is only scheduled when this returns.
                getSupportFragmentManager().beginTransaction().remove(prev).commit();
            }
        }
    }
    
    /**
     * Requests the current notification setting of the room and updates the checkbox and the
     * stored room if it has changed.
     */
    private void getCurrentNotificationSetting()
    {
        // We know the room ID and user ID, so check if notifications are enabled
        RoomNotificationSender mNotifSender = new RoomNotificationSender(getApplicationContext(), 
                LoginManager.getInstance().getSipUsername(), 
                LoginManager.getInstance().getUcapiToken());
        // A new sender is built on every call with the current SIP user name and token.
        mNotifSender.getNotificationConfig(mRoom.getRoomId(), new RoomNotificationSender.OnRoomNotificationListener() {
            @Override
            public void onRoomNotification(String roomId, boolean enableAlert, boolean displayMessage ) 
            {
                Log.d(LOG_TAG, "onRoomNotification " + roomId + " enabled:" + enableAlert + " displayBody:" + displayMessage);

                // Only update if the setting differs from the checkbox
                if(enableAlert != mAllowNotifsCheckBox.isChecked())
                {
                	mAllowNotifsCheckBox.setChecked(enableAlert);
                	
                    // Update room in db and in memory
                    mRoom.setNotificationsEnabled(enableAlert);
                    mRoom.setDisplayBodyEnabled(displayMessage);
                    UCApplication.getGlowStore().storeRoomNotifications(mRoom);
                }
            }
        });  
    }

    /**
     * Sets up the chat details screen.
     */
    private void setupScreen()
    {
        // Enabled the ability for the user to be alerted for new messages etc
        mAllowNotifsCheckBox.setChecked(mRoom.isNotificationsEnabled());
        mAllowNotifsCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The checkbox has already toggled when the click is delivered, so isChecked
                // returns the new value.
                boolean enableNotifications = ((CheckBox)v).isChecked();
                mRoom.setNotificationsEnabled(enableNotifications);
                Log.d(LOG_TAG, "setNotificationsEnabled " + enableNotifications);
                RoomNotificationSender mNotifSender = new RoomNotificationSender(getApplicationContext(), 
                                                                                 LoginManager.getInstance().getSipUsername(), 
                                                                                 LoginManager.getInstance().getUcapiToken());
                mNotifSender.sendNotificationConfig(mRoom.getRoomId(), enableNotifications, true);
            }
        });
        
        // This runs after the checkbox is set from the stored value, so the checkbox may change
        // again when the server replies.
        getCurrentNotificationSetting();
        
        mHeader.setText(R.string.conversation_history);
        
        // One-to-one chats hide every group option, so mGroupImage is never looked up and stays
        // null in that case.
        if (mRoom.isOneToOneChat())
        {
            // This is a one to one chat
            // Hide a room icon and screen options to edit the topic/view more members
            mGroupImageLayout.setVisibility(View.GONE);
            mEditTopicView.setVisibility(View.GONE);
            mViewMembersLayout.setVisibility(View.GONE);
            mLeaveRoomLayout.setVisibility(View.GONE);
        }
        else
        {
            // Set any options for the image to the view
            mGroupImage = (ImageView)findViewById(R.id.imageview_roomimage);
            String imgUriString = mRoom.getIconUrl();
            if (!TextUtils.isEmpty(imgUriString))
            {
                displayRoomImage(Uri.parse(imgUriString));
            }
            mGroupImage.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v) 
                {
                    PhotoPickerDialogFragment photoPicker = new PhotoPickerDialogFragment();
                    photoPicker.show(getSupportFragmentManager(), FRAGMENT_TAG_SELECT_ROOM_IMAGE);
                }             
            });

            // Click listener for topic
            mEditTopicView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v) {

                    showEditTopicDialog();
                }
            });
            mViewMembersLayout.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v) {
                    showMembers();
                }
            });
            mLeaveRoomLayout.setOnClickListener(new View.OnClickListener()
            {
    
                @Override
                public void onClick(View v)
                {
                    showLeaveRoomAlert();
                }
            });
            
            // Rooms that were left, or that have a leave pending, keep the member list visible but
            // lose topic editing, leaving and image changes.
            if (mRoom.getLeaveState() == Room.LeaveState.LEFT || mRoom.getLeaveState() == Room.LeaveState.REQUESTED_LEAVE)
            {
                disableEditableRoomItems();
            }
        }
    }

    /**
     * Disables common editable items in the chat detials page. 
     */
    private void disableEditableRoomItems()
    {
        mEditTopicView.setVisibility(View.GONE);
        mLeaveRoomLayout.setVisibility(View.GONE);

        // Left rooms should not be able to change the image
        mGroupImage.setEnabled(false);
    }

    /**
     * Display a dialog listing the members of the room
     */
    private void showMembers()
    {
        if (mRoom == null) return;
        
        dismissOpenDialogs();

        final Fragment memberListFragment = ContactListDialogFragment
                .newInstance(false, null, mUserId, null, mRoom.getRoomId(), false, false, false, false, null, null, false, false, false);
        // The add-user entry is offered only while the user is neither out of the room nor leaving
        // it.
        if (mRoom.getLeaveState() != Room.LeaveState.LEFT && mRoom.getLeaveState() != Room.LeaveState.REQUESTED_LEAVE)
        {
            // Indicate if we can add users to this dialog
            ((ContactListDialogFragment)memberListFragment).addAddUserEntry(new ContactListDialogFragment.AddUserClickListener()
            {
                @Override
                public void onAddUserClick()
                {
                    ChatDetailsActivity.this.showAddMembers();
                }
            });
        }
        getSupportFragmentManager().beginTransaction().add(memberListFragment, MEMBER_LIST_TAG).commit(); 
    }

    /**
     * Display a dialog which allows adding several members to the Room
     */
    private void showAddMembers()
    {
        if (mRoom == null) return;

        dismissOpenDialogs();
        
        // Get the contact IDs of the members to exclude from the list of users to add
        String[] excludedUcids = UCApplication.getUCStore().getContactIdsForUcids(mRoom.getAllParticipatingMembersUcids());
        
        Fragment memberListFragment = ContactListDialogFragment
                .newInstance(false, new UserFilter(null, null, true), mUserId, 
                        excludedUcids, null, true, true, true, false, null, null, false, true, true);
        getSupportFragmentManager().beginTransaction().add(memberListFragment, ADD_MEMBER_LIST_TAG).commit();
    }

    /**
     * Show an alert to change the room topic.
     */
    private void showEditTopicDialog()
    {
        if (mRoom == null) return;

        dismissOpenDialogs();
        Fragment editFragment = EditDialogFragment
                .newInstance(getString(R.string.chat_room_name), null, null, mRoom.getTopic(),
                        getString(R.string.chat_room_name), null, null, false,
                        getString(R.string.enter_group_name));
        getSupportFragmentManager().beginTransaction().add(editFragment, EDIT_TOPIC_TAG).commit();
    }    

    /**
     * Enter edit mode for the chat 
     */
    private void enterEditMode()
    {
        Log.d(LOG_TAG, "enterEditMode");
        Intent returnIntent = new Intent();
        // The caller reads this extra to know it should open the chat in edit mode.
        returnIntent.putExtra(EXTRA_RESULT_OPERATION, RESULT_OPERATION_EDIT_CHAT);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
    
    /**
     * Show an alert, when the user taps the leave room button.
     */
    private void showLeaveRoomAlert()
    {
        if (mRoom == null) return;

        dismissOpenDialogs();
        
        // 1to1 room: Can't leave the room.
        if (mRoom.isOneToOneChat())
        {
            // One-to-one rooms cannot be left, so only a toast is shown.
            Toast.makeText(this, R.string.chat_msg_cant_leave_1to1, Toast.LENGTH_SHORT).show();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.leave_room);
            // The confirmation text is formatted with the current room title.
            builder.setMessage(String.format(getString(R.string.chat_msg_confirm_leave_room), mTopic));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    Log.i(LOG_TAG, "Leaving room " + mRoom.getRoomId());
                    GlowMessageSender messageSender = GlowMessageSender.getInstance();
                    // Editing is disabled right after the leave request is handed to the sender,
                    // without waiting for the server to confirm it.
                    messageSender.leaveRoom(mRoom);
                    disableEditableRoomItems();
                }
            });
    
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
          
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }
    }
    
    /**
     * Displays a particular list of attachments within a TableGrid using specified number of columns
     * @param msgs List of messages to extract the attachments from
     * @param pTitleBarHeading Text for the title bar
     * @param pNumberGridColumns Number of columns in the grid
     */
    private void displayAttachments(List<Message> msgs, String pTitleBarHeading, int pNumberGridColumns)
    {
        Log.i(LOG_TAG, "Displaying " + msgs.size() + " attachments");
        // Set the content to be the main holder view.
        setContentView(R.layout.chat_shared_attachments);
        // mContentView must follow every setContentView call, because back handling and onUCResume
        // choose their behaviour from it.
        mContentView = R.layout.chat_shared_attachments;

        // Set the btn back and listener (consistent throughout actiivty)
        final TextView header = (TextView)findViewById(R.id.textview_title_bar_header);
        header.setText(pTitleBarHeading);
        final View backButton = findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                onBackPress();
            }
        });

        // 1. Group the messages by the month they were sent in
        Map<String, ArrayList<Message>> datesToMessages = new HashMap<String, ArrayList<Message>>();
        // Messages are keyed by month name and year in the default locale, for example "March
        // 2014" in English. Keys come from a HashMap, so month sections are not ordered by date.
        // Within a month, messages keep the order of the list passed in.
        SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        for (Message m : msgs)
        {
            // Create date string
            String strDate = format.format(m.getSentTimestamp());

            // Add message to the correct place
            ArrayList<Message> dateMsgs = datesToMessages.get(strDate); 
            // The first message of a month starts a new list. Later messages reuse it, and the put
            // below then rewrites the same key.
            if (dateMsgs == null)
            {
                // Create new list for these messages
                dateMsgs = new ArrayList<Message>();
            }
            dateMsgs.add(m);

            // Add back to list
            datesToMessages.put(strDate, dateMsgs);
        }

        // 2. Set up a table grid to display n attachments in a row, and dates as separators
        TableGrid mTableGrid = (TableGrid)findViewById(R.id.tablegrid_shared_attachments);
        mTableGrid.setNumColumns(pNumberGridColumns);
        // The row padding is passed as a raw value, while the right padding below is converted
        // from dp.
        mTableGrid.setPaddingBetweenRows(20);
        mTableGrid.setBackgroundResource(R.color.main_body_background);

        // The right padding of 20 dp is converted to pixels for this screen, for example 40 px at
        // density 2.0. The row padding above is passed to the grid without conversion.
        int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                  20,
                                                  getResources().getDisplayMetrics());
        
     // Add items to the table grid
        ImageLoader thumbnailLoader = ImageLoader.createThumbnailLoader(this);
        Iterator<String> it = datesToMessages.keySet().iterator();
        while(it.hasNext())
        {
            // GET MESSAGES FROM THIS MONTH
            String strDate = it.next();

            // Add them to a division for this month
            View monthDiv = getLayoutInflater().inflate(R.layout.chat_shared_attachments_divider, null);

            // Set date
            TextView dateTextView = (TextView)monthDiv.findViewById(R.id.textview_chat_shared_attachments_date);
            dateTextView.setText(strDate);
            
            // Get each attachment for the date, and place in the date
            ArrayList<Message> thisDatesMsgs = datesToMessages.get(strDate);
            for (int i = 0; i < thisDatesMsgs.size(); i++)
            {
                Message.Attachment att = thisDatesMsgs.get(i).getAttachments()[0];
                GlowAttachmentLayout attachmentLayout = GlowAttachmentLayout.getAttachmentLayout(this, att);
                GlowAttachmentMonitor monitor = new GlowAttachmentMonitor(this, thisDatesMsgs.get(i));
                // Monitors are kept so onDestroy can clean them up. Each visit to an attachments
                // screen adds more, and they are released only when the activity is destroyed.
                mMonitors.add(monitor);
                // The same thumbnail loader is shared by every attachment on this screen.
                attachmentLayout.setContextualData(thisDatesMsgs.get(i), monitor, thumbnailLoader, 0, true);
                attachmentLayout.setPadding(0, 0, paddingPx, 0);
                attachmentLayout.addAttachment(att);
                // Every attachment of a month is appended under the same divider view, so the grid
                // groups them by that view.
                mTableGrid.appendView(monthDiv, attachmentLayout);
            }
        }
        // configure is called once, after all views have been appended.
        mTableGrid.configure();
    }

    /**
     * Displays the chat details of a chat
     */
    private void displayChatDetails()
    {
        Log.d(LOG_TAG, "displayChatDetails()");
        setContentView(R.layout.chat_details);
        // This records the details screen as current so back finishes the activity and onUCResume
        // rebinds the views.
        mContentView = R.layout.chat_details;

        mGroupImageLayout = findViewById(R.id.group_image_layout);
        mHeader = (TextView)findViewById(R.id.textview_title_bar_header);
        
        // Set the btn back and listener
        View backButton = findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                onBackPress();
            }
        });
        
        // Register view clicks
        mEditTopicView = findViewById(R.id.layout_edit_topic);
        mViewMembersLayout = findViewById(R.id.layout_view_members);
        mLeaveRoomLayout = findViewById(R.id.layout_leave_room);
        mAllowNotifsCheckBox = (CheckBox)findViewById(R.id.checkbox_send_alerts);
        
        mEditChatButton = findViewById(R.id.button_editchat);
        mEditChatButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                enterEditMode();
                finish();
            }
        });
    }

    @Override
    public boolean onContactListDialogUnifiedContactClick(String pTagName, final UnifiedContact pSelectedContact) 
    {
        Log.i(LOG_TAG, "Got " + pTagName + " click on " + pSelectedContact);

        if (pTagName.equals(MEMBER_LIST_TAG))
        {
            // Work out if the unified contact object is part of the room members list
            boolean isRoomMember = false;
            // Also get a list of UCIDs which are in the room
            final List<String> ucidsInRoom = new ArrayList<String>();
            // Only UCIDs with JOINED or INVITED membership are collected. These are the ones
            // offered for the talk-to and remove actions.
            for (String ucid : pSelectedContact.getUcids())
            {
                Room.RoomMember member = mRoom.getMember(ucid);
                if (member != null && (member.getMembership() == Room.RoomMember.Membership.JOINED || member.getMembership() == Room.RoomMember.Membership.INVITED))
                {
                    // Select all members that are currently valid
                    isRoomMember = true;
                    ucidsInRoom.add(ucid);
                }
            }            

            /** List of strings that have already been actioned, so that the click listener knows which option has been selected **/
            final ArrayList<String> actions = new ArrayList<String>();

            // Add all actions required to the current view
            if (pSelectedContact.isUnrecognised())
            {
                actions.add(getString(R.string.add_contact));
            }
            // Talk-to is offered only for a UC user with at least one UCID still in the room. The
            // chat is then opened with the first such UCID.
            if (pSelectedContact.isUcUser() && ucidsInRoom.size() > 0)
            {
                actions.add(getString(R.string.chat_user_talk_to) + " " + pSelectedContact.getFullName());
            }
            actions.add(getString(R.string.chat_user_contact_details));

            final ChatDetailsActivity activity = this;
            if (mRoom.getLeaveState() == Room.LeaveState.INSIDE_ROOM && isRoomMember)
            {
                // Removing a member is offered only while the current user is inside the room and
                // the contact is a member.
                actions.add(getString(R.string.chat_user_remove_from_group));
            }

            String[] actionArray = new String[actions.size()];
            actionArray = actions.toArray(actionArray);

            AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setItems(actionArray, new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int position) 
                {
                    // The position indexes the same list the dialog was built from. The action is
                    // identified by its label text, so these labels must stay distinct. Talk-to is
                    // matched by prefix because the contact name is appended to it.
                    String strAction = actions.get(position);
                    Log.i(LOG_TAG, "Tap on action " + strAction);

                    // Match the selected option against the possible strings and launch the correct intent
                    if (strAction.equals(getString(R.string.add_contact)))
                    {
                        // Pass the first value of the contact JSON to the edit contact screen
                        JSONObject contactJsonObject = pSelectedContact.getSendContactJSON();
                        final Bundle bundle = new Bundle();
                        Iterator<?> oneKey = contactJsonObject.keys();

                        // Only the first key of the contact JSON is passed on. An empty object
                        // opens the edit screen with an empty bundle.
                        if (oneKey.hasNext())
                        {
                            String key = (String)oneKey.next();
                            Object contactJson = contactJsonObject.opt(key);
                            if (contactJson != null)
                            {
                                bundle.putString("com.zalralix.telephony.uc.activity.EditContactActivity.contact_json", contactJson.toString());
                            }
                        }
                        final Intent transition = ActivityTransitionManager.getInstance().makeTransition(activity, "SCREEN_EDIT_CONTACT", null, bundle);
                        ApplicationManager.getInstance().triggerIntent(transition, true);
                    }
                    else if (strAction.startsWith(getString(R.string.chat_user_talk_to)))
                    {
                        // Start a chat with the user
                        Intent chatWithUserIntent = UserActionUtilities.goToChatScreen(activity, null, new String[] { ucidsInRoom.get(0) }, pSelectedContact.getFullName(), null);
                        // The intent above uses only the first in-room UCID, even when the contact
                        // has several.
                        ApplicationManager.getInstance().triggerIntent(chatWithUserIntent, true);
                    }
                    // If its contact details, go to contact screen
                    else if (strAction.equals(getString(R.string.chat_user_contact_details)))
                    {
                        Log.i(LOG_TAG, "Preparing to show user page for " + pSelectedContact.getContactId());
                        final Bundle extras = new Bundle();
                        extras.putStringArray("unified_contact_id_list", new String[] {pSelectedContact.getContactId()});
                        final Intent transitionIntent = ActivityTransitionManager.getInstance().makeTransition(activity, "SCREEN_CONTACT_DETAILS", null, extras);
                        ApplicationManager.getInstance().triggerIntent(transitionIntent, true);
                    }
                    // Otherwise, they chose kick from room
                    else if (strAction.equals(getString(R.string.chat_user_remove_from_group)))
                    {
                        confirmKick(pSelectedContact.getFullName(), ucidsInRoom);
                    }
                }
            })
            .create();

            // The dialog is shown only while the activity is active, so a callback that arrives
            // late shows nothing.
            if (isActive())
            {
                alertDialog.show();
            }
        }
        return false;        
    }

    /** Kicks the specified ucids from the room once the user has confirmed it **/
    private void confirmKick(String ucName, final List<String> ucids)
    {
        AlertDialog alertLeaveRoom = new AlertDialog.Builder(ChatDetailsActivity.this)
        .setMessage(getString(R.string.chat_user_confirm_remove, ucName))
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                // One RoomLeaver request is sent per UCID. Each success marks only that member as
                // KICKED in memory.
                for (final String ucid : ucids)
                {
                    // Ask for kick of user from room
                    RoomLeaver kicker = new RoomLeaver((GlowConnection)UCApplication.getUCContext().getConnectionManager().getConnection("GLOW_IM"), mRoom, ucid);
                    kicker.leaveRoom(new RoomLeaver.OnRoomLeaverListener() {
                        @Override
                        public void onRoomLeft(Room room) {
                            Log.i(LOG_TAG, "User kicked successfully");
                            Room.RoomMember member = mRoom.getMember(ucid);
                            if (member != null)
                            {
                                member.setMembership(Room.RoomMember.Membership.KICKED);
                            }
                        }

                        @Override
                        public void onFailedRoomLeave(Room room) {
                            Log.e(LOG_TAG, "Failed to kick user from " +room);
                            // The failure toast is posted through runOnUiThread so it is shown on
                            // the UI thread.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    UIUtilities.showToast(ChatDetailsActivity.this, 0, R.string.error_server);
                                }
                            });
                        }
                    });
                }
            }
        })
        .setNegativeButton(R.string.cancel, null)
        .create();

        // As with the action dialog, confirmation is shown only while the activity is active.
        if (isActive())
        {
            alertLeaveRoom.show();
        }
    }
    
    @Override
    public void onContactListDialogSubmit(String tagName, Collection<ContactListDialogAdapter.UnifiedContactAndNumber> localUserList) {
        
        if (ADD_MEMBER_LIST_TAG.equals(tagName))
        {
            // Proceed with adding contacts selected from the dialog
            List<BasicNameValuePair> usersToInvite = new ArrayList<BasicNameValuePair>();
            
            for (ContactListDialogAdapter.UnifiedContactAndNumber uc : localUserList)
            {
                // Only contacts with an active UC number are invited. Others in the selection are
                // dropped without notice.
                if (uc.getNumber().isUcUserActive())
                {
                    usersToInvite.add(new BasicNameValuePair(uc.getNumber().getUcid(), uc.getContact().getLabel()));
                }
            }
            
            // The size check is on the whole selection, so a selection with no active UC users
            // still reaches addMembersToRoom with an empty list.
            if (localUserList.size() > 0)
            {
                Intent intent = GlowMessageSender.getInstance().addMembersToRoom(mRoom, usersToInvite);
                // addMembersToRoom may return no intent, in which case nothing more is started.
                if (intent != null)
                {
                    ApplicationManager.getInstance().triggerIntent(intent, true);
                }
            }
        }
    }
    
    @Override
    public CharSequence onRequestUserText(UnifiedContact contact) {
        return null;
    }

    @Override
    public void onSubmit(String tagName, String returnText) {
    
        /** When the topic dialog is closed **/
        if (tagName.equals(EDIT_TOPIC_TAG)) 
        {
            // Send topic to room
            if (mRoom == null) return;

            // A non-empty topic equal to the current one is not sent. Empty text always goes
            // through to setTopicInRoom.
            if (!TextUtils.isEmpty(returnText) && returnText.equals(mRoom.getTopic()))
            {
                // Do not sent topic set if it is the same as the original topic
                Log.w(LOG_TAG, "Ignoring topic text submission as it has not been changed.");
            }
            else
            {
                Log.d(LOG_TAG, "Updating topic to " + returnText);
                GlowMessageSender.getInstance().setTopicInRoom(mRoom, returnText);
            }
        }
    }

    @Override
    public void onCancel(String tagName) {
        // Nothing to do here
    }

    @Override
    public void onFinish(String tagName) {
        // Nothing to do here
    }

    @Override
    public void onPhotoPickerItemSelected(String mTagName, Uri photoUri, int position) {
        // Nothing to do here
    }

    @Override
    public void onGalleryItemSelected(String mTagName) {
        
        // Start an activity to obtain an image in the gallery
        ActivityCommonUtils.pickImageAsIntent(UCApplication.getContext(), SELECT_ROOM_IMAGE);        
    }

    @Override
    public void onCameraItemSelected(String mTagName) {

        // Get an image from the camera
        Intent startIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The returned URI is where the camera writes the picture. It is kept so onActivityResult
        // can read it when the camera returns no data.
        mCameraUri = ResourceUtilities.createTakePictureIntent(startIntent, this);
        startActivityForResult(startIntent, SELECT_ROOM_IMAGE);
    }    

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Depending on the ID, populate the loaders appropriately
        if (id == LOADER_ROOMS)
        {
            // The room id is bound as a selection argument rather than written into the selection
            // string. Both loaders filter on the same room_id column.
            String roomsSelection = "room_id=?";
            String[] roomsSelectionArgs = { mRoom.getRoomId() };
            return new CursorLoader(this, 
                                    UCContentProvider.CONTENT_URI_ROOMS, 
                                    null, roomsSelection, roomsSelectionArgs, null);
        }
        // Depending on the ID, populate the loaders appropriately
        else if (id == LOADER_ROOMS_MEMBERS)
        {
            String roomsSelection = "room_id=?";
            String[] roomsSelectionArgs = { mRoom.getRoomId() };
            return new CursorLoader(this, 
                                    UCContentProvider.CONTENT_URI_ROOM_MEMBERS, 
                                    null, roomsSelection, roomsSelectionArgs, null);
        }
        // Only the two loader ids above are handled. Any other id gets no loader.
        return null;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> mLoader, Cursor mCursor) 
    {
        // Update the room from the cursor
        // And ensure the content in the UI is updated if needed
        if (mLoader.getId() == LOADER_ROOMS && mCursor.getCount() > 0)
        {
            // This runs only for a non-empty rooms cursor. An empty cursor leaves mRoom and the
            // screen unchanged, and only the first row is read.
            Log.i(LOG_TAG, "Swapping rooms cursor");
            // Get the current positioned cursor
            mCursor.moveToFirst();

            String topic = mCursor.getString(mCursor.getColumnIndexOrThrow("topic"));
            String privTopic = mCursor.getString(mCursor.getColumnIndexOrThrow("priv_topic"));
            String imgUriString = mCursor.getString(mCursor.getColumnIndexOrThrow("icon_url"));
            // The stored "leaving" integer is used as an index into LeaveState.values(), so it
            // must match the declared order of the enum constants. A value outside
            // 0..values().length-1 throws ArrayIndexOutOfBoundsException.
            final Room.LeaveState leaveState = Room.LeaveState.values()[mCursor.getInt(mCursor.getColumnIndexOrThrow("leaving"))];
            
            mRoom.setLeaveState(leaveState);
            mRoom.setTopic(topic);
            mRoom.setPrivateTopic(privTopic);
            
            // This comparison must run before setIconUrl below, or it would always see the new URL
            // and never redraw. The image is reloaded only when the URL changes. A null URL leaves
            // the current image on screen, although the null is still stored in the room.
            if (imgUriString != null && !imgUriString.equals(mRoom.getIconUrl()))
            {
                displayRoomImage(Uri.parse(imgUriString));
            }
            mRoom.setIconUrl(imgUriString);
            mRoom.setNotificationBitmask(mCursor.getInt(mCursor.getColumnIndexOrThrow("notifications")));
            mTopic = mRoom.getRoomTitle(
                    UCApplication.getUCStore(),
                    LoginManager.getInstance().getProfileName(this),
                    getString(R.string.chat_myself));

            // mHeader is set once the details layout has been bound, so this check skips the
            // update before that.
            if (mHeader != null)    // Finished initialising the layout
            {
                mHeader.setText(R.string.conversation_history);
            }
        }
        else if (mLoader.getId() == LOADER_ROOMS_MEMBERS && mCursor.getCount() > 0)
        {
            // Set up the members list
            final List<Room.RoomMember> roomMembers = Room.RoomMember.fromCursor(mCursor);
            // The whole member list is replaced with the cursor's rows. An empty cursor skips this
            // branch, so the previous members stay.
            mRoom.setMembers(roomMembers);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> arg0) 
    {
        // Do nothing
    }    
}
