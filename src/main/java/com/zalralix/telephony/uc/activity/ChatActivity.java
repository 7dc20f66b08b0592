/*
 * Drives one chat conversation screen. ChatActivityHelper resolves the target room from the
 * launching intent, and cursor loaders read the room's messages, room row, members and presence
 * from the content provider. Text, stickers, media, files, contacts, locations and voice clips go
 * out through the message sender singleton, optionally routed to a related SMS room. mRoom stays
 * null until the helper reports back through onLoadedIntent and then onSetupRoom, so work
 * requested earlier (intent "perform" actions, attachment URIs) is parked in fields and replayed
 * in onSetupRoom. onUCResume registers receivers and listeners that onUCPause removes, while the
 * sync-state listener added in onUCCreate is removed in onDestroy.
 */
package com.zalralix.telephony.uc.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.User;
import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.tools.media.IMediaProvider;
import com.zalralix.telephony.tools.media.IntentUtils;
import com.zalralix.telephony.tools.media.MediaProvider;
import com.zalralix.telephony.tools.media.UriUtils;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.attachments.LocationPickerActivity;
import com.zalralix.telephony.uc.activity.base.ActivityCommonUtils;
import com.zalralix.telephony.uc.activity.base.ChatActivityHelper;
import com.zalralix.telephony.uc.activity.base.UCActionBarActivity;
import com.zalralix.telephony.uc.adapters.ChatMessageListAdapter;
import com.zalralix.telephony.uc.adapters.ContactListDialogAdapter;
import com.zalralix.telephony.uc.adapters.InteractiveChatMessageListAdapter;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.cache.Cache;
import com.zalralix.telephony.uc.connections.ConnectionManager;
import com.zalralix.telephony.uc.contacts.DetailedUnifiedContact;
import com.zalralix.telephony.uc.contacts.LastSeenUpdater;
import com.zalralix.telephony.uc.contacts.PhoneNumber;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.contacts.UserFilter;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.db.ResultSetLimiter;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.fragments.ContactListDialogFragment;
import com.zalralix.telephony.uc.fragments.SearchFragment;
import com.zalralix.telephony.uc.glow.im.GlowMessageSender;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.glow.im.MessageClearer;
import com.zalralix.telephony.uc.glow.im.Room;
import com.zalralix.telephony.uc.glow.im.TypingTimeouts;
import com.zalralix.telephony.uc.glow.im.attachments.BitmapInfo;
import com.zalralix.telephony.uc.glow.im.attachments.LocationObtainer;
import com.zalralix.telephony.uc.glow.im.attachments.UCDownloadManager;
import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.images.ImageLoaderCallback;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.service.BackgroundVoipService;
import com.zalralix.telephony.uc.ucapi.contactsv2.ContactSyncThread;
import com.zalralix.telephony.uc.ucapi.contactsv2.EditContactV2;
import com.zalralix.telephony.uc.uielements.AttachmentTableLayout;
import com.zalralix.telephony.uc.uielements.CallStatusOverlay;
import com.zalralix.telephony.uc.uielements.EmojiGrid;
import com.zalralix.telephony.uc.uielements.IntentSelector;
import com.zalralix.telephony.uc.uielements.PushAnimationTouchListener;
import com.zalralix.telephony.uc.uielements.PushToTalkController;
import com.zalralix.telephony.uc.uielements.PushToTalkLayout;
import com.zalralix.telephony.uc.uielements.SwipeDismissListViewTouchListener;
import com.zalralix.telephony.uc.util.ChatSoundPlayer;
import com.zalralix.telephony.uc.util.EmojiUtils;
import com.zalralix.telephony.uc.util.PhoneInfoUtilities;
import com.zalralix.telephony.uc.util.ResourceUtilities;
import com.zalralix.telephony.uc.util.SoundsManager;
import com.zalralix.telephony.uc.util.StringUtilities;
import com.zalralix.telephony.uc.util.UIUtilities;
import com.zalralix.telephony.uc.util.UserActionUtilities;
import com.zalralix.telephony.uc.voip.Conference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Activity showing a chat room.
 * 
 * The chat activity expects a "roomId" or "recipients" argument.
 * 
 * <p><b>Arguments</b></p>
 * "roomId":"!scdvscfdg" - Specifies the room ID to point this chat page to.<br/>
 * "recipients":"12345!dgbfdf" - Specifies a list of UCIDs. 
 * 
 * <p><b>Optional arguments</b></p>
 * You can initialise the text box to a preset value by using the prepop_text argument.<br/>
 * "prepop_text":"hello world"<br/>
 * 
 * Only one "perform" action takes effect per call.<br/>
 * "perform":"send_media" - Show the "gallery pick image" intent to the user<br/>
 * "perform":"send_video" - Show the "gallery pick video" intent to the user.<br/>
 * "perform":"send_location" - Open the activity to send location.<br/>
 * "perform":"send_file" - Open the file picker to select a file to send.
 * "perform":"send_contact" - Open the activity to send contact.<br/>
 * "perform":"send_voice" - Show the PTT holding page.<br/>
 * "attachment_uri":"sticker:006_add_user.png" - Send a known resource.<br/>
 * "attachment_uri":"file://sdcard/photo.jpg" - Send a specific image.<br/>
 * "external_media_attachment_uris": - Send any number of URIs from an external source specified via an ArrayList<br/>
 */
public class ChatActivity extends UCActionBarActivity implements
	LoaderManager.LoaderCallbacks<Cursor>,
	ContactListDialogFragment.OnContactListDialogFragmentListener,
	TypingTimeouts.OnTypingListener,
	ChatActivityHelper.ChatActivityHelperCallback,
	SearchFragment.SearchFragmentListener
{
	public static final String LOG_TAG = "ChatActivity";

	// Tags
	private static final String KEY_MESSAGES_LIMITER_INDEX = "key_msg_limiter_index";
	private static final String KEY_MSISDN = "msisdn";
	/**
	 * Request codes passed to triggerIntentForResult and matched in onActivityResult.
	 * SELECT_ATTACHMENT_IMAGE is used both for gallery picks and for camera captures, so both
	 * reach the compression dialog whenever bitmap information can be read from the returned URI.
	 */
	public static final int SELECT_ATTACHMENT_IMAGE = 1;
	public static final int SELECT_ATTACHMENT_VIDEO = 2;
	public static final int SELECT_ATTACHMENT_FILE = 3;
	public static final int SELECT_ATTACHMENT_LOCATION = 4;

	/**
	 * Fragment tags. The button handlers look a chooser up by its tag before showing it, so a
	 * second tap does not stack a duplicate dialog. onUCPause dismisses the media and camera
	 * choosers by these tags, and dismissOpenDialogs removes the two contact-list fragments.
	 */
	public static final String MEDIA_INTENT_SELECTOR_TAG = "media_intent_selector_fragment";
	public static final String SEND_CONTACT_LIST_TAG = "send_contact_list_fragment";
	public static final String FORWARD_LIST_TAG = "forward_list_fragment";
	public static final String CAMERA_INTENT_SELECTOR_TAG = "camera_intent_selector_fragment";

	// Intent extras
	public static final String EXTRAS_KEY_ROOM_ID = "roomId";
	public static final String EXTRAS_KEY_RECIPIENTS = "recipients";
	public static final String EXTRAS_KEY_FULLNAME = "full_name";
	public static final String EXTRAS_KEY_PRIVATENAME = "private_name";
	public static final String EXTRAS_KEY_PREPOPULATE_TEXT_FIELD = "prepop_text";
	/**
	 * forwardMessage sets this extra to false on the chat intent it builds, so a forwarded item
	 * opens in chat mode rather than SMS mode.
	 */
	public static final String EXTRAS_KEY_DEFAULT_SEND_SMS = "default_send_sms";
	public static final String EXTRAS_KEY_MERGED_ROOM_IDS = "merged_room_ids";

	/**
	 * Values for EXTRAS_KEY_PERFORM. onSetupRoom compares the stored value against each of them in
	 * turn, runs at most one matching branch, and then clears the stored value.
	 */
	public static final String EXTRAS_KEY_PERFORM = "perform";
	public static final String EXTRAS_PERFORM_SEND_LOCATION = "send_location";
	public static final String EXTRAS_PERFORM_SEND_MEDIA = "send_media";
	public static final String EXTRAS_PERFORM_SEND_VIDEO = "send_video";
	public static final String EXTRAS_PERFORM_SEND_FILE = "send_file";
	public static final String EXTRAS_PERFORM_SEND_CONTACT = "send_contact";
	public static final String EXTRAS_PERFORM_SEND_VOICE = "send_voice";
	
	/**
	 * An attachment URI given under this key is sent once the room is set up. forwardMessage also
	 * fills it with a file, geo, contact or sticker URI for the chat it opens.
	 */
	public static final String EXTRAS_KEY_ATTACHMENT_URI = "attachment_uri";
	public static final String EXTRAS_KEY_EXTERNAL_MEDIA_URIS = "external_media_attachment_uris";

	/**
	 * Loader IDs handled by onCreateLoader and onLoadFinished. The rooms, members and presence
	 * loaders read mRoom, so they are first started from onSetupRoom, and the sync listener
	 * restarts them only after mLoaderCreated is set.
	 */
	private static final int LOADER_MESSAGES = 1;
	private static final int LOADER_ROOMS = 2;
	private static final int LOADER_MEMBERS_IN_ROOM = 3;
	private static final int LOADER_MESSAGES_LIMITER = 4;
	private static final int LOADER_CONTACT_PRESENCE = 5;
	/**
	 * Context-menu option IDs. showMessageOptions keeps them in a list parallel to the displayed
	 * names, so the index of the tapped row maps back to an ID for handleOptionClick.
	 */
	private static final int CHAT_CONTEXT_COPY_TEXT = 0;
	private static final int CHAT_CONTEXT_RESEND = 1;
	private static final int CHAT_CONTEXT_FORWARD = 2;
	private static final int CHAT_CONTEXT_SHARE = 3;
	private static final int CHAT_CONTEXT_RESEND_AS_SMS = 4;
	private static final int CHAT_CONTEXT_DELETE = 5;
	
	private static final int CHAT_CONTEXT_CALL = 6;
	private static final int CHAT_CONTEXT_VIDEO_CALL = 7;
	private static final int CHAT_CONTEXT_SAVE = 8;
	private static final int CHAT_CONTEXT_SAVE_TO_CONTACTS = 9;
	private static final int CHAT_CONTEXT_COPY_COMPLEX = 10;
	private static final int CHAT_CONTEXT_OPEN_IN_MAPS = 11;
	/**
	 * Chunk size handed to ResultSetLimiter together with the "sent_ts" column. The limiter's
	 * statement for a chunk index is passed to the loaders where CursorLoader takes its sort
	 * order, and onLoadFinished advances that index one chunk at a time.
	 */
	private static final int LIMIT_CHUNK = 204;

	/**
	 * Alpha values for the emoticon button: 255 is fully opaque, and 100 dims the button while SMS
	 * mode is on.
	 */
	private static final int ENABLED_OPACITY = 255;
	private static final int DISABLED_OPACITY = 100;

	/**
	 * Request code for the chat details screen. Its result can ask this screen to enter
	 * message-selection edit mode.
	 */
	private static final int REQUEST_CODE_CHAT_DETAILS = 123;

	/**
	 * Null until onLoadedIntent receives the room. Handlers that can run earlier test it before
	 * acting.
	 */
	private Room mRoom;
	private ChatActivityHelper mChatActivityHelper;
	/**
	 * Set once the room-specific loaders have been initialised. After that, onSetupRoom restarts
	 * them instead of initialising them, and the sync listener is allowed to restart them.
	 */
	private boolean mLoaderCreated = false;
	/**
	 * Set when the messages loader has been started, either early in onUCResume with a bare Room
	 * built from the first room ID or in onSetupRoom, so that any later start is a restart.
	 */
	private boolean mStartedMessagesLoader = false;

	/**
	 * Serialized into the saved instance state and restored from it. The same provider object that
	 * built a media intent is therefore the one asked for its result after the screen is
	 * recreated.
	 */
	private MediaProvider mMediaProvider = MediaProvider.newMediaProvider();
	private String mMyMsisdn;
	private String mUserId;
	private IntentSelector.IntentSelectorDialog mMediaIntentSelectorDialog;
	private EditText mSendText;
	/**
	 * Pages the messages query. Its index is 0 for the chunk read by LOADER_MESSAGES and is
	 * advanced by onLoadFinished while further chunks keep returning rows.
	 */
	private ResultSetLimiter mLimiter;
	/**
	 * Tells startLimitLoader whether to initialise the limiter loader or restart it with new
	 * arguments.
	 */
	private boolean mLimiterCreated = false;
	private PullToRefreshListView mList;
	private Handler mHandler;
	private ImageButton mSendButton;
	private AttachmentTableLayout mAttachmentLayout;
	private PushToTalkLayout mPushToTalkLayout;
	private LinearLayout mChatBottomLayout;
	private ImageButton mPushToTalkButton;
	private EmojiGrid mEmojiGrid;
	private PushToTalkController mPushToTalk;

	private ImageView mAttachmentButton;
	private ImageView mEmoticonButton;
	/**
	 * Pending requests copied out of the intent in onUCResume and consumed in onSetupRoom.
	 * mExtrasAttachmentUri also holds an attachment that sendMessage(Uri) was asked to send before
	 * the room existed.
	 */
	private String mExtrasPerform;
	private String mExtrasAttachmentUri;
	private ArrayList<Uri> mExtrasExternalUris;
	/**
	 * Message chosen for forwarding. It is read when the forward contact list reports a selection
	 * under FORWARD_LIST_TAG.
	 */
	private Message mForwardingMessage;
	/**
	 * Covers the chat while the attachment, emoji or push-to-talk panel is open. Tapping it runs
	 * onBackPressed, which closes whichever panel is showing.
	 */
	private View mOverlay;
	private Button mToggleSMSModeButton;
	private TextView mActionBarTitleView;
	private TextView mActionBarSubTitleView;
	/**
	 * Title and subtitle are cached so that onCreateOptionsMenu can apply values that were set
	 * before the custom action-bar views existed.
	 */
	private String mTitle;
	private String mSubtitle;
	/**
	 * onBackPressed dismisses these popups and clears the references.
	 */
	private PopupWindow mDetailsPopupWindow;
	private PopupWindow mSharedDetailsPopupWindow;
	private InteractiveChatMessageListAdapter mMessageAdapter;
	private LastSeenUpdater mLastSeenUpdater;
	private IntentSelector.IntentSelectorDialog mCameraIntentSelectorDialog;
	private Button mLocationButton;
	/**
	 * Created in onSetupRoom. The rooms loader feeds it the stored typing JSON, and the members
	 * loader hands it the refreshed room.
	 */
	private TypingTimeouts mTypingTimeouts;
	private ChatSoundPlayer mSoundPlayer = new ChatSoundPlayer();

	private View mDeleteButton;
	/**
	 * Set from the chat details result and applied by onUCResume, which runs after the result has
	 * been delivered.
	 */
	private boolean mInEditMode = false;
	private CallStatusOverlay mCallStatusOverlay;
	/**
	 * Registered in onUCCreate and removed in onDestroy, so the sync thread stops calling into
	 * this screen once it is destroyed.
	 */
	private ContactSyncThread.SyncStateChangeListener mSyncListener = null;

	@Override
	public void onUCCreate(Bundle savedInstanceState)
	{		
		// Below Honeycomb the window title is removed. This must come before setContentView,
		// because requestWindowFeature has to be called before content is added.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    }
		setContentView(R.layout.chat);

		// Pages messages by the "sent_ts" column in chunks of LIMIT_CHUNK. The two boolean flags
		// are passed through to the limiter as they stand.
		mLimiter = new ResultSetLimiter(LIMIT_CHUNK, "sent_ts", true, true);
		mHandler = new Handler();
		
		// The helper reports room loading and setup back through the ChatActivityHelperCallback
		// methods of this activity and shares mHandler with it.
		mChatActivityHelper = new ChatActivityHelper(this, UCApplication.getUCContext(), mHandler, this);

		mSendText = (EditText) findViewById(R.id.sendText);
		// Two watchers are attached to the text box. SendTextTextWatcher sends typing
		// notifications, and the anonymous watcher below converts emoji in the range that changed.
		mSendText.addTextChangedListener(new SendTextTextWatcher());
		// Tapping the text box closes the emoji grid so that the keyboard can take its place.
		mSendText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				showEmoticonLayout(false);
			}
		});
		mSendText.addTextChangedListener(new TextWatcher()
		{
			private String mSendString;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			    // EmojiUtils.processText runs only when the full text differs from the last text
			    // it saw, so a callback that leaves the text unchanged is skipped. Only the
			    // changed span is processed: typing one character at offset 5 processes the range
			    // 5 to 6.
			    if(!(mSendText.getText().toString().equals(mSendString))){
				    mSendString = mSendText.getText().toString();
				    EmojiUtils.processText(mSendText, start, start + count);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mSendButton = (ImageButton) findViewById(R.id.send);
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "onClick send");
				// Sends in whichever mode the helper currently holds as the default, chat or SMS.
				onClickSendButton(mChatActivityHelper.shouldSendSmsByDefault());
			}
		});

		// A long press switches between chat and SMS sending. The press counts as consumed only
		// when toggleSMSMode actually changed the mode.
		mSendButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.d(LOG_TAG, "onLongClick send");
				return toggleSMSMode();
			}
		});

		mAttachmentButton = (ImageView) findViewById(R.id.chat_select_attachment_icon);
		mAttachmentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "onClick attachment");
				// Opening the attachment panel closes the emoji grid, and the emoji button closes
				// the attachment panel, so these two buttons do not leave both panels open.
				showEmoticonLayout(false);
				if(mAttachmentLayout.getVisibility() == View.GONE) {
					showAttachmentLayout(true, true);
				}else if(mAttachmentLayout.getVisibility() == View.VISIBLE) {
					showAttachmentLayout(false, true);
				}			
			}
		});
		mAttachmentButton.setOnTouchListener(new PushAnimationTouchListener(PushAnimationTouchListener.ButtonStyle.ICON));
		
		mEmoticonButton = (ImageView) findViewById(R.id.chat_select_emoticon_icon);
		mEmoticonButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "onClick emoticon");
				showAttachmentLayout(false, false);
				// Toggles the grid. When the grid is hidden, the soft keyboard is shown again so
				// the user returns straight to typing.
				if(mEmojiGrid.getVisibility() == View.GONE) {
					showEmoticonLayout(true);
				} else if(mEmojiGrid.getVisibility() == View.VISIBLE) {
					showEmoticonLayout(false);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mSendText, 0);
				}
			}
		});
		mEmoticonButton.setOnTouchListener(new PushAnimationTouchListener(PushAnimationTouchListener.ButtonStyle.ICON));

		mDeleteButton = findViewById(R.id.button_delete_messages);
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "onClick delete msgs");
				confirmDeleteMessages();
			}
		});

		mList = (PullToRefreshListView) findViewById(R.id.listMessages);
		// Pulling down loads older messages through the adapter. Pulling up asks the
		// instant-messaging connection to reconnect.
		mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d(LOG_TAG, "onPullUpToRefresh");

				// One-shot receiver: the first connected or performing-sync broadcast ends the
				// refresh animation, and the receiver then unregisters itself.
				IntentFilter filter = new IntentFilter("com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_CONNECTED");
				filter.addAction("com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_PERFORMING_SYNC");
				LocalBroadcastManager.getInstance(UCApplication.getContext()).registerReceiver(new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						Log.d(LOG_TAG, "Refreshed: " + intent.getAction());
						mList.onRefreshComplete();
						LocalBroadcastManager.getInstance(UCApplication.getContext()).unregisterReceiver(this);
					}
				}, filter);

				// After 1000 ms the animation is ended anyway if it is still refreshing, so the
				// spinner does not wait on the broadcast.
				mList.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mList.isRefreshing()) {
							Log.d(LOG_TAG, "Refreshing timed out. Hiding message");
							mList.onRefreshComplete();
						}
					}
				}, 1000);

				// Access the IM connection to allow reconnection.
				ConnectionManager.getInstance().getConnection("GLOW_IM").reconnect();
			}

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d(LOG_TAG, "onPullDownToRefresh");
				mMessageAdapter.loadMore();
			}
		});
		// The (true, false) arguments select the loading layout at the start of the list, which is
		// the one shown while pulling down to load more.
		mList.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.chat_load_more));
		mList.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.chat_load_more));
		mList.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.loading));
		// When the list is resized, for example because the keyboard opens and shrinks it, the
		// list jumps to the last row so the newest message stays in view.
		mList.setOnSizeChangedListener(new PullToRefreshListView.OnSizeChangedListener()
		{
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh)
			{
				int count = mMessageAdapter.getCount();
				if (count >= 1)
				{
					ListView listView = mList.getRefreshableView();
					listView.setSelection(count - 1);
				}
			}
		});

		// When an attachment is set on one of the last rows, this callback keeps the list pinned
		// to the bottom.
		mMessageAdapter = new InteractiveChatMessageListAdapter(this, mList, new Handler(), new ChatMessageListAdapter.SetNewItemCallback() {
			@Override
			public void onNewAttachmentSet(final Message message) {
				final int count = mMessageAdapter.getCount();
				if(count != 0 && mList != null) {				
					mList.post(new Runnable() {
						@Override
						public void run() {
							// The count is read again inside the posted runnable because rows can
							// change between posting and running. The last row is checked first
							// and then the one before it, so a row that follows the message still
							// keeps the list at the bottom. With 10 rows, rows 9 and 8 are checked
							// and row 9 is selected.
							int count = mMessageAdapter.getCount();
							Log.d(LOG_TAG, "onNewAttachmentSet count:" + count + " type:" + mMessageAdapter.isTyping());
							Object lastitem = mMessageAdapter.getItem(count - 1);
							if(lastitem instanceof Message && lastitem.equals(message)) {
								((ListView)mList.getRefreshableView()).setSelection(count - 1);
							}
							else if(count > 1) {
								Object beforeLastitem = mMessageAdapter.getItem(count - 2);
								if(beforeLastitem instanceof Message && beforeLastitem.equals(message)) {
									((ListView)mList.getRefreshableView()).setSelection(count - 1);
								}
							}		
						}
					});
				}
			}
		});

		// A dismissed row is cleared through deleteMessage and removed from the adapter, and the
		// list is refreshed once at the end. Every handler here maps a list position to adapter
		// item position - 1, so list position 1 is adapter item 0.
		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(mList.getRefreshableView(), new SwipeDismissListViewTouchListener.OnDismissCallback() {
			@Override
			public void onDismiss(ListView listView, int[] reverseSortedPositions) {
				for (int position : reverseSortedPositions) {
					Object item = mMessageAdapter.getItem(position - 1);
					if (item instanceof Message ) {
						Message message = (Message) item;

						deleteMessage(message);

						mMessageAdapter.removeMessage(message);
					}
				}

				mMessageAdapter.notifyDataSetChanged();
			}
		});
		// Only rows backed by a Message can be swiped away.
		touchListener.setDismissDisabler(new SwipeDismissListViewTouchListener.DismissDisabler() {
			@Override
			public boolean canRowBeDismissed(int position) {
				Object messageObj = mMessageAdapter.getItem(position - 1);
				return 	(messageObj instanceof Message);
			}
		});
		touchListener.setSwipeableViewId(R.id.msg_row);
		touchListener.setFillerBackgroundRes(R.drawable.chat_listrow_underlay);
		mList.getRefreshableView().setOnTouchListener(touchListener);
		mList.getRefreshableView().setOnScrollListener(touchListener.makeScrollListener());

		mList.setAdapter(mMessageAdapter);
		// TRANSCRIPT_MODE_NORMAL makes the platform scroll to new rows only when the last row is
		// already visible.
		mList.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		mList.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				onListItemClick(position);
			}
		});
		mList.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				return onListItemLongClick(position);
			}
		});

		// Do their chat background image.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Optional background image from settings, loaded asynchronously and capped at the longer
		// side of the display, so a 1080 x 1920 display gives a limit of 1920. A null bitmap
		// leaves the default background in place.
		String imgURIStr = prefs.getString(getString(R.string.settings_key_chat_background_image), null);
		if (imgURIStr != null)
		{
			Uri imgURI = Uri.parse(imgURIStr);
			Display display = getWindowManager().getDefaultDisplay();
			ImageLoader loader = new ImageLoader(getApplicationContext());
			loader.setMaxSize(display.getWidth() > display.getHeight() ? display.getWidth() : display.getHeight(), false);
			loader.cacheLocalContent(true);
			loader.requestAsync(imgURI, null, new ImageLoaderCallback.BitmapCallback()
			{
				@Override
				public void onLoaded(Uri imgURI, Bitmap bmp, Object attachment)
				{
					if (bmp != null)
					{
						mList.setBackgroundDrawable(new BitmapDrawable(getResources(), bmp));
					}
				}
			});
		}

		mAttachmentLayout = (AttachmentTableLayout) findViewById(R.id.chat_attachment_layout);
		mPushToTalkLayout = (PushToTalkLayout) findViewById(R.id.chat_ptt_layout);
		mChatBottomLayout = (LinearLayout) findViewById(R.id.chat_bottom_layout);
		mOverlay = (View) findViewById(R.id.chat_overlay);
		mEmojiGrid = (EmojiGrid) findViewById(R.id.chat_emoji_layout);
		// Picking an emoji inserts it at the cursor. Backspace dispatches a KEYCODE_DEL key-down
		// to the text box, so deletion behaves like the keyboard's own backspace.
		mEmojiGrid.setListener(new EmojiGrid.EmoticonGridListener() {
			@Override
			public void onEmojiClick(EmojiUtils.EmojiResource emoji) {
				EmojiUtils.insertEmoji(mSendText, emoji);
			}

			@Override
			public void onBackspace() {
				mSendText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			}
		});
		
		mOverlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChatActivity.this.onBackPressed();
			}
		});

		// Supplies one user per refresh cycle. getNextUser returns the other member of a
		// one-to-one room once and then null until onRefresh clears mDoneNext. Rooms that are not
		// one-to-one yield no user.
		mLastSeenUpdater = new LastSeenUpdater(this, new Handler(), new LastSeenUpdater.LastSeenCallback()
		{
			private boolean mDoneNext = false;

			@Override
			public UnifiedContact getNextUser()
			{
				UnifiedContact ucToLoad = null;
				Room room = mRoom;
				if (room != null)
				{
					if (room.isOneToOneChat() && !mDoneNext)
					{
						mDoneNext = true;
						ucToLoad = getContactForOneToOneRoom(room);
					}
				}
				return ucToLoad;
			}

			// Returns the contact of the first member whose UCID differs from the user's own. The
			// result is null when mUserId is unknown or no other member is found.
			private UnifiedContact getContactForOneToOneRoom(Room room)
			{
				UnifiedContact ucToLoad = null;
				if (mUserId != null)
				{
					for (Room.RoomMember roomMember : room.getMembers().values())
					{
						if (!mUserId.equals(roomMember.getUcid()))
						{
							ucToLoad = roomMember.getUnifiedContact();
							break;
						}
					}
				}
				return ucToLoad;
			}

			@Override
			public void onRefresh()
			{
				mDoneNext = false; // start the loop again.
			}

			@Override
            public void setLastSeenTime(UnifiedContact contact, String lastSeenString)
            {
	            // A null last-seen string clears the subtitle, so a stale value is not left
	            // showing.
	            if (lastSeenString != null)
	            {
	            	setActionBarSubtitle(lastSeenString);
	            }
	            else
	            {
	            	setActionBarSubtitle("");
	            }
            }
		}
		);
		mLoaderCreated = false;
		mCallStatusOverlay = (CallStatusOverlay) findViewById(R.id.call_status_overlay);
		
		// Giving focus to the text box closes both panels and scrolls to the last row, so the
		// newest message stays visible above the keyboard.
		mSendText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (true == hasFocus){
					showAttachmentLayout(false, false);
					showEmoticonLayout(false);
				}
				int count = mMessageAdapter.getCount();
				if (count >= 1) {
					ListView listView = mList.getRefreshableView();
					listView.setSelection(count - 1);
				}
			}	
		});
		// The wrapper view is optional in the layout. getIdentifier returns 0 when no such ID
		// exists, so the hide-keyboard wrapper is wired only when the layout provides it.
		final int keyboardHideWrapperId = getResources().getIdentifier("keyboard_hide_wrapper", "id", getPackageName());
		if (keyboardHideWrapperId > 0) {
			UIUtilities.setupHideKeyboardWrapper(this, mSendText, findViewById(keyboardHideWrapperId));
		}

		// When a contact sync ends, whether synced or failed, the room, member, presence and
		// message loaders are restarted on the UI thread so that names and presence shown in the
		// chat come from the refreshed contact data.
		mSyncListener = new ContactSyncThread.SyncStateChangeListener() {
			@Override
			public void onStateChange(ContactSyncThread.SyncState state, ContactSyncThread.InterruptedReason reason) {
				if (state == ContactSyncThread.SyncState.SYNCED || state == ContactSyncThread.SyncState.FAILED_SYNC) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A sync can end before the room is set up; onSetupRoom starts the loaders then.
							if (!mLoaderCreated) {
								return;
							}
							getSupportLoaderManager().restartLoader(LOADER_ROOMS, null, ChatActivity.this);
							getSupportLoaderManager().restartLoader(LOADER_MEMBERS_IN_ROOM, null, ChatActivity.this);
							getSupportLoaderManager().restartLoader(LOADER_CONTACT_PRESENCE, null, ChatActivity.this);

							// Ensure the message information reflects the updated state.
							getSupportLoaderManager().restartLoader(LOADER_MESSAGES, null, ChatActivity.this);
						}
					});
				}
			}
		};

		// The listener is added before the sync thread is asked to run, so the finishing state
		// change of that sync reaches it.
		UCApplication.getContactSyncThread().addCallbackForSyncStateChange(mSyncListener, false);
		UCApplication.getContactSyncThread().notifyFor(ContactSyncThread.InterruptedReason.SYNC);
	}

	/**
	 * Toggle the SMS mode if possible.
	 *
	 * @return Was the mode toggled?
	 */
	private boolean toggleSMSMode(){
		// Only a one-to-one chat that is not already an SMS room can switch modes. The helper
		// holds the mode, and the text box colour and the button states are updated from it.
		boolean result = false;
		if(mRoom != null && mRoom.isOneToOneChat() && !mRoom.isSmsRoom()) {
			mChatActivityHelper.setSendSmsByDefault(!(mChatActivityHelper.shouldSendSmsByDefault()));
			updateTextBoxColor();
			enableButtonsForMode(mChatActivityHelper.shouldSendSmsByDefault());
			result = true;
		}
		return result;
	}

	/**
	 * In SMS mode this only logs. Otherwise it opens a file picker when some app can handle the
	 * intent, or shows a toast when none can, and the pick returns under SELECT_ATTACHMENT_FILE.
	 */
	private void sendFile() {
		if (mChatActivityHelper.shouldSendSmsByDefault()) {
			Log.d(LOG_TAG, "Cannot send files via SMS.");
		} else {
			Intent mediaIntent = mMediaProvider.createIntentFor(IMediaProvider.MediaSource.ANY_FILE, this);
			if (IntentUtils.canHandleIntent(getApplicationContext(), mediaIntent)) {
				ApplicationManager.getInstance().triggerIntentForResult(mediaIntent, SELECT_ATTACHMENT_FILE);
			} else {
				Toast.makeText(getApplicationContext(), R.string.chat_msg_no_app_for_action, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The helper is torn down and its reference dropped. The sync listener added in onUCCreate
		// is removed afterwards.
		if (mChatActivityHelper != null) {
			mChatActivityHelper.tearDown();
			mChatActivityHelper = null;
		}

		UCApplication.getContactSyncThread().removeCallbackForSyncStateChange(mSyncListener);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		super.onActivityResult(requestCode, resultCode, data);
		// Media based operation.
		switch (requestCode) {
			case SELECT_ATTACHMENT_IMAGE :
			case SELECT_ATTACHMENT_VIDEO :
			case SELECT_ATTACHMENT_FILE :
				
				// Image, video and file picks share the same URI extraction. A null or empty URI
				// is only logged.
				Uri dataSource = mMediaProvider.getUri(resultCode, data, this.getApplicationContext());
				if (dataSource != null && !TextUtils.isEmpty(dataSource.toString())) {
					showAttachmentLayout(false, true);
					// An image whose bitmap information can be read goes through the compression
					// dialog, which sends the chosen version. Otherwise the image is sent as
					// picked.
					if (requestCode == SELECT_ATTACHMENT_IMAGE) {
						BitmapInfo info = ResourceUtilities.getInformationForBitmap(this, dataSource);
						if (info != null) {
							showCompressionOptions(info);
						} else {
							sendMessage(dataSource);
						}
					} else if(requestCode == SELECT_ATTACHMENT_FILE) {
						String fileUri = UriUtils.getFilePathFromUri(this, dataSource);
						if (fileUri == null) {
							Log.e(LOG_TAG, "No file path for URI " + dataSource);
						} else {
							sendMessage(Uri.parse("file://" + fileUri));
						}
					} 
					else {
						sendMessage(dataSource);
					}
				} else {
					Log.e(LOG_TAG, "No URI returned.");
				}
				break;
			case SELECT_ATTACHMENT_LOCATION :

				// Both coordinates must be present. They become a geo URI, so latitude 51.5 and
				// longitude -0.12 give "geo:51.5,-0.12". The attachment panel is hidden whether or
				// not a location came back.
				if (data != null
						&& data.hasExtra("com.zalralix.telephony.uc.activity.attachments.LocationPickerActivity.EXTRA_RESULT_LATITUDE")
						&& data.hasExtra("com.zalralix.telephony.uc.activity.attachments.LocationPickerActivity.EXTRA_RESULT_LONGITUDE")) {
					double lat = data.getDoubleExtra("com.zalralix.telephony.uc.activity.attachments.LocationPickerActivity.EXTRA_RESULT_LATITUDE", 0.0);
					double lng = data.getDoubleExtra("com.zalralix.telephony.uc.activity.attachments.LocationPickerActivity.EXTRA_RESULT_LONGITUDE", 0.0);
					Uri geoUri = Uri.parse("geo:" + lat + "," + lng);
					Log.d(LOG_TAG, "onActivityResult: Sending lat/lng");
					sendMessage(geoUri);
				} else {
					Log.e(LOG_TAG, "onActivityResult Location Attachment: No lat/lng.");
				}
				showAttachmentLayout(false, false);
				break;

			case REQUEST_CODE_CHAT_DETAILS: {
				if (data != null) {
					String operation = data.getStringExtra("com.zalralix.telephony.uc.activity.ChatDetailsActivity.EXTRA_RESULT_OPERATION");
					// The details screen can ask for edit mode. Only the flag is set here, and
					// onUCResume, which runs after this result, enters the mode.
					if ("edit_chat".equals(operation)) {
						flagForEditMode();
					}
				}
			} break;
		}
	}

	/**
	 * Continuation run when downloadAttachment completes. A failed download shows a toast and does
	 * not call it.
	 */
	private interface DownloadCompleteCallback
	{
		void onDownloadCompleted(Uri localUri);
	}

	/**
	 * Each of the first three labels gets its size appended in KB using integer division by 1024,
	 * so 1,536,000 bytes reads "(1500 KB)". The string array must hold at least three entries, in
	 * the order that the which values 0, 1 and 2 map to NONE, MEDIUM and HIGH.
	 */
	private void showCompressionOptions(final BitmapInfo info)
	{
		String[] opts = getResources().getStringArray(R.array.compression_opt_list);
		opts[0] = opts[0] + " (" + (info.fullSizeFileBytes / 1024) + " KB)";
		opts[1] = opts[1] + " (" + (info.estMediumSizeBytes / 1024) + " KB)";
		opts[2] = opts[2] + " (" + (info.estSmallSizeBytes / 1024) + " KB)";

		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case 0 :
					{
						info.desiredCompression = BitmapInfo.Compression.NONE;
						break;
					}
					case 1 :
					{
						info.desiredCompression = BitmapInfo.Compression.MEDIUM;
						Toast.makeText(ChatActivity.this, getString(R.string.compressing), Toast.LENGTH_SHORT).show();
						break;
					}
					case 2 :
					{
						info.desiredCompression = BitmapInfo.Compression.HIGH;
						Toast.makeText(ChatActivity.this, getString(R.string.compressing), Toast.LENGTH_SHORT).show();
						break;
					}
				}

				// compress returns null when it cannot produce a file. In that case an alert is
				// shown and nothing is sent; otherwise the compressed URI is sent. Cancel
				// dismisses without sending.
				Uri compressedUri = ResourceUtilities.compress(ChatActivity.this, info);
				if (compressedUri == null)
				{
					Log.e(LOG_TAG, "Failed to compress " + info);
					UIUtilities.showAlert(ChatActivity.this, getString(R.string.compression_fail_title), getString(R.string.compression_fail_desc));
				}
				else
				{
					sendMessage(compressedUri);
				}

				dialog.dismiss();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.compression_options));
		builder.setItems(opts, ocl);
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the media provider, the MSISDN and the room ID from the intent.
		// onRestoreInstanceState writes the room ID back into the intent, so prepareIntent in
		// onUCResume sees the same room after recreation.
		outState.putSerializable("com.zalralix.telephony.tools.media.MediaProvider.KEY_INSTANCE", mMediaProvider);
		if (mMyMsisdn != null)
		{
			outState.putString(KEY_MSISDN, mMyMsisdn);
		}
		Intent roomIdIntent = getIntent();
		if (null != roomIdIntent && roomIdIntent.hasExtra(EXTRAS_KEY_ROOM_ID))
		{
			outState.putString(EXTRAS_KEY_ROOM_ID, roomIdIntent.getStringExtra(EXTRAS_KEY_ROOM_ID));
			Log.d(LOG_TAG, "Written room ID " + roomIdIntent.getStringExtra(EXTRAS_KEY_ROOM_ID));
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("com.zalralix.telephony.tools.media.MediaProvider.KEY_INSTANCE"))
		{
			mMediaProvider = (MediaProvider) savedInstanceState.getSerializable("com.zalralix.telephony.tools.media.MediaProvider.KEY_INSTANCE");
		}
		if (savedInstanceState.containsKey(KEY_MSISDN))
		{
			mMyMsisdn = savedInstanceState.getString(KEY_MSISDN);
		}
		if (savedInstanceState.containsKey(EXTRAS_KEY_ROOM_ID))
		{
			Intent roomIdIntent = getIntent();
			if (null != roomIdIntent)
			{
				roomIdIntent.putExtra(EXTRAS_KEY_ROOM_ID, savedInstanceState.getString(EXTRAS_KEY_ROOM_ID));
				Log.d(LOG_TAG, "Restored room ID " + savedInstanceState.getString(EXTRAS_KEY_ROOM_ID));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Replaces the standard title with a clickable custom view. The cached mTitle and
		// mSubtitle are applied here because updates can arrive before the menu is created.
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View actionBarTitleLayout = layoutInflater.inflate(R.layout.actionbar_clickable_title, mList, false);
		getSupportActionBar().setCustomView(actionBarTitleLayout);

		actionBarTitleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// don't open the details page for room based chats, only
				// 1-1 or self chat.
				if(mRoom.isOneToOneChat()) {
					// For a self chat, the user's own member replaces any other member, so the
					// details page shows the user's own contact.
					Room.RoomMember member = mRoom.getAnyOtherMember();
					if(mRoom.isSelfChat()) {
						member = mRoom.getMember(mUserId);
					}
					if(member != null) {
						UnifiedContact unifiedContact = member.getUnifiedContact();
						if(unifiedContact == null) {
							Log.e(LOG_TAG, "No unified contact in room " + mRoom);
						} else {
							Log.i(LOG_TAG, "Preparing to show user page for " + unifiedContact.getContactId());
							Bundle args = new Bundle();
							args.putInt("landing_contact_list_index", 0);
							args.putStringArray("unified_contact_id_list", new String[]{unifiedContact.getContactId()});
							Intent intent = ActivityTransitionManager.getInstance().makeTransition(ChatActivity.this, "SCREEN_CONTACT_DETAILS", null, args);
							ApplicationManager.getInstance().triggerIntent(intent, true);
						}
					}
				}
			}
		});

		mActionBarTitleView = (TextView) actionBarTitleLayout.findViewById(R.id.action_bar_title);
		mActionBarTitleView.setText(mTitle);
		mActionBarSubTitleView = (TextView) actionBarTitleLayout.findViewById(R.id.action_bar_subtitle);
		mActionBarSubTitleView.setText(mSubtitle);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.chat_menu, menu);
		return true;
	}
	
	
	/**
	 * Caches the title and writes it to the view only when the custom view already exists.
	 */
	private void setActionBarTitle(String title)
	{
		mTitle = title;
		if (null != mActionBarTitleView)
		{
			mActionBarTitleView.setText(title);
		}
	}
	
	/**
	 * Same caching as setActionBarTitle, applied to the subtitle.
	 */
	private void setActionBarSubtitle(String subtitle)
	{
		mSubtitle = subtitle;
		if (null != mActionBarSubTitleView)
			mActionBarSubTitleView.setText(subtitle);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The info item opens chat details. Other items go to the shared handler first and reach
		// super only when it declines them.
		boolean consumed = true;
		if (item.getItemId() == R.id.action_info)
		{
			showChatDetails();
		}
		else if (!ActivityCommonUtils.onOptionsItemSelected(this, item))
		{
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	/**
	 * Removes the send-contact and forward pickers, so that opening one of them replaces any other
	 * that is still showing.
	 */
	private void dismissOpenDialogs() {
		String[] removeFragmentTags = new String[]{SEND_CONTACT_LIST_TAG, FORWARD_LIST_TAG};
		for (String tag : removeFragmentTags) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
			if (fragment != null) {
				getSupportFragmentManager().beginTransaction().remove(fragment).commit();
			}
		}
	}

	/**
	 * Stores the message and opens the contact picker under FORWARD_LIST_TAG. The selection comes
	 * back through onContactListDialogUnifiedContactClick.
	 */
	private void showForwardFragment(final Message message) {
		dismissOpenDialogs();

		mForwardingMessage = message;

		Fragment memberListFragment = ContactListDialogFragment.newInstance(
			false,
			new UserFilter(null, null, true),
			null,
			null,
			null,
			false,
			true,
			false,
			false,
			null,
			null,
			false,
			true,
			true
		);
		getSupportFragmentManager().beginTransaction().add(memberListFragment, FORWARD_LIST_TAG).commit();
	}

	/**
	 * Contacts cannot be sent in SMS mode. The picker excludes the user's own ID and reports its
	 * selection under SEND_CONTACT_LIST_TAG.
	 */
	private void showSendContact()
	{
		if (mChatActivityHelper.shouldSendSmsByDefault()) {
			Log.e(LOG_TAG, "Cannot send a contact in sms mode. " + mRoom);
		} else {
			dismissOpenDialogs();
			Fragment memberListFragment = ContactListDialogFragment.newInstance(
					false,
					new UserFilter(null, null, null),
					mUserId, /* own user id shouldn't be included */
					null,
					null,
					false,
					true,
					false,
					false,
					null,
					null,
					false,
					false,
					false
			);
			getSupportFragmentManager()
					.beginTransaction()
					.add(memberListFragment, SEND_CONTACT_LIST_TAG)
					.commit();
		}
	}

	private void showChatDetails()
	{
		Log.d(LOG_TAG, "showChatDetails");
		// Nothing opens until the room is loaded. The details screen is started for a result so
		// that it can ask for edit mode.
		if (null != mRoom)
		{
			Bundle args = new Bundle();
			args.putString("com.zalralix.telephony.uc.activity.ChatDetailsActivity.EXTRA_ROOM_IDS", mRoom.getRoomId());

			Intent intent = ActivityTransitionManager.getInstance().makeTransition(
				this,
				"SCREEN_CHAT_DETAILS",
				null,
				args
			);
			startActivityForResult(intent, REQUEST_CODE_CHAT_DETAILS);
		}
	}

	private void flagForEditMode()
	{
		mInEditMode = true;
	}

	/**
	 * Hides the input bar, switches the adapter to selection mode and shows the delete button. It
	 * does not set mInEditMode, because flagForEditMode already set it.
	 */
	private void enterEditMode()
	{
		if (mChatBottomLayout != null)
		{
			mChatBottomLayout.setVisibility(View.GONE);
		}

		if (mMessageAdapter != null)
		{
			mMessageAdapter.setEditMode(true);
		}

		if (mDeleteButton != null)
		{
			mDeleteButton.setVisibility(View.VISIBLE);
		}
	}


	private void exitEditMode()
	{
		// Clears the flag and the selection UI. The input bar comes back only when the user is
		// inside or invited to the room; a left or leave-requested room keeps it hidden.
		mInEditMode = false;
		mMessageAdapter.setEditMode(false);
		mDeleteButton.setVisibility(View.GONE);
		if (mRoom != null)
		{
			switch (mRoom.getLeaveState()) {
				case INSIDE_ROOM:
				case INVITED_TO_ROOM:
					mChatBottomLayout.setVisibility(View.VISIBLE);
					break;
				case LEFT:
				case REQUESTED_LEAVE:
					mChatBottomLayout.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}
	}


	private void confirmDeleteMessages()
	{
		// Runs only while the activity is active. An empty selection shows a toast, and confirming
		// the alert deletes the selected messages.
		if (isActive()) {
			final Set<Message> messages = mMessageAdapter.getSelectedMessages();

			if (messages == null || messages.size() == 0) {
				UIUtilities.showToast(this, Toast.LENGTH_LONG, R.string.chat_no_messages_selected);
			} else {
				UIUtilities
						.createAlert(
								this,
								getString(R.string.chat_delete_messages),
								getString(R.string.account_are_you_sure),
								getString(R.string.yes),
								getString(R.string.no),
								null,
								new UIUtilities.OnAlertClickListener() {
									@Override
									public void onPositiveButtonClick(DialogInterface dialog) {
										deleteMessages(messages);
									}

									@Override
									public void onNegativeButtonClick(DialogInterface dialog) {
										dialog.dismiss();
									}

									@Override
									public void onDismiss(DialogInterface dialog) {
									}
								}
						)
						.show();
			}
		}
	}

	private void deleteMessages(final Set<Message> messages)
	{
		// Asks the server to clear the whole selection. The local store is changed only after the
		// server reports back.
		GlowMessageSender.getInstance().clearMessagesInRoom(mRoom.getRoomId(), messages, new MessageClearer.OnBulkMessageClearerListener() {
			@Override
			public void onFailed(final List<Message> successfulMessages, final List<Message> failedMessages) {
				// On partial failure, only the messages the server cleared are removed locally,
				// and the messages loader is restarted so that the rest stay visible.
				Log.e(LOG_TAG, "Couldn't clear messages");

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						UIUtilities.showToast(ChatActivity.this, Toast.LENGTH_LONG, R.string.chat_error_couldnt_delete);
						exitEditMode();
						// Inside these runnables deleteMessages resolves to the listener's own
						// private method below, not to this activity method, so no second server
						// request is made.
						deleteMessages(successfulMessages);
						// The reply can arrive after the screen is destroyed, in which case the
						// loader restart is skipped.
						if (!isDestroyed()) {
							getSupportLoaderManager().restartLoader(LOADER_MESSAGES, null, ChatActivity.this);
						}
					}
				});
			}

			@Override
			public void onComplete() {
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						exitEditMode();
						deleteMessages(messages);
						if (!isDestroyed()) {
							getSupportLoaderManager().restartLoader(LOADER_MESSAGES, null, ChatActivity.this);
						}
					}
				});
			}

			// Removes each message from the store and then recomputes the room summary once.
			private void deleteMessages(Collection<Message> messages) {
				for (Message message : messages) {
					UCApplication.getGlowStore().deleteMessage(message);
				}

				// Ensure the message information reflects the updated state.
				UCApplication.getGlowStore().reprocessSummary(mRoom.getRoomId());
			}
		});

	}

	/**
	 * Send an attachment in the default way.
	 * 
	 * @param attachment The attachment to send.
	 */
	private void sendMessage(Uri attachment)
	{
		// Without a room the attachment is parked in mExtrasAttachmentUri and sent by onSetupRoom.
		// Only one attachment is parked, so a later call before setup replaces an earlier one.
		if (mRoom == null)
		{
			Log.d(LOG_TAG, "Null room detected, postponing sendMessage until room is valid. URI:" + attachment);
			if (attachment != null)
			{
				mExtrasAttachmentUri = attachment.toString();
			}
		}
		else
		{
			sendMessage(null, attachment, false);
		}
	}

	/**
	 * Returns false when there is nothing to send, when the room is not loaded, when SMS mode has
	 * no related SMS room, or when the device cannot send SMS; otherwise the message is queued and
	 * true is returned. Null text is treated as empty, so an attachment can be sent on its own.
	 */
	private boolean sendMessage(String text, Uri attachment, boolean smsMode)
	{
		boolean success = true;
		if (text == null)
		{
			text = "";
		}
		if (text.length() == 0 && attachment == null)
		{
			Log.e(LOG_TAG, "Nothing to send.");
			success = false;
		}
		else if (mRoom == null)
		{
			Log.e(LOG_TAG, "Room is not loaded yet.");
			success = false;
		}
		else
		{
			// See if you can 'activate' the room before sending the message.
			if (!mRoom.isActiveRoom() && !mRoom.isSelfChat() && !mRoom.isSmsRoom())
			{
				// In chat mode, an inactive one-to-one room becomes active once the other member's
				// UCID resolves to a stored contact.
				if (!smsMode) {
					Room.RoomMember member = mRoom.getAnyOtherMember();
					if (member != null && mRoom.isOneToOneChat() && !mRoom.isSmsRoom()) {
						// If their contact has now been matched, we can finally message them!
						if (member.getUcid() != null) {
							UnifiedContact uc = UCApplication.getUCStore().getUnifiedContactByUcid(member.getUcid());
							if (uc != null) {
								Log.i(LOG_TAG, "Contact with ucid " + member.getUcid() + " now exists.");
								mRoom.setActiveRoom(true);
							}
						}
					}

					if (!mRoom.isActiveRoom()) {
						Log.w(LOG_TAG, "[disabled] Tried to send a message in an inactive room: " + mRoom);
					}
				}
			}

			ArrayList<Uri> uris = new ArrayList<Uri>();
			if (attachment != null)
			{
				uris.add(attachment);
			}

			// In SMS mode a chat room is redirected to the helper's related SMS room, while an SMS
			// room keeps its own ID. smsRoomId stays null unless a redirect happened, and the
			// sender uses it as an override.
			String targetRoomId = mRoom.getRoomId();
			String smsRoomId = null;
			if (smsMode) {
				Log.d(LOG_TAG, "Sending via sms");
				if (!mRoom.isSmsRoom()) {
					smsRoomId = mChatActivityHelper.getRelatedRoom(mRoom.getRoomId());
					if (smsRoomId == null) {
						Log.e(LOG_TAG, "No SMS room exists for " + mRoom.getRoomId());
						return false;
					}
					targetRoomId = smsRoomId;
				}
			}

			// Device SMS capability is checked only when SMS is involved, so plain chat messages
			// skip the check.
			if (!(smsMode || mRoom.isSmsRoom()) || PhoneInfoUtilities.canSendSms(this)) {
				//Send the message to server
				Log.event(Log.EventTag.USER, "sendMessage," + targetRoomId);
				// One server-time timestamp is shared by the sent message and the local copy, so
				// both sort the same way.
				long msgTimestamp = getCurrentServerTime();
				GlowMessageSender.getInstance().sendMessage(mMyMsisdn, mRoom, text, "text/plain", uris, smsRoomId /* specific room ID to send to, if not null */, msgTimestamp, this);
				// The local copy has no message ID yet. It is added to the adapter right away and
				// the list scrolls to it.
				Message message = new Message(mMyMsisdn, mUserId, targetRoomId, text, "text/plain", null /* newly created message, no message ID */);
				message.setSentTimestamp(msgTimestamp);
				message.addLocalAttachments(uris);
				//Notify client with UI
				mMessageAdapter.addAndDisplay(message);
				if (mList.getRefreshableView().getCount() > 0) {
					mList.getRefreshableView().setSelection(mList.getRefreshableView().getCount() - 1);
				}
			} else {
				Toast.makeText(this, this.getString(R.string.sms_cannot_send), Toast.LENGTH_SHORT).show();
				Log.event(Log.EventTag.NOTICE, Build.MODEL + ",Cannot send SMS.");
				success = false;
			}
		}

		return success;
	}

	private boolean resendMessage(Message message)
	{
		// The clone gets the current server time and is displayed. The attachment is the first
		// local file still needing upload, or else the local copy of the first remote attachment.
		// SMS mode is taken from the message's room ID.
		Message msg = message.cloneForResend();
		msg.setSentTimestamp(getCurrentServerTime());
		mMessageAdapter.addAndDisplay(msg);
		Uri uri = null;
		if (message.getLocalAttachmentsNeedingUpload().size() > 0) {
			uri = message.getLocalAttachmentsNeedingUpload().get(0);
		}
		else if (message.getAttachments().length > 0 && message.getAttachments()[0] != null)
		{
			Message.Attachment att = message.getAttachments()[0];
			if (att.getContentUrl() != null) {
				uri = message.getLocalUriForRemoteUri(Uri.parse(att.getContentUrl()));
			}
		}

		sendMessage(msg.getBody(), uri, GlowPathUtils.isSmsRoom(msg.getRoomId(), mUserId));
		if (mList.getRefreshableView().getCount() > 0) {
			mList.getRefreshableView().setSelection(mList.getRefreshableView().getCount() - 1);
		}
		
		return true;
	}

	/**
	 * Converts device time to server time, so a device clock of 1,000,000 ms with an offset of
	 * 2,000 ms gives 998,000.
	 */
	private long getCurrentServerTime() {
		// Server time of now is the current time minus the server time offset.
		// Time sent to the server should be server time, we do this to correct for different times.
		return (new Date().getTime() - UCApplication.getGlowStore().getServerTimeOffset());
	}

	@Override
	public void onUCPause()
	{
		// Undoes what onUCResume set up: read marking, push-to-talk, last-seen monitoring, open
		// choosers, the call-status listener and the new-message receiver.
		mChatActivityHelper.stopMarkingMessagesAsRead();

		if (mPushToTalk != null) {
			mPushToTalk.onPause();
		}
		
		mLastSeenUpdater.stopMonitoring();

		IntentSelector.IntentSelectorDialog fragment = (IntentSelector.IntentSelectorDialog) getSupportFragmentManager().findFragmentByTag(MEDIA_INTENT_SELECTOR_TAG);
		if (fragment != null && fragment.isVisible())
		{
			// dismissAllowingStateLoss avoids the exception that a normal dismiss throws once the
			// instance state has already been saved.
			fragment.dismissAllowingStateLoss();
		}
		// The camera's chooser goes too: one recreated with the screen would have no selector.
		fragment = (IntentSelector.IntentSelectorDialog) getSupportFragmentManager().findFragmentByTag(CAMERA_INTENT_SELECTOR_TAG);
		if (fragment != null && fragment.isVisible())
		{
			fragment.dismissAllowingStateLoss();
		}

		BackgroundVoipService.removeBackgroundCallStatusListener(mCallStatusOverlay);
		
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mNewMessageReceiver);
	}

	@Override
	public void onUCResume()
	{
		// Without a user ID and stored login credentials the screen finishes.
		mUserId = LoginManager.getInstance().getSipUsername();
		mMyMsisdn = LoginManager.getInstance().getMsisdn(this);
		if (mUserId != null && LoginManager.getInstance().hasLoginCredentials())
		{
			// Prepare the room for display if an intent is provided.
			Intent intent = getIntent();
			if (intent == null)
			{
				finish();
			}
			else
			{
				// When the helper cannot prepare the intent the screen finishes.
				if (mChatActivityHelper.prepareIntent(intent))
				{
					// Do the media intent based request code.
					Bundle extras = intent.getExtras();

					// The one-shot extras are copied into fields and removed from the intent, so
					// resuming with the same intent does not repeat them.
					if (extras.containsKey(EXTRAS_KEY_PERFORM))
					{
						mExtrasPerform = extras.getString(EXTRAS_KEY_PERFORM);
						intent.removeExtra(EXTRAS_KEY_PERFORM);
					}

					if (extras.containsKey(EXTRAS_KEY_ATTACHMENT_URI))
					{
						mExtrasAttachmentUri = extras.getString(EXTRAS_KEY_ATTACHMENT_URI);
						intent.removeExtra(EXTRAS_KEY_ATTACHMENT_URI);
					}

					if (extras.containsKey(EXTRAS_KEY_EXTERNAL_MEDIA_URIS))
					{
						mExtrasExternalUris = extras.getParcelableArrayList(EXTRAS_KEY_EXTERNAL_MEDIA_URIS);
						intent.removeExtra(EXTRAS_KEY_EXTERNAL_MEDIA_URIS);
					}

					Collection<String> rooms = mChatActivityHelper.getRoomIdsToDisplay();
					Iterator<String> iterator = rooms.iterator();
					// The messages loader starts before the room details arrive, using a bare Room
					// for the first room ID. onCreateLoader still queries every room ID the helper
					// returns.
					if (iterator.hasNext()) {
						// Only the first room is shown.
						String roomId = iterator.next();
						Room room = new Room(roomId, mUserId);
						mMessageAdapter.setRoom(room, mUserId);
						getSupportLoaderManager().restartLoader(LOADER_MESSAGES, null, this);
						mStartedMessagesLoader = true;
					}

					// Stores the intent with the one-shot extras removed.
					setIntent(intent);

					// Room loading runs asynchronously, and its result arrives in onLoadedIntent.
					mChatActivityHelper.asyncLoadRoomsFromIntent();
				}
				else
				{
					finish();
				}

				checkPushToTalkAvailability();

				BackgroundVoipService.addBackgroundCallStatusListener(mCallStatusOverlay);
				
				if (mInEditMode)
				{
					enterEditMode();
				}
				
				// The receiver is registered on every resume and unregistered in onUCPause.
				LocalBroadcastManager.getInstance(getApplicationContext())
						.registerReceiver(mNewMessageReceiver, new IntentFilter("com.zalralix.telephony.uc.glow.im.responses.IMMessageResponse.BROADCAST_ACTION_NEW_LIVE_MESSAGE"));
			}
		}
		else
		{
			finish();
		}
	}

	/**
	 * Check if there is a background call or not and enable or disable the
	 * push-to-talk button accordingly.
	 */
	private void checkPushToTalkAvailability()
	{
		// Acts only after push-to-talk has been initialised. With a backgrounded call, the
		// button's click listener is replaced by a warning toast; with no call, the controller
		// resumes.
		if (mPushToTalk != null && mPushToTalkButton != null) {
			if (!CallActivity.sBackgroundCallState.hasBackgroundedCall()) {
				// No current call, allow PTT use:
				mPushToTalk.onResume();
			}
			else
			{
				// Current call, show a warning that PTT can't be used:
				mPushToTalkButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						Toast.makeText(ChatActivity.this, "You cannot use Push-To-Talk whilst on a VoIP call.", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	private void initPushToTalkLayout() {

		// The hide button returns from the push-to-talk panel to the attachment panel.
		View pushToTalkHide = findViewById(R.id.chat_ptt_hide);
		pushToTalkHide.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showPushToTalkLayout(false);
				showAttachmentLayout(true, true);
			}
		});

		mPushToTalkButton = (ImageButton) findViewById(R.id.chat_ptt_hal);
		// A finished recording closes the panel and offers the clip for sending in a dialog, which
		// is shown only while the activity is active. Confirming sends the file URI.
		mPushToTalk = new PushToTalkController(mPushToTalkButton, new Handler(), new PushToTalkController.OnAudioRecordedListener() {
			@Override
			public void onAudioRecorded(final File file) {
				Log.i(LOG_TAG, "Recorded " + file.getAbsolutePath());
				showPushToTalkLayout(false);
				showAttachmentLayout(false, true);
				AlertDialog alert = new AlertDialog.Builder(ChatActivity.this)
					.setMessage(R.string.chat_send_question)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							sendMessage(Uri.fromFile(file));
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					})
					.create();
				if (isActive()) {
					alert.show();
				}
			}

			@Override
			public void onAudioStateChange(PushToTalkController.AudioState state) {
				Log.d(LOG_TAG, "STATECHANGE: " + state.name());
				// RECORDING shows the "on" icon, INITIALISING and STOPPED show the "off" icon, and
				// any other state is logged.
				if (state == PushToTalkController.AudioState.RECORDING) {
					mPushToTalkButton.setImageResource(R.drawable.ptt_on);
				} else if (state == PushToTalkController.AudioState.INITIALISING) {
					mPushToTalkButton.setImageResource(R.drawable.ptt_off);
				} else if (state == PushToTalkController.AudioState.STOPPED) {
					mPushToTalkButton.setImageResource(R.drawable.ptt_off);
				} else {
					Log.e(LOG_TAG, "Unknown state: " + state.name());
				}
			}
		});

		checkPushToTalkAvailability();
	}

	/**
	 * Runs the first time the attachment panel is shown. Optional buttons are looked up by
	 * resource name, and the null checks cover layouts that do not include them.
	 */
	private void initAttachmentLayout() {
		// Enable/disable the VOIP Call button accordingly.
		View.OnClickListener onClickVoipListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// One listener serves both call buttons, and the clicked view's ID decides between
				// a voice and a video call.
				boolean isVoiceClick = (v.getId() == getResources().getIdentifier("chat_attachment_voip_call", "id", ChatActivity.this.getPackageName()));
				PhoneCall.Type type = isVoiceClick ? PhoneCall.Type.VOICE : PhoneCall.Type.VIDEO;

				if (mRoom == null) {
					Log.e(LOG_TAG, "Cannot do a VoIP call without an associated room.");
				} else if (mRoom.isSmsRoom()) {
					Log.d(LOG_TAG, "Cannot do VoIP call with a SMS room.");
				} else {
					UnifiedContact uc = null;
					List<String> ucids = new ArrayList<String>();
					List<String> names = new ArrayList<String>();
					List<String> fullNames = new ArrayList<String>();

					Map<String, Room.RoomMember> members = mRoom.getMembers();
					// Collects the call targets: every member except the user, unless this is a
					// self chat, and except members who left or were kicked. Each target uses the
					// first UCID of its stored contact, or else the member's own UCID. With the
					// user, A and a kicked B, only A remains and a direct call follows.
					for (Room.RoomMember member : members.values()) {
						// Don't add ourself unless this is a self chat.
						if (!member.getUcid().equals(mUserId) || mRoom.isSelfChat()) {
							// See if the room member has left the room.
							if (member.getMembership() == Room.RoomMember.Membership.LEFT ||
								member.getMembership() == Room.RoomMember.Membership.KICKED)
							{
								continue;
							}

							uc = UCApplication.getUCStore().getUnifiedContactByUcid(member.getUcid());
							if (uc == null && mRoom.isOneToOneChat())
							{
								uc = member.getUnifiedContact();
							}

							if (uc != null && uc.getUcids().size() > 0) {
								ucids.add(uc.getUcids().get(0));
							} else {
								// Failed to get the unified contact, but can
								// still use the UCID stored in the room ID for
								// the call.
								ucids.add(member.getUcid());
							}
							names.add(member.getName());
							fullNames.add(uc == null ? "" : uc.getFullName());
						}
					}

					// More than one target starts a conference. The conference is processed with
					// the room ID, and its user data, when present, is passed to the call screen.
					if (ucids.size() > 1) {
						// Start a group
						ArrayList<User> omUsers = new ArrayList<User>();
						for (int i = 0; i < ucids.size(); i++) {
							User thisOmUser = new User(ucids.get(i), fullNames.get(i));
							omUsers.add(thisOmUser);
						}

						Bundle args = new Bundle();
						args.putParcelableArrayList("users", omUsers);
						args.putSerializable("type", type);

						final Conference conf = new Conference(getApplicationContext(), omUsers);
						conf.process(mRoom.getRoomId());

						String userData = conf.getUserData();
						if(userData != null) {
							args.putString("com.zalralix.telephony.uc.CallActivity.extra_user_data", userData);
						}

						Intent callIntent = ActivityTransitionManager.getInstance().makeTransition(ChatActivity.this, "SCREEN_VOIP", "com.zalralix.telephony.uc.CallActivity.CALL", args);
						// Start the call screen without an animation
						callIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

						ApplicationManager.getInstance().triggerIntent(callIntent, true);

					} else if (ucids.size() == 1) {
						boolean isOnline = true;
						if (uc != null && uc.getUcids().size() > 0) {
							showAttachmentLayout(false, true);
							
							UserActionUtilities.doVoipCall(ChatActivity.this, uc, type);
						} else {
							showAttachmentLayout(false, true);
							UserActionUtilities.doVoipCall(ChatActivity.this, null, ucids.get(0), names.get(0), isOnline, type);
						}
					}
				}
			}
		};

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// When VoIP is disabled in settings, both call buttons are disabled instead of wired.
		boolean voipDisabled = prefs.getBoolean(getString(R.string.settings_key_voip_disable), false);

		View extraButton = (View) findViewById(getResources().getIdentifier("chat_attachment_voip_call", "id", getPackageName()));
		if (extraButton != null) {
			if (voipDisabled) {
				extraButton.setEnabled(false);
				UIUtilities.updateButtonDrawables((Button) extraButton);
			} else {
				extraButton.setOnTouchListener(new PushAnimationTouchListener(PushAnimationTouchListener.ButtonStyle.ICON));
				extraButton.setOnClickListener(onClickVoipListener);
			}
		}

		extraButton = (View) findViewById(getResources().getIdentifier("chat_attachment_video_call", "id", getPackageName()));
		if (extraButton != null) {
			if (voipDisabled) {
				extraButton.setEnabled(false);
				UIUtilities.updateButtonDrawables((Button) extraButton);
			} else {
				extraButton.setOnTouchListener(new PushAnimationTouchListener(PushAnimationTouchListener.ButtonStyle.ICON));
				extraButton.setOnClickListener(onClickVoipListener);
			}
		}

		extraButton = (View) findViewById(getResources().getIdentifier("chat_attachment_file", "id", getPackageName()));
		if (extraButton != null) {
			extraButton.setOnTouchListener(new PushAnimationTouchListener(PushAnimationTouchListener.ButtonStyle.ICON));
			extraButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendFile();
				}
			});
		}

		extraButton = (View) findViewById(getResources().getIdentifier("chat_attachment_contact", "id", getPackageName()));
		if (extraButton != null) {
			extraButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSendContact();
				}
			});
		}


		// Camera captures are refused in SMS mode. Captured photos return under
		// SELECT_ATTACHMENT_IMAGE.
		View.OnClickListener onClickCameraListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mChatActivityHelper.shouldSendSmsByDefault()) {
					Log.d(LOG_TAG, "Cannot send camera pics in SMS mode.");
				} else {
					Intent takePhotoIntent = mMediaProvider.createIntentFor(IMediaProvider.MediaSource.TAKE_IMAGE, ChatActivity.this);
					ApplicationManager.getInstance().triggerIntentForResult(takePhotoIntent, SELECT_ATTACHMENT_IMAGE);
				}
			}
		};

		// Video capture is refused for an SMS room. Captured video returns under
		// SELECT_ATTACHMENT_VIDEO.
		View.OnClickListener onClickVideoListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mRoom.isSmsRoom()) {
					Log.d(LOG_TAG, "Cannot do video call with a SMS room.");
				} else {
					ApplicationManager.getInstance().triggerIntentForResult(mMediaProvider.createIntentFor(IMediaProvider.MediaSource.TAKE_VIDEO, ChatActivity.this), SELECT_ATTACHMENT_VIDEO);
				}
			}
		};

		IntentSelector.IntentSelectorItem takeVideoItem = new IntentSelector.IntentSelectorItem(
			mMediaProvider.createIntentFor(IMediaProvider.MediaSource.TAKE_VIDEO, this),
			getString(R.string.take_video),
			R.drawable.ic_menu_video_call,
			onClickVideoListener
		);

		IntentSelector.IntentSelectorItem takePhotoItem = new IntentSelector.IntentSelectorItem(
			mMediaProvider.createIntentFor(IMediaProvider.MediaSource.TAKE_IMAGE, this),
			getString(R.string.take_picture),
			R.drawable.ic_menu_camera,
			onClickCameraListener
		);

		// When the layout has a camera button, photo and video capture get their own chooser, and
		// the media chooser holds only the gallery items. Without it, the media chooser holds all
		// four items, with capture first.
		View cameraButton = findViewById(getResources().getIdentifier("chat_attachment_camera", "id", getPackageName()));
		if (cameraButton != null)
		{
			// The laid out view has the camera button, meaning that the user has
			// to be presented with a video/photo option.
			ArrayList<IntentSelector.IntentSelectorItem> cameraitems = new ArrayList<IntentSelector.IntentSelectorItem>();
			cameraitems.add(takePhotoItem);
			cameraitems.add(takeVideoItem);

			mCameraIntentSelectorDialog = new IntentSelector(ChatActivity.this, cameraitems).getDialog();
			cameraButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mChatActivityHelper.shouldSendSmsByDefault()) {
						Log.e(LOG_TAG, "Cannot send pics in sms mode. " + String.valueOf(mRoom));
					} else {
						FragmentManager fm = getSupportFragmentManager();
						Fragment fragment = fm.findFragmentByTag(CAMERA_INTENT_SELECTOR_TAG);
						// The chooser is shown only when no fragment with that tag exists and the
						// activity is active, so repeated taps do not stack dialogs.
						if (fragment == null && isActive())
						{
							mCameraIntentSelectorDialog.show(fm, CAMERA_INTENT_SELECTOR_TAG);
						}
					}
				}
			});
		}

		IntentSelector.IntentSelectorItem galleryItem = new IntentSelector.IntentSelectorItem(
			mMediaProvider.createIntentFor(IMediaProvider.MediaSource.GALLERY_IMAGE, this),
			getString(R.string.attachment_image),
			R.drawable.ic_menu_gallery,
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ApplicationManager.getInstance().triggerIntentForResult(
						mMediaProvider.createIntentFor(IMediaProvider.MediaSource.GALLERY_IMAGE, ChatActivity.this),
						SELECT_ATTACHMENT_IMAGE
					);
				}
			}
		);

		IntentSelector.IntentSelectorItem videoItem = new IntentSelector.IntentSelectorItem(
			mMediaProvider.createIntentFor(IMediaProvider.MediaSource.GALLERY_VIDEO, this),
			getString(R.string.attachment_video),
			R.drawable.ic_menu_video_call,
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ApplicationManager.getInstance().triggerIntentForResult(
						mMediaProvider.createIntentFor(IMediaProvider.MediaSource.GALLERY_VIDEO, ChatActivity.this),
						SELECT_ATTACHMENT_VIDEO
					);
				}
			}
		);

		// Show either the gallery/photo/video or gallery/camera/photo/video
		// buttons based on whether a camera is available or not.
		ArrayList<IntentSelector.IntentSelectorItem> items = new ArrayList<IntentSelector.IntentSelectorItem>();
		if (cameraButton == null)
		{
			items.add(takePhotoItem);
			items.add(takeVideoItem);
		}
		items.add(galleryItem);
		items.add(videoItem);

		mMediaIntentSelectorDialog = new IntentSelector(ChatActivity.this, items).getDialog();

		View mediaButton = findViewById(R.id.chat_attachment_gallery);
		mediaButton.setOnTouchListener(new PushAnimationTouchListener(PushAnimationTouchListener.ButtonStyle.ICON));
		mediaButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mChatActivityHelper.shouldSendSmsByDefault()) {
					Log.e(LOG_TAG, "Cannot send pics in sms mode. " + String.valueOf(mRoom));
				} else {
					FragmentManager fm = getSupportFragmentManager();
					Fragment fragment = fm.findFragmentByTag(MEDIA_INTENT_SELECTOR_TAG);
					if (fragment == null && isActive())
					{
						mMediaIntentSelectorDialog.show(fm, MEDIA_INTENT_SELECTOR_TAG);
					}
				}
			}
		});

		// The SMS toggle is enabled only in a one-to-one chat. Tapping it toggles the mode and
		// closes the panel.
		mToggleSMSModeButton = (Button) findViewById(R.id.chat_attachment_sms_toggle);
		mToggleSMSModeButton.setEnabled(mRoom.isOneToOneChat());
		UIUtilities.updateButtonDrawables(mToggleSMSModeButton);
		mToggleSMSModeButton.setOnTouchListener(new PushAnimationTouchListener(PushAnimationTouchListener.ButtonStyle.ICON));
		mToggleSMSModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSMSMode();
				showAttachmentLayout(false, true);
			}
		});

		// Applies the current mode to the buttons that were just created.
		enableButtonsForMode(mChatActivityHelper.shouldSendSmsByDefault());

		View pushToTalkMenu = findViewById(R.id.chat_attachment_record_audio);
		pushToTalkMenu.setOnTouchListener(new PushAnimationTouchListener(PushAnimationTouchListener.ButtonStyle.ICON));
		pushToTalkMenu.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAttachmentLayout(false, true);
				showPushToTalkLayout(true);
			}
		});

		View locationButton = findViewById(R.id.chat_attachment_location);
		locationButton.setOnTouchListener(new PushAnimationTouchListener(PushAnimationTouchListener.ButtonStyle.ICON));
		locationButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendLocation();
			}
		});
		
		// Optional phone-call button, enabled only in a one-to-one chat.
		Button callButton = (Button) findViewById(getResources().getIdentifier("chat_attachment_call", "id", getPackageName()));
		if (callButton != null) {
			callButton.setOnTouchListener(new PushAnimationTouchListener(PushAnimationTouchListener.ButtonStyle.ICON));
			callButton.setEnabled(mRoom.isOneToOneChat());
			UIUtilities.updateButtonDrawables(callButton);

			callButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// In a chat room the first member other than the user is called, or the user
					// in a self chat. The stored contact is used first, then the member's contact.
					// If neither exists and the member name is a UC_MSISDN address, its decoded
					// number is dialled; otherwise a toast is shown and nothing happens. The loop
					// ends after that one member.
					if (!mRoom.isSmsRoom()) {
						Map<String, Room.RoomMember> members = mRoom.getMembers();
						for (Room.RoomMember member : members.values())
						{
							// Skip yourself if it isn't a self chat room.
							if (member.getUcid().equals(mUserId) && !mRoom.isSelfChat()) {
								continue;
							}

							UnifiedContact uc = UCApplication.getUCStore().getUnifiedContactByUcid(member.getUcid());
							if (uc == null) {
								uc = member.getUnifiedContact();
								if (uc == null) {
									if (GlowPathUtils.getSenderAddressType(member.getName()) == GlowPathUtils.SenderAddress.UC_MSISDN) {
										String number = GlowPathUtils.decodeSenderAddress(member.getName());
										Log.d(LOG_TAG, "Found number via uc+msisdn addr = " + number);

										showAttachmentLayout(false, true);
										UserActionUtilities.placeCallToNumber(ChatActivity.this, new PhoneNumber(number), true);
									}else {
										Log.w(LOG_TAG, "Can't call user, no way of getting their number.");
										Toast.makeText(ChatActivity.this, R.string.chat_msg_cant_call_user, Toast.LENGTH_SHORT).show();
										return;
									}
								}
							}

							showAttachmentLayout(false, true);
							if (uc != null) {
								UCApplication.getUCStore().loadPhoneNumberInformation(uc);
								UserActionUtilities.displayPhoneNumberOptionsFor(ChatActivity.this, uc, UserActionUtilities.PhoneNumberOptions.CALL);
							}

							// Since only 1 number needs to be called, it can safely break once complete.
							break;
						}
					} else {
						// Use the room ID to place the call.
						Log.d(LOG_TAG, "Decoding SMS room ID to call. Room ID " + mRoom.getRoomId());
						// In an SMS room the number is decoded from the room ID, and an empty
						// result places no call.
						String number = GlowPathUtils.getNumberFromSmsRoom(mRoom.getRoomId());
						if (!TextUtils.isEmpty(number)) {
							Log.d(LOG_TAG, "Calling " + number);
							showAttachmentLayout(false, true);
							UserActionUtilities.placeCallToNumber(ChatActivity.this, new PhoneNumber(number), true);
						}
					}
				}
			});
		}
	}


	private void showPushToTalkLayout(boolean show)
	{
		// Requires a room and chat mode. The first show initialises the push-to-talk controls, and
		// while the panel is shown it replaces the input bar and raises the overlay.
		if (mRoom == null)
		{
			Log.w(LOG_TAG, "Room not set up yet! Can't show PTT layout.");
		}
		else if (mChatActivityHelper.shouldSendSmsByDefault())
		{
			Log.e(LOG_TAG, "Cannot send PTT in sms mode. " + mRoom);
		}
		else
		{
			if (show && mPushToTalkLayout.initViews()) {
				initPushToTalkLayout();
			}
	
			mPushToTalkLayout.setVisibility(show ? View.VISIBLE : View.GONE);
	
			//set button visibility opposite to layout visibility
			mChatBottomLayout.setVisibility(show ? View.GONE : View.VISIBLE);
			mOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	private void showAttachmentLayout(boolean show, boolean hideKeyboard) {
		// Requires a room. The first show wires the panel's buttons, the keyboard is hidden only
		// on request, and the attachment button stays tinted while the panel is open.
		if(mRoom == null) {
			Log.w(LOG_TAG, "Room not set up yet! Can't show attachment layout.");
		} else {
			if (show && mAttachmentLayout.initViews()) {
				initAttachmentLayout();
			}
	
			mAttachmentLayout.setVisibility(show ? View.VISIBLE : View.GONE);
			mOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
			if(hideKeyboard) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSendText.getWindowToken(), 0);
			}
			if(show) {
				mAttachmentButton.setColorFilter(getResources().getColor(R.color.chat_attachment_button_pressed_fg));
				mAttachmentButton.setBackgroundColor(getResources().getColor(R.color.chat_attachment_button_pressed_bg));
			} else {
				mAttachmentButton.clearColorFilter();
				mAttachmentButton.setBackgroundColor(Color.TRANSPARENT);
			}
		}		
	}
	private void showEmoticonLayout(boolean show) {
		// Hiding is allowed in SMS mode but showing is not. Showing hides the keyboard, and the
		// button icon switches to a keypad so the next tap returns to typing.
		if (mRoom == null)
		{
			Log.w(LOG_TAG, "Room not set up yet! Can't show emoticon layout.");
		}
		else if (show && mChatActivityHelper.shouldSendSmsByDefault())
		{
			Log.d(LOG_TAG, "Cannot send emoticons as SMS.");
		}
		else
		{
			if (show) {
				mEmojiGrid.init();
			}
			mEmojiGrid.setVisibility(show ? View.VISIBLE : View.GONE);
			mOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
			if (show) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSendText.getWindowToken(), 0);
			}

			mEmoticonButton.setImageResource(show ? R.drawable.action_keypad : R.drawable.ic_menu_emoticon);
		}		
	}
	

	private void updateTitle()
	{
		// For a one-to-one chat the contact comes from the other member or, before members load,
		// from the room ID, with SMS UCIDs looked up separately; its last-seen time becomes the
		// subtitle. The input bar is hidden after leaving and shown when inside; other rooms get
		// an empty subtitle.
		if (mRoom != null)
		{
			if (mRoom.isOneToOneChat())
			{
				UnifiedContact uc = null;
				Room.RoomMember member = mRoom.getAnyOtherMember();
				if (member != null) {
					uc = member.getUnifiedContact();
				} else {
					String otherUcid = GlowPathUtils.getOtherUcidForOneToOneRoom(mRoom.getRoomId(), mUserId);
					if (otherUcid != null) {
						if (GlowPathUtils.isSmsUcid(otherUcid)) {
							uc = UCApplication.getUCStore().getUnifiedContactBySmsUcid(otherUcid);
						}
						else
						{
							uc = UCApplication.getUCStore().getUnifiedContactByUcid(otherUcid);
						}

					}
				}
				
				if (uc != null) {
					// one to one chat rooms, also set the last seen if it exists
					String lastSeenTime = mLastSeenUpdater.getLastSeenTime(uc);
					boolean showLastTimeSeen = (lastSeenTime != null);
					if (!showLastTimeSeen)
					{
						lastSeenTime = "";
					}
					setActionBarSubtitle(lastSeenTime);
				}
			}

			String topic = mRoom.getRoomTitle(UCApplication.getUCStore(),
				LoginManager.getInstance().getProfileName(this),
				getString(R.string.chat_myself)
			);

			if (mRoom.getLeaveState() == Room.LeaveState.LEFT ||
				mRoom.getLeaveState() == Room.LeaveState.REQUESTED_LEAVE)
			{
				hideBottomBar();
			}
			else if (mRoom.getLeaveState() == Room.LeaveState.INSIDE_ROOM)
			{
				showBottomBar();
			}
			
			setActionBarTitle(topic);
			
			if (!mRoom.isOneToOneChat())
			{
				setActionBarSubtitle("");
			}
		}
	}


	private void hideBottomBar()
	{
		// Closes every panel before hiding the bar, so no panel stays open without its bar.
		showPushToTalkLayout(false);
		showAttachmentLayout(false, true);
		showEmoticonLayout(false);
		mChatBottomLayout.setVisibility(View.GONE);
	}

	private void showBottomBar()
	{
		if (mChatBottomLayout.getVisibility() == View.GONE)
		{
			mChatBottomLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * SMS mode tints the text box, and chat mode removes the background drawable.
	 */
	private void updateTextBoxColor() {
		if(mChatActivityHelper.shouldSendSmsByDefault()) {
			mSendText.setBackgroundColor(getResources().getColor(R.color.textfield_background_sms));
		} else {
			mSendText.setBackgroundDrawable(null);
		}
	}

	private void enableButtonsForMode(boolean smsMode) {
		// Entering SMS mode closes both panels. The emoticon button is dimmed, and the toggle's
		// label and icon show the mode a tap would switch to.
		if(smsMode) {
			showAttachmentLayout(false, true);
			showEmoticonLayout(false);
		}
		
		if (mEmoticonButton != null) {
			mEmoticonButton.setAlpha(smsMode ? DISABLED_OPACITY : ENABLED_OPACITY);
		}
		if(mToggleSMSModeButton != null) {
			mToggleSMSModeButton.setText(smsMode ? R.string.user_chat : R.string.user_phone_sms);
			Drawable topDrawable = getResources().getDrawable(smsMode ? R.drawable.button_chat : R.drawable.button_sms);
			mToggleSMSModeButton.setCompoundDrawablesWithIntrinsicBounds(null, topDrawable, null, null);
		}
	}

	private void onClickSendButton(final boolean sms) {
		// Empty text is ignored. The first SMS send shows a cost warning and then re-enters this
		// method once the user has been warned. Text that is a single custom emoji is sent as a
		// sticker. A successful send clears the box, closes the grid and plays the matching sound.
		if (mSendText.getText().toString().length() > 0) {
			if (sms && !UserActionUtilities
					.hasUserBeenWarnedAboutCost(this, UserActionUtilities.PhoneNumberOptions.SMS)) {
				// Warn the user about how sms' cost money...
				UserActionUtilities.warnUserAboutCost(
					this,
					UserActionUtilities.PhoneNumberOptions.SMS,
					new UserActionUtilities.OnWarnedCallback() {
						@Override
						public void onWarned() {
							onClickSendButton(sms);
						}
					}
				);
			}
			else {
				boolean sent;
				EmojiUtils.CustomEmoji singleEmoji = EmojiUtils.getSingleCustomEmoji(mSendText.getText().toString());
				if (singleEmoji != null) {
					sendSticker(singleEmoji);
					sent = true;
				} else {
					sent = sendMessage(mSendText.getText().toString(), null, sms);
				}

				if (sent) {
					mSendText.setText("");
					showEmoticonLayout(false);
					mSoundPlayer.playSound(sms ? SoundsManager.Sound.MESSAGES_SMS_SENT : SoundsManager.Sound.MESSAGE_SENT);
				}
			}
		}
	}

	@Override
	public void onBackPressed() { 
		// Back closes one thing per press, in this order: attachment panel, emoji grid,
		// push-to-talk panel, shared-details popup, details popup, edit mode. Only when none is
		// open does it leave the screen.
		if(mAttachmentLayout.getVisibility() == View.VISIBLE) {
			showAttachmentLayout(false, true);
		} else if(mEmojiGrid.getVisibility() == View.VISIBLE) {
			showEmoticonLayout(false);
		} else if (mPushToTalkLayout != null && mPushToTalkLayout.getVisibility() == View.VISIBLE) {
			showPushToTalkLayout(false);
		}else if (mSharedDetailsPopupWindow != null) {
			mSharedDetailsPopupWindow.dismiss();
			mSharedDetailsPopupWindow = null;
		} else if(mDetailsPopupWindow != null) {
			mDetailsPopupWindow.dismiss();
			mDetailsPopupWindow = null;
		} else if (mInEditMode) {
			exitEditMode();
		} else { 
			super.onBackPressed(); 
		}
	}

	private void sendLocation()
	{
		// Location cannot be sent in SMS mode. Otherwise the picker activity opens, and its result
		// returns under SELECT_ATTACHMENT_LOCATION.
		if (mChatActivityHelper.shouldSendSmsByDefault()) {
			Log.e(LOG_TAG, "Cannot send location via SMS. " + mRoom);
		}
		else
		{
			if (mLocationButton == null)
			{
				mLocationButton = (Button) findViewById(R.id.chat_attachment_location);
			}
			Intent intent = new Intent(this, LocationPickerActivity.class);
			ApplicationManager.getInstance().triggerIntentForResult(intent, SELECT_ATTACHMENT_LOCATION);
		}
	}

	private void updateLocationButtonText(LocationObtainer.Source locationSource)
	{
		// Chooses the location button's label from the source: the default label for none, a
		// switch-to-cached label for network, and a cancel label for cached.
		if (locationSource == null)
		{
			mLocationButton.setText(R.string.chat_button_location);
		}
		else if (locationSource == LocationObtainer.Source.NETWORK)
		{
			Log.d(LOG_TAG, "Manually switched to network.");

			// Location services could be accessed - show them that a switch from
			// normal to cached location is possible.
			mLocationButton.setText(R.string.chat_location_switch_to_cached);
		}
		else if (locationSource == LocationObtainer.Source.CACHED)
		{
			Log.d(LOG_TAG, "Manually switched to cached.");

			// Location services couldn't be accessed and its possible to
			// cancel the cached location request.
			mLocationButton.setText(R.string.chat_location_cancel);
		}
	}
	
	private void sendEmoticon(int emoticon)
	{
		// Builds a sticker URI from the number, so 3 gives "sticker:sticker_3.png", sends it and
		// closes the grid.
		Uri stickerUri = Uri.parse("sticker:sticker_" + emoticon + ".png");
		sendMessage(stickerUri);
		showEmoticonLayout(false);
	}

	private void sendSticker(EmojiUtils.CustomEmoji emoji) {
		// Uses the lower-cased enum constant name, so a constant HEART gives "sticker:heart.png".
		Uri stickerUri = Uri.parse("sticker:" + emoji.name().toLowerCase() + ".png");
		sendMessage(stickerUri);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// Clearing the helper's data makes the next onUCResume, which follows onNewIntent, prepare
		// the new intent instead of the old one.
		super.onNewIntent(intent);
		
		// Android keeps reusing the same activity for the same chat, so the original intent is not replaced
		// without this call, making the chat go back to what the user received earlier.
        setIntent(intent);
        
        mChatActivityHelper.clearData();
	}

	private void checkPromptSmsFallback()
	{
	}
	
	private void makeSmsPrompt(final Message message)
	{
		// Offers to resend a failed message by SMS. The stored message is deleted first, and the
		// body is sent only when that deletion removed a row, to the room itself if it is an SMS
		// room or else to its related SMS room.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(getString(R.string.sms_fallback));
 		alertBuilder.setMessage(getString(R.string.sms_fallback_detail1) +
									" '" + message.getBody() + "' " + getString(R.string.sms_fallback_detail2));
		alertBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String body = message.getBody();
				
				Log.i(LOG_TAG, "Sending message " + message.getMessageId() + " via sms.");
				
				// Delete the schedule failed message.
				if (UCApplication.getGlowStore().deleteMessage(
						message.getMessageId(),
						message.getRoomId(),
						message.getSenderId(),
						message.getMessageState()) > 0)
				{
					String smsRoomId = mRoom.isSmsRoom() ? mRoom.getRoomId() : mChatActivityHelper.getRelatedRoom(mRoom.getRoomId());
					if (smsRoomId == null)
					{
						Log.e(LOG_TAG, "Cannot send as sms, no related SMS room ID.");
					}
					else
					{
						GlowMessageSender.getInstance().sendMessage(mMyMsisdn, mRoom, body, "text/plain", null, smsRoomId, getCurrentServerTime(), ChatActivity.this);
					}
				}
				else
				{
					Log.w(LOG_TAG, "Message does not exist in the db: " + message);
				}
			}
		});
		alertBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Nothing.
				dialog.dismiss();
			}
		});
		AlertDialog alert = alertBuilder.create();
		alert.setCanceledOnTouchOutside(true);
		if (isActive()) {
			alert.show();
		}
	}


	/**
	 * initLoader is used only the first time. Later calls use restartLoader, because initLoader
	 * would reuse the existing loader and ignore the new index.
	 */
	private void startLimitLoader() {
		Log.i(LOG_TAG, "startLimitLoaders() " + mLimiter.getIndex());
		Bundle args = new Bundle();
		args.putInt(KEY_MESSAGES_LIMITER_INDEX, mLimiter.getIndex());
		if (mLimiterCreated) {
			getSupportLoaderManager().restartLoader(LOADER_MESSAGES_LIMITER, args, this);
		} else {
			getSupportLoaderManager().initLoader(LOADER_MESSAGES_LIMITER, args, this);
			mLimiterCreated = true;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		// Both message loaders select every room ID the helper returns. The main loader always
		// uses chunk 0, and the limiter loader uses the index passed in its arguments.
		if(id == LOADER_MESSAGES || id == LOADER_MESSAGES_LIMITER) {
			String[] selectionArgs = new String[0];
			ArrayList<String> listSelectionArgs = new ArrayList<String>();
			
			// Collate the rooms together and output them.
			Collection<String> roomIds = mChatActivityHelper.getRoomIdsToDisplay();
			StringBuilder roomSb = new StringBuilder("(");
			for (String roomId : roomIds)
			{
				roomSb.append("room_id").append("=? OR ");
				listSelectionArgs.add(roomId);
			}

			// The trailing "0" closes the OR chain, so two rooms give "(room_id=? OR room_id=? OR
			// 0)" and no rooms give "(0)", which matches no row.
			roomSb.append("0");
			selectionArgs = listSelectionArgs.toArray(selectionArgs);
			roomSb.append(")");
			String selection = roomSb.toString();

			if(id == LOADER_MESSAGES_LIMITER) {
				Log.i(LOG_TAG, "Load index " + args.getInt(KEY_MESSAGES_LIMITER_INDEX));
				loader = new CursorLoader(this, UCContentProvider.CONTENT_URI_MESSAGES, null, selection, selectionArgs, mLimiter.generateStatement(args.getInt(KEY_MESSAGES_LIMITER_INDEX)));
			} else {
				loader = new CursorLoader(this, UCContentProvider.CONTENT_URI_MESSAGES, null, selection, selectionArgs, mLimiter.generateStatement(0));
			}
		} else if (id == LOADER_ROOMS) {
			// The room and member loaders filter on the current room's ID, so they need mRoom.
			loader = new CursorLoader(
					this,
					UCContentProvider.CONTENT_URI_ROOMS,
					null, // all columns
					"room_id=?",
					new String[] { mRoom.getRoomId() },
					null /* no sort */
			);
		} else if (id == LOADER_MEMBERS_IN_ROOM) {
			loader = new CursorLoader(
					this,
					UCContentProvider.CONTENT_URI_ROOM_MEMBERS,
					null, // all columns
					"room_id=?",
					new String[] { mRoom.getRoomId() },
					null // no sorting
			);
		}
		else if (id == LOADER_CONTACT_PRESENCE)
		{
			// The presence query uses the other member's contact ID only in a one-to-one chat with
			// a known contact, and "-1" otherwise.
			Room.RoomMember otherMember = mRoom.getAnyOtherMember();
            String contactId = "-1";
            if (otherMember != null && otherMember.getUnifiedContact() != null && mRoom.isOneToOneChat()) {
                contactId = otherMember.getUnifiedContact().getContactId();
            }
            loader = new CursorLoader(
                    this,
                    UCContentProvider.CONTENT_URI_USERS,
                    new String[]{"presence",
                            "presence_last_seen"},
                    "users_contact_id=?",
                    new String[]{contactId},
                    null // no sorting
            );
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == LOADER_MESSAGES) {
			Log.i(LOG_TAG, "Swapping messages cursor");
			// A non-empty first chunk sets the limiter to index 1 and starts loading older chunks.
			// An empty one resets the index to 0.
			mMessageAdapter.swapCursor(cursor);
			// Start the limiter at the next chunk so that 
			// older messages are loaded.
			if(cursor.getCount() > 0) {
				mLimiter.setIndex(1);
				startLimitLoader();
			}
			else {
				checkPromptSmsFallback();
				mLimiter.setIndex(0);
			}
		}
		else if (loader.getId() == LOADER_MESSAGES_LIMITER) {
			// Chunks are appended only while the index is above 0. Each non-empty chunk advances
			// the index, so after chunks 1 and 2 return rows it is 3; an empty chunk resets it to
			// 0 and stops paging.
			if (mLimiter.getIndex() > 0) {
				Log.i(LOG_TAG, "Appending messages cursor");			
				mMessageAdapter.appendCursor(cursor, true);
				// Increment the limit until nothing new is loaded.
				if(cursor.getCount() > 0) {
					mLimiter.setIndex(mLimiter.getIndex() + 1);
					startLimitLoader();
				}
				 else {
					checkPromptSmsFallback();
					mLimiter.setIndex(0);
				}
			}
		}
		else if (loader.getId() == LOADER_ROOMS) {
			if(cursor.getCount() > 0) {
				Log.i(LOG_TAG, "Swapping rooms cursor");

				cursor.moveToFirst();
				// Typing JSON is applied only once mTypingTimeouts exists, which is after
				// onSetupRoom.
				String typingJson = cursor.getString(cursor.getColumnIndexOrThrow("typing"));
				if (typingJson != null && mTypingTimeouts != null) {
					mTypingTimeouts.setFromJson(typingJson);
				}

				String topic = cursor.getString(cursor.getColumnIndexOrThrow("topic"));
				String privTopic = cursor.getString(cursor.getColumnIndexOrThrow("priv_topic"));
				String iconUrl = cursor.getString(cursor.getColumnIndexOrThrow("icon_url"));
				// The "leaving" column holds the ordinal of a LeaveState constant, so 0 maps to
				// its first constant.
				Room.LeaveState state = Room.LeaveState.values()[cursor.getInt(cursor.getColumnIndexOrThrow("leaving"))];

				mRoom.setLeaveState(state);
				mRoom.setTopic(topic);
				mRoom.setPrivateTopic(privTopic);
				mRoom.setIconUrl(iconUrl);
				mRoom.setNotificationBitmask(cursor.getInt(cursor.getColumnIndexOrThrow("notifications")));

				updateTitle();
			}
		} else if (loader.getId() == LOADER_MEMBERS_IN_ROOM) {
			if(cursor.getCount() > 0) {
				Log.i(LOG_TAG, "Swapping room members cursor");
				// Replaces the members from the cursor, attaches contacts known from the intent
				// where missing, adds the SMS room's member, and updates typing and the title. The
				// presence loader is restarted because its query depends on the other member's
				// contact.
				mRoom.setMembers(Room.RoomMember.fromCursor(cursor));

				// If the unified contact was known at init, set it here.
				for (String ucid : mChatActivityHelper.getUcidToUnifiedContacts().keySet())
				{
					Room.RoomMember rm = mRoom.getMember(ucid);
					if (rm != null && rm.getUnifiedContact() == null)
					{
						rm.setUnifiedContact(mChatActivityHelper.getUcidToUnifiedContacts().get(ucid));
					}
				}

				// Is there a user representing the SMS room members that needs to be added?
				if (mRoom.isSmsRoom())
				{
					Room.RoomMember smsRoomMember = mChatActivityHelper.getRoomMemberForSmsRoomId(mRoom.getRoomId());
					if (smsRoomMember != null)
					{
						Log.d(LOG_TAG, "Got SMS room member " + smsRoomMember);
						mRoom.addMember(smsRoomMember);
					}
				}

				mTypingTimeouts.setRoom(mRoom);
				Log.i(LOG_TAG, "Loaded members in room " + mRoom);
				
				updateTitle();
				getSupportLoaderManager().restartLoader(LOADER_CONTACT_PRESENCE, null, this);
			}
		} else if (loader.getId() == LOADER_CONTACT_PRESENCE) {
			if(cursor.getCount() > 0) {
				Log.i(LOG_TAG, "Updating presence (" + cursor.getCount() + " results)");
                int idxPres = cursor.getColumnIndexOrThrow("presence");
                int idxLastSeen = cursor.getColumnIndexOrThrow("presence_last_seen");
                // Only the first row is read. A presence value of 1 means ONLINE and any other
                // value OFFLINE, and the last-seen server time is stored on the contact.
                if (mRoom.isOneToOneChat()) {
                    Room.RoomMember otherMember = mRoom.getAnyOtherMember();
                    // one to one chat rooms, also set the last seen if it exists
                    cursor.moveToFirst();

                    if (otherMember != null && otherMember.getUnifiedContact() != null) {
                        otherMember.getUnifiedContact().setPresence(cursor.getInt(idxPres) == 1 ? UnifiedContact.Presence.ONLINE : UnifiedContact.Presence.OFFLINE);
                        otherMember.getUnifiedContact().setLastSeenServerTime(cursor.getLong(idxLastSeen));
                    }
                    else
                    {
                    	// the unified contact isn't loaded
                    	// can't update last seen time
                        Log.e(LOG_TAG, "Cannot update last seen time. Member:" + otherMember);
                    }
                }
            }
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the messages cursor is held by the adapter, so it is the only one released.
		if (loader.getId() == LOADER_MESSAGES) {
			mMessageAdapter.swapCursor(null);
		}
	}

	@Override
	public boolean onContactListDialogUnifiedContactClick(String tagName, UnifiedContact unifiedContact)
	{
		boolean handled = false;
		// Writes the full contact's JSON into a cache file named after the contact ID and sends it
		// as "contact:" plus the absolute path. A write failure is only logged, and the URI is
		// still sent.
		if (SEND_CONTACT_LIST_TAG.equals(tagName)) {
			// Generate details about the contact and store it in a file.
			Log.i(LOG_TAG, "Preparing to send contact ID: " + unifiedContact.getContactId());
			final UnifiedContact fullContact = UCApplication.getUCStore().getUnifiedContact(unifiedContact.getContactId());
			JSONObject json = fullContact.getSendContactJSON();
			File tempFile = Cache.getInstance().createCachedFile("contact-" + fullContact.getContactId());
			try {
				FileOutputStream fos = new FileOutputStream(tempFile);
				fos.write(json.toString().getBytes());
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				Log.e(LOG_TAG, "Cannot save contact attachment info: " + e);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Cannot save contact attachment info: " + e);
			}

			Uri contactUri = Uri.parse("contact:" + tempFile.getAbsolutePath());
			Log.d(LOG_TAG, "Send " + json + " as " + contactUri);
			this.sendMessage(contactUri);
			showAttachmentLayout(false, true);
			handled = true;
		}
		else if (FORWARD_LIST_TAG.equals(tagName)) {
			// This message needs to be forwarded to the selected contact.
			final Message msg = mForwardingMessage;
			String text = (msg != null ? msg.getHumanReadableBody(this) : null);
			if (TextUtils.isEmpty(text)) {
				Log.e(LOG_TAG, "Cannot forward message: no msg content. MSG:" + msg);
				return true;
			}
			else
			{
				// Obtain the UCID of the user being selected by using the unified contact
				final UnifiedContact fullContact = UCApplication.getUCStore().getUnifiedContact(unifiedContact.getContactId());
				List<PhoneNumber> numbers = fullContact.getPhoneNumbersWithUcids();
				if (numbers.size() == 0 || !fullContact.isUcUser()) {
					Log.e(LOG_TAG, "Cannot forward message to this user: They don't have a UCID. User:" + fullContact);
					return true;
				}
				
				// Message exists. Try to resolve the contact to a single number, then send the message.
				ActivityCommonUtils.resolveContactToSingleNumber(this, fullContact, true, new ActivityCommonUtils.MultipleNumberResolution() {
					@Override
					public void onNumberPicked(UnifiedContact contact, PhoneNumber number) {
						forwardMessage(msg, fullContact, number);
					}
				});
			}
		}
		return handled;
	}

	private void forwardMessage(final Message message, final UnifiedContact fullContact, final PhoneNumber phoneNumber) {
		Log.d(LOG_TAG, "Forwarding msg to " + phoneNumber);
		// Opens the chat with the chosen UCID in chat mode. A text-only message is prefilled but
		// not sent, while an attachment is passed as EXTRAS_KEY_ATTACHMENT_URI and sent once that
		// chat's room is set up.
		Intent intent = UserActionUtilities.goToChatScreen(
				this,
				null,
				new String[]{
						phoneNumber.getUcid()
				},
				fullContact.getLabel(),
				null);
		if (intent != null) {
			intent.putExtra(EXTRAS_KEY_DEFAULT_SEND_SMS, false);
			
			// If the message has no attachments, set the text in the display.
			// Otherwise, send the attachment to the specific chat room.
			if (!message.hasAttachments())
			{
				intent.putExtra(EXTRAS_KEY_PREPOPULATE_TEXT_FIELD, (message != null ? message.getHumanReadableBody(this) : null));
				ApplicationManager.getInstance().triggerIntent(intent, true);
			}
			else
			{
				boolean forwardImmediately = true;
				
				// Only the first attachment is forwarded.
				Message.Attachment attachment = message.getAttachments()[0];
				String attachmentUri = null;
				// A remote attachment needs a local copy. Audio without one is downloaded first
				// and forwarded from the callback; any other type without one aborts.
				if (attachment.getContentUrl() != null) {
					Uri localUri = message.getLocalUriForRemoteUri(Uri.parse(attachment.getContentUrl()));
					if (localUri == null) {
						if (!attachment.getContentType().equals("audio")) {
							Log.e(LOG_TAG, "Couldn't find a local Uri for attachment " + attachment.getContentUrl());
							return;
						} else {
							forwardImmediately = false;
							// Download the audio file first, then forward it.
							UIUtilities.showToast(this, Toast.LENGTH_SHORT, R.string.downloading);
							downloadAttachment(message, true, new DownloadCompleteCallback() {
								@Override
								public void onDownloadCompleted(Uri localUri) {
									forwardAttachment(intent, localUri.toString());
								}
							});
						}
					} else {
						attachmentUri = localUri.toString();
					}
				} else if (attachment.getContentType().equals("location")) {
					// A location becomes "geo:" followed by latitude and longitude, as in
					// onActivityResult.
					Double longitude = (Double) attachment.getContentMetaValueAsDouble("longitude");
					Double latitude = (Double) attachment.getContentMetaValueAsDouble("latitude");
					attachmentUri = "geo:" + latitude + "," + longitude;
				} else if (attachment.getContentType().equals("contact")) {
					// If its a contact, the contact is stored as JSON in the content meta
					// value. Store this in a cache file, then pass along the URI.
					String suffix = StringUtilities.generateRandomString(5);
					File tempFile = Cache.getInstance().createCachedFile("contact-fwd-" + suffix);
					JSONObject json = (JSONObject) attachment.getContentMetaValue("merged-contacts");
					try {
						FileOutputStream fos = new FileOutputStream(tempFile);
						fos.write(json.toString().getBytes());
						fos.flush();
						fos.close();
					} catch (FileNotFoundException e) {
						Log.e(LOG_TAG, "Cannot save contact attachment info: " + e);
					} catch (IOException e) {
						Log.e(LOG_TAG, "Cannot save contact attachment info: " + e);
					}

					attachmentUri = "contact:" + tempFile.getAbsolutePath();
				} else if (attachment.getContentType().equals("sticker")) {

					// The sticker content meta value is a string ID that can be provided in a URI
					// to re-load the sticker.
					try {
						// A sticker is rebuilt as "sticker:" plus its meta value. Any exception
						// leaves the URI null, so nothing is forwarded.
						if (attachment.getContentMetaValueAsString("sticker") != null) {
							String sticker = attachment.getContentMetaValueAsString("sticker");
							attachmentUri = "sticker:" + sticker;
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, "Cannot make sticker uri: " + e);
					}
				}

				if (forwardImmediately)
				{
					forwardAttachment(intent, attachmentUri);
				}
			}
		}
	}

	private void forwardAttachment(Intent intent, String attachmentUri)
	{
		// Without a URI no chat screen is opened.
		if (attachmentUri != null)
		{
			intent.putExtra(EXTRAS_KEY_ATTACHMENT_URI, attachmentUri);
			ApplicationManager.getInstance().triggerIntent(intent, true);
		}
		else
		{
			Log.e(LOG_TAG, "Couldn't build an uri for the attachment");
		}
	}

	@Override
	public CharSequence onRequestUserText(UnifiedContact unifiedContact) {
		return null; // No user text supported.
	}

	@Override
	public void onContactListDialogSubmit(String tagName, Collection<ContactListDialogAdapter.UnifiedContactAndNumber> contactsAndNumbers) {}

	private void onListItemClick(int position)
	{
		Log.d(LOG_TAG, "onListItemClick: " + position);
		// Membership rows do nothing. Call logs offer voice and video calls in one-to-one or self
		// chats when VoIP is enabled. Plain text gets the option list built below, and attachments
		// go to the adapter's touch handling.
		Object item = mMessageAdapter.getItem(position - 1);
		if (item != null && item instanceof Message)
		{
			Message message = (Message) item;

			if ("membership".equals(message.getBodyType()))
			{
				// Membership change, do nothing.
			}
			else if(message.isCallLog())
			{
				// offer a voice or video call back
				if (mRoom.isOneToOneChat() || mRoom.isSelfChat()) {
					// check if voip is disabled, if yes, don't do anything
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			        boolean voipDisabled = prefs.getBoolean(getString(R.string.settings_key_voip_disable), false);
			        if (!voipDisabled) {
			        	showMessageOptions(message, CHAT_CONTEXT_CALL, CHAT_CONTEXT_VIDEO_CALL);
			        }
				}
			}
			else if (!message.hasAttachments() && message.isBodyText())
			{
				// Get options list for this message, based on the following:
				// - RESEND should only be available in non-membership messages, originating by the sender.
				// - RESEND_AS_SMS should only be available for outgoing messages in 1-1 or self chats
				// - Otherwise, copy, share, forward and delete should be provided.
				//
				// Use ArrayList as a sequence of elements need to be added in a particular order
				List<Integer> optionList = new ArrayList<Integer>();
				optionList.add(CHAT_CONTEXT_COPY_TEXT);

				// Resend is offered only for the user's own messages that are not room metadata,
				// and only while the input bar is visible.
				if(mUserId.equals(message.getSenderId()) && !message.isRoomMetadata() && mChatBottomLayout.getVisibility() != View.GONE)
				{
					// Allow resending, only if this is the authenticated user that created the event.
					// Membership events cannot be resent.
					optionList.add(CHAT_CONTEXT_RESEND);
				}

				// Resend-as-SMS is offered in one-to-one or self chats for messages that are not
				// incoming.
				if ((mRoom.isOneToOneChat() || mRoom.isSelfChat()) &&
					!message.getMessageState().equals(Message.MessageState.INCOMING) && 
					!message.getMessageState().equals(Message.MessageState.SHOULD_SEND_INCOMING)) {
					optionList.add(CHAT_CONTEXT_RESEND_AS_SMS);
				}

				optionList.add(CHAT_CONTEXT_FORWARD);

				if (UserActionUtilities.canShareMessage(this, message))
				{
					optionList.add(CHAT_CONTEXT_SHARE);
				}

				optionList.add(CHAT_CONTEXT_DELETE);

				showMessageOptions(message, optionList);
			}
			else if (message.hasAttachments())
			{
				mMessageAdapter.onTouchProxyClick(position - 1);
			}
		}
		else
		{
			Log.e(LOG_TAG, "Object isn't a message: " + item);
		}
	}

	private boolean onListItemLongClick(int position)
	{
		boolean consumed = true;
		Log.d(LOG_TAG, "onListItemLongClick " + position);

		// A text message behaves as on click. Attachments get options by content type, an unknown
		// type returns false, and a missing attachment or type offers only delete.
		Object item = mMessageAdapter.getItem(position - 1);
		if (item != null && item instanceof Message)
		{
			Message message = (Message) item;

			if (!message.hasAttachments()) {
				onListItemClick(position);
			} else if (!message.isCallLog() && message.hasAttachments() && message.getAttachments().length > 0) {
				Message.Attachment attachment = message.getAttachments()[0];
				if (attachment == null) {
					Log.e(LOG_TAG, "Null attachment.");
					showMessageOptions(message, CHAT_CONTEXT_DELETE);
				} else {
					String type = attachment.getContentType();
					if (type == null) {
						Log.e(LOG_TAG, "No content type");
						showMessageOptions(message, CHAT_CONTEXT_DELETE);
					} else {
						List<Integer> optionList = new ArrayList<Integer>();
						if (mUserId.equals(message.getSenderId()) && !message.isRoomMetadata())
						{
							optionList.add(CHAT_CONTEXT_RESEND);
						}
						optionList.add(CHAT_CONTEXT_FORWARD);
						if (type.equals("image") || type.equals("video")) {
							optionList.addAll(Arrays.asList(
								CHAT_CONTEXT_SHARE,
								CHAT_CONTEXT_SAVE
							));
						}
						else if (type.equals("location")) {
							optionList.addAll(Arrays.asList(
								CHAT_CONTEXT_OPEN_IN_MAPS
							));
						}
						else if (type.equals("contact")) {
							optionList.addAll(Arrays.asList(
								CHAT_CONTEXT_SAVE_TO_CONTACTS
							));
						}
						else if (type.equals("audio")) {
							optionList.addAll(Arrays.asList(
								CHAT_CONTEXT_SHARE,
								CHAT_CONTEXT_SAVE
							));
						}
						else if (type.equals("sticker")) {
							// No extra options for stickers.
						}
						else if (type.equals("file")) {
							optionList.addAll(Arrays.asList(
								CHAT_CONTEXT_SHARE,
								CHAT_CONTEXT_SAVE
							));
						} else {
							Log.e(LOG_TAG, "Unknown type: " + type);
							return false;
						}
						optionList.add(CHAT_CONTEXT_DELETE);
						showMessageOptions(message, optionList);
					}
				}
			} else {
				consumed = false;
			}
		} else {
			Log.e(LOG_TAG, "Object isn't a message: " + item);
			consumed = false;
		}
		return consumed;
	}


	/**
	 * Wraps the varargs into a list for the list-based overload.
	 */
	private void showMessageOptions(final Message message, int... optionIds)
	{
		List<Integer> list = new ArrayList<Integer>();
		for (int optionId : optionIds)
		{
			list.add(optionId);
		}

		showMessageOptions(message, list);
	}

	private void showMessageOptions(final Message message, final List<Integer> optionIdList)
	{
		// Defensive coding: If the option is invalid.
		// Use a second array to map valid option IDs to positions in the original.
		final List<Integer> finalOptionIdList = new ArrayList<Integer>();
		final List<String> optionNameList = new ArrayList<String>();
		for (Integer optionId : optionIdList)
		{
			if (isOptionSupported(optionId))
			{
				finalOptionIdList.add(optionId);
				optionNameList.add(getOptionNameById(optionId));
			}
		}

		if (!optionIdList.isEmpty())
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.chat_contextmenu_title);
			String[] optionNamesArray = optionNameList.toArray(new String[optionNameList.size()]);
			dialogBuilder.setItems(
				optionNamesArray,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						handleOptionClick(message, finalOptionIdList.get(which));
					}
				}
			);

			// The dialog is shown only while the activity is active.
			if (isActive()) {
				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			}
		}
	}

	private boolean isOptionSupported(int optionId)
	{
		boolean supported = true;

		// COPY_COMPLEX is the only gated option and needs API 11 or above. Every other ID is
		// allowed.
		if(optionId == CHAT_CONTEXT_COPY_COMPLEX)
		{
			// Only supported on 3.0+
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				supported = false;
			}
		}

		return supported;
	}

	private String getOptionNameById(int optionId)
	{
		String optionName = null;

		// Both copy options share one label, and an ID with no case returns null.
		switch (optionId)
		{
			case CHAT_CONTEXT_COPY_TEXT:
			case CHAT_CONTEXT_COPY_COMPLEX:
			{
				optionName = this.getString(R.string.chat_contextmenu_copy);
				break;
			}

			case CHAT_CONTEXT_RESEND:
			{
				optionName = this.getString(R.string.chat_contextmenu_resend);
				break;
			}

			case CHAT_CONTEXT_FORWARD:
			{
				optionName = this.getString(R.string.chat_contextmenu_forward);
				break;
			}

			case CHAT_CONTEXT_SHARE:
			{
				optionName = this.getString(R.string.chat_contextmenu_share);
				break;
			}
			
			case CHAT_CONTEXT_RESEND_AS_SMS:
			{
				optionName = this.getString(R.string.chat_contextmenu_resend_sms);
                break;
			}

			case CHAT_CONTEXT_DELETE:
			{
				optionName = this.getString(R.string.chat_contextmenu_delete);
				break;
			}
			
			case CHAT_CONTEXT_CALL:
			{
				optionName = this.getString(R.string.chat_contextmenu_call);
				break;
			}
			
			case CHAT_CONTEXT_VIDEO_CALL:
			{
				optionName = this.getString(R.string.chat_contextmenu_video_call);
				break;
			}

			case CHAT_CONTEXT_SAVE:
			{
				optionName = this.getString(R.string.chat_contextmenu_save);
				break;
			}

			case CHAT_CONTEXT_SAVE_TO_CONTACTS:
			{
				optionName = this.getString(R.string.chat_contextmenu_save_to_contacts);
				break;
			}
			
			case CHAT_CONTEXT_OPEN_IN_MAPS:
			{
				optionName = this.getString(R.string.chat_contextmenu_open_in_map);
				break;
			}
		}
		return optionName;
	}

	private void handleOptionClick(final Message message, int optionId) {
		switch (optionId) {
		case CHAT_CONTEXT_COPY_TEXT: {
			// The plain-text copy uses the text-only clipboard API, which needs no API-level
			// check.
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			String text = message.getHumanReadableBody(this);
			clipboard.setText(text);
			
			Toast.makeText(this, getString(R.string.copied_to_clipboard),
					Toast.LENGTH_SHORT).show();		
			break;
		}
		case CHAT_CONTEXT_COPY_COMPLEX: {		
			copyAttachmentToClipboard(message);
			break;
		}
		case CHAT_CONTEXT_RESEND: {
			// Event is newly being sent.
			if (message.getMessageState() == Message.MessageState.SHOULD_SEND
					|| message.getMessageState() == Message.MessageState.SHOULD_SEND_OUTGOING_SMS
					|| message.getMessageState() == Message.MessageState.NOT_SENT_OUTGOING_SMS
					|| message.getMessageState() == Message.MessageState.NOT_SENT) {
				GlowMessageSender.getInstance().sendMessage(message);
			} else {
				resendMessage(message);
			}
			break;
		}
		case CHAT_CONTEXT_RESEND_AS_SMS: {
			// Resend-as-SMS sends only the body text.
			String body = message.getBody();
		
			Log.i(LOG_TAG, "Sending message " + message.getMessageId() + " via sms.");
			
			sendMessage(body, null, true);
			break;
		}
		case CHAT_CONTEXT_FORWARD: {
			Log.i(LOG_TAG, "Forwarding message " + message.getMessageId());
			showForwardFragment(message);
			break;
		}
		// Text is shared directly. An attachment without a local copy is first downloaded
		// privately and shared from the download callback.
		case CHAT_CONTEXT_SHARE: {
			if (!message.hasAttachments()) {
				UserActionUtilities.goToShareMessage(this, message);
			} else {
				// If the attachment hasn't been downloaded yet, it should be.
				Message.Attachment attachment = message.getAttachments()[0];
				Uri localUri = message.getLocalUriForRemoteUri(Uri.parse(attachment.getContentUrl()));
				if (localUri == null || !UriUtils.verifyLocalUriExists(this, localUri)) {
					UIUtilities.showToast(this, Toast.LENGTH_SHORT, R.string.downloading);
					downloadAttachment(message, true, new DownloadCompleteCallback() {
						@Override
						public void onDownloadCompleted(Uri localUri) {
							UserActionUtilities.goToShareMessage(ChatActivity.this, message);
						}
					});
				} else {
					UserActionUtilities.goToShareMessage(this, message);
				}
			}
			break;
		}
		case CHAT_CONTEXT_DELETE: {
			deleteMessage(message);
			break;
		}
		case CHAT_CONTEXT_CALL:
		case CHAT_CONTEXT_VIDEO_CALL: {
			// Calls the other member, or the user in a self chat. If members have not loaded, the
			// call is only logged.
			Room.RoomMember member = mRoom.getAnyOtherMember();
			if (member == null && mRoom.isSelfChat()) {
				member = mRoom.getMember(mUserId);
			}
			PhoneCall.Type callType = (optionId == CHAT_CONTEXT_CALL ? PhoneCall.Type.VOICE : PhoneCall.Type.VIDEO);
			if (member == null) {
				Log.e(LOG_TAG, "Room members not loaded yet, cannot call.");
			} else {
				UserActionUtilities.doVoipCall(this, member.getUnifiedContact(), callType);
			}
			break;
		}
		case CHAT_CONTEXT_SAVE_TO_CONTACTS: {
			// Reads the contact object stored under the "DUMMY_ID" key, builds a new contact whose
			// ID is "DUMMY_ID" plus the current milliseconds, and submits it. Errors and success
			// are shown as toasts on the UI thread.
			Message.Attachment attachment = message.getAttachments()[0];
			JSONObject json = (JSONObject) attachment.getContentMetaValue("merged-contacts");
			// currently assume there is only one contact in this json
			DetailedUnifiedContact duc = new DetailedUnifiedContact("DUMMY_ID" + System.currentTimeMillis());
			JSONObject detailedContactJson = json.optJSONObject("DUMMY_ID");
			if (detailedContactJson == null) {
				Log.e(LOG_TAG, "Could not save to contacts: unexpected contact json");
				break;
			}
			duc.addFieldsFromJson(detailedContactJson);
			EditContactV2 editContact = new EditContactV2(this, LoginManager.getInstance().getUcapiToken(), LoginManager.getInstance().getCountryCode(this), new EditContactV2.EditContactListener() {
				@Override
				public void onFullContactDownloaded(DetailedUnifiedContact duc) {
				}

				@Override
				public void onError(final int errcode, final String errdetail) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ChatActivity.this, errdetail, Toast.LENGTH_SHORT).show();
						}
					});
				}

				@Override
				public void onContactEdited(UnifiedContact uc) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ChatActivity.this, R.string.chat_contact_created, Toast.LENGTH_SHORT).show();
						}
					});
				}
			});
			editContact.setDetailedContact(duc);
			editContact.submitEditedContact();
			break;
		}
		case CHAT_CONTEXT_SAVE: {
			// Audio is downloaded publicly and then renamed with the localized prefix followed by
			// a space. Other types are copied to a public directory.
			final Message.Attachment attachment = message.getAttachments()[0];
			if (attachment.getContentType().equals("audio")) {
				downloadAttachment(message, false, new DownloadCompleteCallback() {
					@Override
					public void onDownloadCompleted(Uri localUri) {
						renameWithPrefix(new File(localUri.getPath()), getString(R.string.chat_audio_filename) + " ");
						UIUtilities.showToast(ChatActivity.this, Toast.LENGTH_SHORT, R.string.chat_file_save_success);
					}
				});
			}
			else
			{
				copyAttachmentToPublicDirectory(message);
			}
			break;
		}
		case CHAT_CONTEXT_OPEN_IN_MAPS: {
			// The map URI repeats the point as a query at zoom 15, so 10.0 and 20.0 give
			// "geo:10.0,20.0?q=10.0,20.0&z=15".
			Message.Attachment attachment = message.getAttachments()[0];
			Double longitude = (Double) attachment.getContentMetaValueAsDouble("longitude");
			Double latitude = (Double) attachment.getContentMetaValueAsDouble("latitude");
			String geoUriString = "geo:" + latitude + "," + longitude +
								  "?q=" + latitude + "," + longitude + "&z=15";
			Intent openMapIntent = new Intent(android.content.Intent.ACTION_VIEW);
			openMapIntent.setData(Uri.parse(geoUriString));
			ApplicationManager.getInstance().triggerIntent(openMapIntent, false);
			break;
		}
		default: {
			break;
		}
		}
	}

	private void deleteMessage(final Message message)
	{
		Log.i(LOG_TAG, "Deleting message " + message.getMessageId() + " in room ID " + message.getRoomId());

		// A message that was never sent is deleted locally only. Otherwise the server is asked to
		// clear it, the local copy is deleted when that succeeds, and a failure shows a toast and
		// reloads the messages.
		if (message.getMessageState() == Message.MessageState.NOT_SENT ||
			message.getMessageState() == Message.MessageState.NOT_SENT_OUTGOING_SMS) {
			// message was never sent, so we can just delete it here.
			Log.d(LOG_TAG, "Deleting message from db only as it was never sent to glow.");
			UCApplication.getGlowStore().deleteMessage(message.getMessageId(), message.getRoomId(), message.getSenderId(), null);
		}
		else {
			// message was previously sent, so we need to send a clear message event

			GlowMessageSender.getInstance().clearMessageInRoom(
					message.getRoomId(),
					message.getSenderId(),
					message.getMessageId(),
					new MessageClearer.OnMessageClearerListener() {
						@Override
						public void onFailed(String roomId, String userId, String messageId) {
							Log.e(LOG_TAG, "Message " + messageId + " failed to be deleted in room " + roomId);

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(ChatActivity.this, getString(R.string.request_error), Toast.LENGTH_LONG).show();

									getSupportLoaderManager().restartLoader(LOADER_MESSAGES, null, ChatActivity.this);
								}
							});
						}

						@Override
						public void onComplete(String roomId, String userId, String messageId) {
							Log.i(LOG_TAG, "Message " + messageId + " was deleted in room " + roomId);
							UCApplication.getGlowStore().deleteMessage(messageId, roomId, userId, null);

							// Ensure the message information reflects the updated state.
							UCApplication.getGlowStore().reprocessSummary(mRoom.getRoomId());
						}
					}
			);
		}
	}

	private void renameWithPrefix(File file, String prefix) {
		// Moves the file to the name that getAvailableFile returns for the prefix.
		File newFile = ResourceUtilities.getAvailableFile(file, prefix, false);
		file.renameTo(newFile);
	}

	private void copyAttachmentToPublicDirectory(Message message)
	{
		// Only video and image attachments are saved, into the Movies and Pictures public
		// directories. The file keeps the last path segment, with a leading "._" removed, so
		// "._photo.jpg" becomes "photo.jpg".
		Message.Attachment attachment = message.getAttachments()[0];
		Uri localUri = message.getLocalUriForRemoteUri(Uri.parse(attachment.getContentUrl()));
		if (localUri == null || !UriUtils.verifyLocalUriExists(this, localUri)) {
			Log.e(LOG_TAG, "No local copy of the attachment was found");
			UIUtilities.showToast(this, Toast.LENGTH_SHORT, R.string.chat_file_save_error);
		} else {
			String fPath = UriUtils.getFilePathFromUri(this.getApplicationContext(), localUri);
			if (fPath != null && fPath.contains("/")) {
				// Type may be movies or pictures
				String type = null;
				if (attachment.getContentType().equals("video")) {
					type = Environment.DIRECTORY_MOVIES;
				} else if (attachment.getContentType().equals("image")) {
					type = Environment.DIRECTORY_PICTURES;
				} else {
					Log.e(LOG_TAG, "Trying to save unsupported attachment type: " + attachment.getContentType());
					return;
				}

				String[] pathSplit = fPath.split("/");
				String filename = pathSplit[pathSplit.length - 1];

				// Remove ._ prefix from android sdcard filenames
				if (filename.startsWith("._")) {
					filename = filename.substring(2);
				}

				File path = Environment.getExternalStoragePublicDirectory(type);
				if (path != null) {
					path.mkdirs();
				}
				File file = new File(path, filename);

				FileOutputStream fos = null;
				InputStream is = null;
				try {
					file.createNewFile();
					is = getContentResolver().openInputStream(localUri);
					fos = new FileOutputStream(file);
					// Copies the data in 10 KB blocks, then asks the media scanner to index the
					// new file.
					byte buf[] = new byte[10 * 1024];
					int len;
					while ((len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);
					}
					UIUtilities.showToast(this, Toast.LENGTH_SHORT, R.string.chat_file_save_success);

					// Scan for new attachments.
					Intent scanMedia = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
					sendBroadcast(scanMedia);
				} catch (SecurityException e) {
					Log.e(LOG_TAG, "Cannot open URI: " + localUri + " " + e);
					PhoneInfoUtilities.setGetContentBroken(true);
				} catch (FileNotFoundException e) {
					Log.e(LOG_TAG, "Error copying to public directory " + e);
					UIUtilities.showToast(this, Toast.LENGTH_SHORT, R.string.chat_file_save_error);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error copying to public directory " + e);
					UIUtilities.showToast(this, Toast.LENGTH_SHORT, R.string.chat_file_save_error);
				} finally {
					try {
						if (is != null) {
							is.close();
						}
						if (fos != null) {
							fos.close();
						}
					} catch (IOException e) {
					}
				}
			} else {
				Log.e(LOG_TAG, "Cannot find file path for " + localUri);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void copyAttachmentToClipboard(Message message)
	{
		// Requires an existing local copy. Images are inserted into MediaStore and its URI is
		// copied; other types copy their local URI. ClipData needs API 11, hence the TargetApi
		// annotation.
		Message.Attachment attachment = message.getAttachments()[0];
		Uri uriForAttachment  = message.getLocalUriForRemoteUri(Uri.parse(attachment.getContentUrl()));
		if (uriForAttachment == null || !UriUtils.verifyLocalUriExists(this, uriForAttachment)) {
			// Do nothing
		} else {
			ContentResolver resolver = this.getContentResolver();
			String attachmentPath = uriForAttachment.getPath();
			try {
				if (attachment.getContentType().equals("image")) {
					String mediaStoreUri = MediaStore.Images.Media.insertImage(resolver, attachmentPath, "", "");
					if (mediaStoreUri == null) {
						Log.e(LOG_TAG, "Error copying attachment " + attachmentPath);
						return;
					}
					uriForAttachment = Uri.parse(mediaStoreUri);
				}
			} catch (FileNotFoundException e) {
				Log.e(LOG_TAG, "Error copying attachment", e);
				return;
			}

			ClipData clip = ClipData.newUri(this.getContentResolver(), "URI", uriForAttachment);
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(clip);
		}
	}

	private void downloadAttachment(Message message, boolean isPrivate, final DownloadCompleteCallback callback) {
        // Downloads the first attachment, public or private as asked. Only completion calls the
        // callback, while failure shows a toast.
        final Message.Attachment attachment = message.getAttachments()[0];

        UCDownloadManager.getInstance().download(
                this,
                message,
                attachment,
                null,
                isPrivate,
                new UCDownloadManager.DownloadListener() {
					@Override
                    public void onExternalMediaMounted() {
					}

					@Override
                    public void onDownloadProgress(long soFar, long total) {
				}

					@Override
                    public void onDownloadFailed(UCDownloadManager.DownloadState downloadStatus) {
					Log.i(LOG_TAG, "onDownloadFailed: " + downloadStatus);
						UIUtilities.showToast(ChatActivity.this, Toast.LENGTH_SHORT, R.string.chat_msg_download_failed);
					}

					@Override
                    public void onDownloadCompleted(Uri downloadedFileUri) {
						callback.onDownloadCompleted(downloadedFileUri);
					}
				}
		);
	}

	@Override
	public void onTypingChange(String ucid, UnifiedContact unifiedContact, boolean status) {
		UnifiedContact uc = unifiedContact;
		if (mMessageAdapter != null) {
			// Shows or clears the typing state for that contact in the list.
			mMessageAdapter.setTyping(uc, status);
		}
	}

	@Override
	public void onLoadedIntent(Room room) {
		// Records the room ID in the intent so that state saving and restoring keep this room. It
		// then sets mRoom, applies the send mode to the buttons and hands the room to the helper
		// and the adapter. A null room or a finishing activity ends the screen.
		if (room != null && !isFinishing()) {
			Intent intent = getIntent();
			if (intent != null) {
				intent.putExtra(EXTRAS_KEY_ROOM_ID, room.getRoomId());
				setIntent(intent);
			}
			mRoom = room;

			enableButtonsForMode(mChatActivityHelper.shouldSendSmsByDefault());

			mChatActivityHelper.setupRoom(mRoom);
			mMessageAdapter.setRoom(mRoom, mUserId);
		} else {
			Log.w(LOG_TAG, "onResume Failed to populate from Intent" +
				(getIntent() == null ? " as it was null" : ".")
			);
			finish();
		}
	}

	@Override
	public void onSetupRoom(Room room) {
		// Once room information is loaded, it should be displayed.
		mRoom = room;
		mMessageAdapter.notifyDataSetChanged();
		mTypingTimeouts = new TypingTimeouts(mHandler, mRoom, this);
		updateTitle();
		updateTextBoxColor();

		Intent intent = getIntent();
		// Prefills the text box, which is how forwarded text arrives.
		if (intent.hasExtra(EXTRAS_KEY_PREPOPULATE_TEXT_FIELD)) {
			mSendText.setText(intent.getStringExtra(EXTRAS_KEY_PREPOPULATE_TEXT_FIELD));
		}

		// Some loaders are room specific, so they require resets based on the current room.
		if (!mLoaderCreated) {
			// The first setup initialises these loaders, and later setups restart them so that
			// they query the current room.
			getSupportLoaderManager().initLoader(LOADER_ROOMS, null, this);
			getSupportLoaderManager().initLoader(LOADER_MEMBERS_IN_ROOM, null, this);
			getSupportLoaderManager().initLoader(LOADER_CONTACT_PRESENCE, null, this);
			mLoaderCreated = true;
		} else {
			getSupportLoaderManager().restartLoader(LOADER_ROOMS, null, this);
			getSupportLoaderManager().restartLoader(LOADER_MEMBERS_IN_ROOM, null, this);
			getSupportLoaderManager().restartLoader(LOADER_CONTACT_PRESENCE, null, this);
		}

		// The messages loader may already have been started by onUCResume, in which case it is
		// restarted.
		if (!mStartedMessagesLoader) {
			getSupportLoaderManager().initLoader(LOADER_MESSAGES, null, this);
			mStartedMessagesLoader = true;
		} else {
			getSupportLoaderManager().restartLoader(LOADER_MESSAGES, null, this);
		}

		Log.i(LOG_TAG, "Entered room (defaultSms=" + mChatActivityHelper.shouldSendSmsByDefault() + ") " + mRoom);

		// Start the last seen updater
		mLastSeenUpdater.startMonitoring(UCApplication.getGlowStore().getServerTimeOffset());

		// Run the actions requested through the intent extras now that the room is set up.
		if(mExtrasPerform != null)
		{
			// Runs the stored "perform" action now that buttons and panels can act on a room. The
			// stored value is cleared afterwards.
			if (mExtrasPerform.equals(EXTRAS_PERFORM_SEND_CONTACT))
			{
				showSendContact();
			}
			else if (mExtrasPerform.equals(EXTRAS_PERFORM_SEND_LOCATION))
			{
				showAttachmentLayout(true, true);
				sendLocation();
			}
			else if (mExtrasPerform.equals(EXTRAS_PERFORM_SEND_MEDIA))
			{
				ApplicationManager.getInstance().triggerIntentForResult(
					mMediaProvider.createIntentFor(IMediaProvider.MediaSource.GALLERY_IMAGE, this),
					SELECT_ATTACHMENT_IMAGE
				);
			}
			else if (mExtrasPerform.equals(EXTRAS_PERFORM_SEND_FILE))
			{
				sendFile();
			}
			else if (mExtrasPerform.equals(EXTRAS_PERFORM_SEND_VIDEO))
			{
				ApplicationManager.getInstance().triggerIntentForResult(
					mMediaProvider.createIntentFor(IMediaProvider.MediaSource.GALLERY_VIDEO, this),
					SELECT_ATTACHMENT_VIDEO
				);
			}
			else if (mExtrasPerform.equals(EXTRAS_PERFORM_SEND_VOICE))
			{
				showAttachmentLayout(false, true);
				showPushToTalkLayout(true);
			}
			mExtrasPerform = null;
		}

		// Sends the attachment parked from the intent or from an early sendMessage call.
		if (mExtrasAttachmentUri != null) {
			sendMessage(Uri.parse(mExtrasAttachmentUri));
			mExtrasAttachmentUri = null;
		}
		
		// Each external URI is sent as its own message, in list order.
		if (mExtrasExternalUris != null && mExtrasExternalUris.size() > 0) {
			for (Uri u : mExtrasExternalUris) {
				sendMessage(u);
			}
			mExtrasExternalUris = null;
		}

	}

	/**
	 * Sends "typing" once per stretch of non-empty text and "not typing" when the box is emptied.
	 * While the room is null nothing is sent and the flag stays unset, so a later keystroke tries
	 * again.
	 */
	private class SendTextTextWatcher implements TextWatcher {

		private boolean mSentTypingNotification = false;

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == 0) {
				mSentTypingNotification = false;

				if (mRoom != null) {
					GlowMessageSender.getInstance().sendTypingNotification(mRoom, false);
				}
			} else if (s.length() > 0 && !mSentTypingNotification) {
				if(mRoom != null){
					GlowMessageSender.getInstance().sendTypingNotification(mRoom, true);
					mSentTypingNotification = true;
				}
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}

	@Override
	public boolean onSearchSubmit(SearchFragment.SearchableEntry entry) {
		// Passes the search selection to the shared handler.
		return ActivityCommonUtils.handleSearchSelection(getApplicationContext(), entry);
	}

	@Override
	public void onDismissed() {

	}
	
	/**
	 * Plays the received sound only for new live messages in the current room.
	 */
	private BroadcastReceiver mNewMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String roomId = intent.getStringExtra("com.zalralix.telephony.uc.glow.im.responses.IMMessageResponse.GlowMessageHandler.EXTRA_ROOM_ID");
			if (mRoom != null && mRoom.getRoomId().equals(roomId)) {
				mSoundPlayer.playSound(SoundsManager.Sound.MESSAGE_RECEIVED);
				Log.event(Log.EventTag.BACKGROUND, "glowIm,incomingMessageWithSound," + mRoom.getRoomId());
			}
		}
	};
}
