/*
 * Shows one contact's details, including name, photo, cover image, presence, last-seen time, phone
 * and email rows, a favourite toggle and an info popup, along with buttons to call, video call,
 * chat, send files, SMS or call back. newInstance stores a contact ID and an optional GAL contact
 * in the arguments, and onCreateView wires every button it finds in the layout. On each resume,
 * initContactInfo resolves the contact from the UC store, falling back to the GAL contact, and
 * fills the views; then startLoaders watches presence and unread-message rows through cursor
 * loaders. Each presence result updates the contact and runs initContactInfo again. onPause
 * cancels the image task, stores the favourite flag, stops last-seen monitoring and removes the
 * call-status listener.
 */
package com.zalralix.telephony.uc.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.base.ActivityCommonUtils;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.cache.CacheableContext;
import com.zalralix.telephony.uc.contacts.EmailAddress;
import com.zalralix.telephony.uc.contacts.LastSeenUpdater;
import com.zalralix.telephony.uc.contacts.PhoneNumber;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.RageShake;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.images.ImageLoaderCallback;
import com.zalralix.telephony.uc.images.LoadHiResImageTask;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.service.BackgroundVoipService;
import com.zalralix.telephony.uc.services.amdocs.GalContact;
import com.zalralix.telephony.uc.socialnetwork.FacebookNetwork;
import com.zalralix.telephony.uc.socialnetwork.SocialNetwork;
import com.zalralix.telephony.uc.uielements.CircledUserLayout;
import com.zalralix.telephony.uc.uielements.CopyLongClickListener;
import com.zalralix.telephony.uc.uielements.PushAnimationTouchListener;
import com.zalralix.telephony.uc.util.PhoneInfoUtilities;
import com.zalralix.telephony.uc.util.UIUtilities;
import com.zalralix.telephony.uc.util.UserActionUtilities;
import com.zalralix.telephony.uc.util.UserViewHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Fragment class for displaying a number of details about the contact's stored
 * values, as well as a collection of buttons for initiating communication with
 * this user.
 *
 */
public class ContactDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	public static final String LOG_TAG = "ContactDetailsFragment";

	/**
	 * Argument key for the contact ID string; newInstance writes it and initContactInfo reads it
	 * back on every resume.
	 */
	public static final String ARG_CONTACT_ID = "ContactDetailsFragment_contact_id";
	/**
	 * Argument key for the serialized GalContact; the value may be null when the contact comes
	 * from the local store.
	 */
	public static final String ARG_GAL_CONTACT = "ContactDetailsFragment_gal_contact";
	/**
	 * Argument key for whether the last-seen label is refreshed live; onCreateView copies it into
	 * mShouldRefreshLastSeenTime.
	 */
	public static final String ARG_SHOULD_REFRESH_LAST_SEEN_TIME = "ContactDetailsFragment_refresh_last_seen";


	// regarding 500000: idBase is the unified contact ID (hashcode) wrap with a number so we can
	// receive callbacks onLoadFinished
	private static final int LOADER_ID_NEW_MESSAGES_BASE = 500000;
	/**
	 * Offset added to the contact's numeric ID or hash to form the presence loader ID;
	 * startLoaders combines it with the same base as the new-messages offset above.
	 */
	private static final int LOADER_ID_PRESENCE_BASE = 5000;

	/**
	 * Sentinel for loader IDs before startLoaders assigns real ones; onLoadFinished logs an error
	 * if a loader reports it.
	 */
	private static final int LOADER_ID_INVALID = -1;
	/**
	 * Phone rows get the view ID index plus this base, so mPhoneClickListener subtracts it to
	 * recover the list index; for example, the third number (index 2) gets ID 1002.
	 */
	private static final int ID_BASE_TELEPHONE = 1000;
	/**
	 * Email rows use the same scheme with this base, so the first email (index 0) gets ID 2000 and
	 * mEmailClickListener maps it back to index 0.
	 */
	private static final int ID_BASE_EMAIL = 2000;

	/**
	 * Opens the edit screen; initContactInfo relabels it to "add contact" for unrecognised
	 * contacts.
	 */
	private Button mEditContactButton;

	/**
	 * Avatar view whose measured size is captured before drawing and used to size the hi-res
	 * image.
	 */
	private ImageView mImage;
	private ImageView mPresenceImage;
	private TextView mNameLabel;

	private View mWifiToPhoneButton;
	private View mWifiToWifiButton;
	private View mVideoButton;
	private View mCallbackButton;
	private View mChatButton;
	private View mPhoneButton;
	private View mSmsButton;
	private View mFileButton;
	private View mFavouriteButton;
	private TextView mFavouriteButtonText;
	private TextView mLastSeenLabel;

	/**
	 * Textual number of the phone row last tapped; set by mPhoneClickListener and read by the
	 * option dialog that displayPhoneOptions builds.
	 */
	private String mContactNumberSelected;
	/**
	 * URI of the phone row last tapped; the dialog's wifi-to-phone option prefers it over the
	 * textual number when it is non-empty.
	 */
	private String mContactUriSelected;
	/**
	 * Contact ID read from the arguments; it keys the store lookup, the loader queries and the
	 * cover image choice.
	 */
	private String mContactId;
	/**
	 * Contact being shown, resolved in initContactInfo; it stays null until a resume succeeds, and
	 * most click handlers dereference it directly.
	 */
	private UnifiedContact mFullContact;
	/**
	 * Running hi-res image load, if any; onPause cancels it and its callbacks clear it when they
	 * finish.
	 */
	private LoadHiResImageTask mLoadHiResImageTask;

	private View mRoot;

	private View mGroupChatButton;

	private View mFacebookButton;

	/**
	 * VoIP-disabled preference, read on every resume; it removes VoIP entries from the phone
	 * option dialog and disables VoIP buttons.
	 */
	private boolean mDisableVoip;
	/**
	 * GAL contact from the arguments; when present, its picture takes priority and the favourite
	 * button is disabled.
	 */
	private GalContact mGalContact;
	/**
	 * Set when the favourite flag is toggled, so onPause writes the state to the store once
	 * instead of on every tap.
	 */
	private boolean mShouldUpdateFavouriteValue = false;
	/**
	 * Controls whether startLoaders starts and onPause stops the LastSeenUpdater.
	 */
	private boolean mShouldRefreshLastSeenTime = true;
	/**
	 * Guards the one-time creation of phone and email rows, because initContactInfo runs again
	 * after every presence load.
	 */
	private boolean mInitialisedPhoneEmailViews = false;
	/**
	 * Periodically asks its callback for contacts and reports formatted last-seen text back
	 * through setLastSeenTime.
	 */
	private LastSeenUpdater mLastSeenUpdater;

	/**
	 * Callbacks the hosting activity must implement; onAttach casts the activity to this type and
	 * fails if the cast does not work.
	 */
	public interface OnContactDetailsFragmentListener
	{
		/**
		 * Called at the end of every successful onResume with the resolved contact.
		 */
		void onResumed(UnifiedContact contact);
        /**
         * Called by the Facebook button with the first Facebook network found for this contact.
         */
        void onPostOnTimeline(FacebookNetwork network);
	}

	/**
	 * Info popup while it is shown, or null otherwise; the info button toggles it and onPause
	 * dismisses it.
	 */
	private PopupWindow infoPopup;

	private OnContactDetailsFragmentListener mListener;

	/**
	 * Builds the fragment with its arguments; at least one of contactId and galContact must be
	 * non-null, otherwise a NullPointerException is thrown.
	 */
	public static ContactDetailsFragment newInstance(String contactId, GalContact galContact, boolean refreshLastSeenTime)
	{
		if (contactId == null && galContact == null)
		{
			throw new NullPointerException("Need non-null id or GAL contact.");
		}

		ContactDetailsFragment f = new ContactDetailsFragment();

		Bundle args = new Bundle();
		// With no contact ID, the GAL contact's synthetic unified ID is stored instead, so
		// initContactInfo always has an ID to look up.
		args.putString(ARG_CONTACT_ID, 
				(contactId == null && galContact != null) ? galContact.getFakeUnifiedContactId() : contactId);
		args.putSerializable(ARG_GAL_CONTACT, galContact);
		args.putBoolean(ARG_SHOULD_REFRESH_LAST_SEEN_TIME, refreshLastSeenTime);
		f.setArguments(args);

		return f;
	}

	
	/**
	 * Inflates the layout and attaches listeners to whichever buttons the layout contains; each
	 * lookup is null-checked, so layouts can omit buttons freely. No contact data is bound here,
	 * because that happens in onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The default of true stays in place when the argument is absent.
		if (getArguments() != null && getArguments().containsKey(ARG_SHOULD_REFRESH_LAST_SEEN_TIME))
		{
			mShouldRefreshLastSeenTime = getArguments().getBoolean(ARG_SHOULD_REFRESH_LAST_SEEN_TIME);
		}


		mRoot = inflater.inflate(R.layout.fragment_contact_details_circle, container, false);
		
		mImage = (ImageView) mRoot.findViewById(R.id.fragment_contact_details_image);
		// Layouts without the dedicated image ID fall back to the shared user-cell image ID; the
		// same pattern is used for the presence image below.
		if (mImage == null)
		{
			mImage = (ImageView) mRoot.findViewById(R.id.user_cell_image);
		}
		
		if (mImage != null)
		{
		    // Before each draw, the pre-draw listener records the image's measured size under the
		    // lock and calls notifyAll, waking getDesiredWidthAndHeight if the image task is
		    // waiting for non-zero dimensions. Returning true lets the draw continue.
		    ViewTreeObserver vto = mImage.getViewTreeObserver();
		    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		        public boolean onPreDraw() {
		        	synchronized(mImageViewDimensionsLock)
		        	{
			            mImageViewHeight = mImage.getMeasuredHeight();
			            mImageViewWidth = mImage.getMeasuredWidth();
			            mImageViewDimensionsLock.notifyAll();
			            return true;
		        	}
		        }
		    });
		}
		
		mNameLabel = (TextView) mRoot.findViewById(R.id.fragment_contact_details_name_label);

		// The name colour comes from a branding string parsed as a colour.
		if(mNameLabel != null) mNameLabel.setTextColor(Color.parseColor(Branding.USER_LIST_TEXT_COLOUR));

		mWifiToPhoneButton = mRoot.findViewById(R.id.fragment_contact_details_wifitophone_button);
		if (mWifiToPhoneButton != null)
		{
			mWifiToPhoneButton.setOnTouchListener(new PushAnimationTouchListener());
			mWifiToPhoneButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onWifiToPhoneButtonClick(v);
				}
			});
			// The listener is still attached, but the button is hidden when the branding disables
			// VoIP-out; the callback button below follows the same rule.
			if(!Branding.ENABLE_VOIPOUT) mWifiToPhoneButton.setVisibility(View.GONE);
		}

		mWifiToWifiButton = mRoot.findViewById(R.id.fragment_contact_details_wifitowifi_button);
		if (mWifiToWifiButton != null)
		{
			mWifiToWifiButton.setOnTouchListener(new PushAnimationTouchListener());
			mWifiToWifiButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onWifiToWifiButtonClick(v);
				}
			});
		}
		
		mVideoButton = mRoot.findViewById(R.id.fragment_contact_details_video_button);
		if(mVideoButton != null)
		{
			mVideoButton.setOnTouchListener(new PushAnimationTouchListener());
			mVideoButton.setOnClickListener(new View.OnClickListener()
			{
				@Override				
				public void onClick(View v) 
				{
					onVideoButtonClick(v);
				}
			});
		}

		mCallbackButton = mRoot.findViewById(R.id.fragment_contact_details_callback_button);
		if (mCallbackButton != null)
		{
			mCallbackButton.setOnTouchListener(new PushAnimationTouchListener());
			mCallbackButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onCallbackButtonClick(v);
				}
			});
			if(!Branding.ENABLE_CALLBACK) mCallbackButton.setVisibility(View.GONE);
		}

		mChatButton = mRoot.findViewById(R.id.fragment_contact_details_chat_button);
		if (mChatButton != null)
		{
			// The chat and favourite buttons use the rectangle press animation, while the round
			// call buttons use the default style.
			mChatButton.setOnTouchListener(new PushAnimationTouchListener(PushAnimationTouchListener.ButtonStyle.RECTANGLE));
			mChatButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onChatButtonClick(view, null);
				}
			});
		}

		mPhoneButton = mRoot.findViewById(R.id.fragment_contact_details_phone_button);
		if (mPhoneButton != null)
		{
			mPhoneButton.setOnTouchListener(new PushAnimationTouchListener());

			mPhoneButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onPhoneButtonClick(v);
				}
			});
		}

		mSmsButton = mRoot.findViewById(R.id.fragment_contact_details_sms_button);
		if (mSmsButton != null)
		{
			mSmsButton.setOnTouchListener(new PushAnimationTouchListener());
			mSmsButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onSmsButtonClick(v);
				}
			});
		}

		mFileButton = mRoot.findViewById(R.id.fragment_contact_details_file_button);
		if(mFileButton != null)
		{
			mFileButton.setOnTouchListener(new PushAnimationTouchListener());
			mFileButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onFileButtonClick(v);
				}
			});
		}
		
		mEditContactButton = (Button) mRoot.findViewById(R.id.button_editcontact);
		// Unrecognised contacts are passed to the edit screen as JSON so they can be added; known
		// contacts are passed by user ID.
		if(mEditContactButton != null) mEditContactButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.event(Log.EventTag.USER, "onClick,contactEdit," + mFullContact.getContactId());

				Bundle args = new Bundle();
				if (mFullContact.isUnrecognised())
				{
					JSONObject json = mFullContact.getSendContactJSON();
					if (json == null)
					{
						Log.e(LOG_TAG, "Cannot create JSON for contact " + mFullContact);
						return;
					}

					// Only the value under the first key of the JSON object is passed on; any
					// further keys are not read.
					Iterator<?> keys = json.keys();
					if (keys.hasNext())
					{
						String key = (String) keys.next();
						Object obj = json.opt(key);
						if (obj != null)
						{
							args.putString("com.zalralix.telephony.uc.activity.EditContactActivity.contact_json", obj.toString());
						}
					}
				}
				else
				{
					args.putString("com.zalralix.telephony.uc.activity.EditContactActivity.userid", mFullContact.getContactId());
				}

				// The edit screen is reached through a named transition instead of an explicit
				// activity class.
				Intent editIntent = ActivityTransitionManager.getInstance().makeTransition(getActivity(), 
					"SCREEN_EDIT_CONTACT", null, args);
				ApplicationManager.getInstance().triggerIntent(editIntent, true);
			}
		});

		mFavouriteButton = mRoot.findViewById(R.id.fragment_contact_details_fav_button);
		if (mFavouriteButton != null)
		{
			mFavouriteButton.setOnTouchListener(new PushAnimationTouchListener(PushAnimationTouchListener.ButtonStyle.RECTANGLE));
			mFavouriteButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onFavouriteButtonClick(view);
				}
			});
		}

		mFacebookButton = mRoot.findViewById(R.id.fragment_contact_details_fb_button);
		if (mFacebookButton != null)
		{
			mFacebookButton.setOnTouchListener(new PushAnimationTouchListener(PushAnimationTouchListener.ButtonStyle.RECTANGLE));
			mFacebookButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Log.event(Log.EventTag.USER, "onClick,contactDetails,facebookButton," + mFullContact.getContactId());

					// Social networks are looked up by mContactId each time the button is clicked,
					// and only the first Facebook entry is forwarded to the listener.
					List<SocialNetwork> nws = UCApplication.getUCStore().getSocialNetworksFor(mContactId);

					Log.i(LOG_TAG, "Got "+nws.size() + " SNs for this contact " + mContactId);
					for(SocialNetwork nw : nws) {
						if(nw.getType() == SocialNetwork.Type.FACEBOOK) {
							mListener.onPostOnTimeline((FacebookNetwork) nw);
							break;
						}
					}
				}
			});
		}

		final View infoButton = mRoot.findViewById(R.id.fragment_contact_details_info_button);
		if (infoButton != null)
		{
			infoButton.setOnTouchListener(new PushAnimationTouchListener(PushAnimationTouchListener.ButtonStyle.ICON));
			infoButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Log.event(Log.EventTag.USER, "onClick,contactDetails,infoButton," + mFullContact.getContactId());

					// Clicking again while the popup is open closes it instead of opening a second
					// one.
					if (infoPopup != null)
					{
						infoPopup.dismiss();
						infoPopup = null;
					}
					else
					{
						showPopup();
					}
				}

				// Builds one popup row with an optional filter icon, the bold type label and the
				// right-aligned value; a long press on the value copies it to the clipboard.
				private View makeCell(String type, String field, boolean showFilters, boolean isUc, boolean isNetwork)
				{
					LinearLayout horizLayout = new LinearLayout(getActivity());
					horizLayout.setOrientation(LinearLayout.HORIZONTAL);
					horizLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math
						.round(getResources().getDimension(R.dimen.default_height))));
					horizLayout.setGravity(Gravity.CENTER_VERTICAL);

					// The icon reflects two flags: both set gives filter_app_network_off, only
					// network gives filter_network_off, only UC gives filter_app_off, and neither
					// gives filter_none_off.
					if (showFilters)
					{
						ImageView iv = new ImageView(getActivity());
						int resId = R.drawable.filter_none_off;

						if (isNetwork && isUc)
						{
							resId = R.drawable.filter_app_network_off;
						}
						else if (isNetwork)
						{
							resId = R.drawable.filter_network_off;
						}
						else if (isUc)
						{
							resId = R.drawable.filter_app_off;
						}

						iv.setImageResource(resId);
						iv.setAdjustViewBounds(true);

						// 5 dp of right padding is converted to pixels for the current screen
						// density.
						final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
							getResources().getDisplayMetrics());
						iv.setPadding(0, 0, padding, 0);
						horizLayout.addView(iv);
					}

					TextView tv = new TextView(getActivity());
					SpannableString spanType = new SpannableString(type);
					spanType.setSpan(new StyleSpan(Typeface.BOLD), 0, spanType.length(), 0);
					tv.setText(spanType);
					horizLayout.addView(tv);

					final TextView tv1 = new TextView(getActivity());

					tv1.setText(field);
					tv1.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
					tv1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					tv1.setTextColor(getResources().getColor(R.color.contact_info_fieldtext));

					tv1.setClickable(true);
					tv1.setOnLongClickListener(new View.OnLongClickListener()
					{
						@Override
						public boolean onLongClick(View v)
						{
							ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
								Context.CLIPBOARD_SERVICE);
							clipboard.setText(tv1.getText());
							Toast.makeText(getActivity(), getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT)
								.show();

							return true;
						}
					});

					horizLayout.addView(tv1);

					return horizLayout;
				}

				// Lists every phone number, then every email, inside a scroll view and shows it in
				// a popup anchored beside the info button.
				private void showPopup()
				{
					LinearLayout listLinearLayout = new LinearLayout(getActivity());
					listLinearLayout.setOrientation(LinearLayout.VERTICAL);
					listLinearLayout.setPadding(20, 0, 20, 0);

					// Phone numbers show filter icons flagged by whether the UC user is active and
					// whether a network is set; emails below never show icons.
					for (PhoneNumber num : mFullContact.getPhoneNumbers())
					{
						String type = num.getType();
						if (TextUtils.isEmpty(type))
						{
							type = "";
						}

						addSeparator(listLinearLayout);
						listLinearLayout.addView(makeCell(type, num.getTextualNumber(), true, num.isUcUserActive(),
							!TextUtils.isEmpty(num.getNetwork())));
					}

					for (EmailAddress addr : mFullContact.getEmailAddresses())
					{
						String type = addr.getType();
						if (TextUtils.isEmpty(type))
						{
							type = "";
						}

						addSeparator(listLinearLayout);
						listLinearLayout.addView(makeCell(type, addr.getAddress(), false, false, false));
					}

					mFullContact.getComponents();

					// With no numbers or emails, a single "no details" line is shown so the popup
					// is never empty.
					if (listLinearLayout.getChildCount() == 0)
					{
						TextView tv = new TextView(getActivity());
						tv.setGravity(Gravity.CENTER_HORIZONTAL);
						tv.setText(R.string.contact_no_details);

						addSeparator(listLinearLayout);
						listLinearLayout.addView(tv);
					}


					ScrollView sv = new ScrollView(getActivity());
					sv.addView(listLinearLayout);
					// Position the popup from the info button's current on-screen coordinates
					int[] infoButtonAbsLoc = new int[2];
					infoButton.getLocationOnScreen(infoButtonAbsLoc);

					// The popup's left edge is the button's right edge minus 10 px. For example, a
					// button at x=100 that is 40 px wide gives leftOffset 130, and a 480 px root
					// then gives a popup 480-130-20 = 330 px wide.
					int leftOffset = infoButtonAbsLoc[0] + infoButton.getWidth() - 10;   // 10px border margin
					int topOffset = infoButtonAbsLoc[1] + 10;

					infoPopup = new PopupWindow(sv, mRoot.getWidth() - leftOffset - 20, ViewGroup.LayoutParams.WRAP_CONTENT); // subtract 20 px as a border also
					infoPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.contact_info_popup_box));
					// Outside touches are allowed so the popup can be dismissed by tapping
					// elsewhere.
					infoPopup.setOutsideTouchable(true);
					infoPopup.showAtLocation(mRoot, Gravity.NO_GRAVITY, leftOffset, topOffset);
					infoPopup.setTouchable(true);
				}

				// Adds a grey line only when the layout already has children, so separators fall
				// between rows and never above the first one.
				private void addSeparator(LinearLayout verticalLayout)
				{
					if (verticalLayout.getChildCount() > 0)
					{
						ImageView line = new ImageView(getActivity());
						line.setImageResource(R.drawable.line_grey);
						line.setScaleType(ImageView.ScaleType.FIT_XY);
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
						line.setLayoutParams(params);
						verticalLayout.addView(line);
					}
				}
			});
		}

		// UC users open a group-chat picker seeded with one resolved number; other contacts get
		// the invite dialog.
		mGroupChatButton = mRoot.findViewById(R.id.fragment_contact_details_group_chat_button);
		if (mGroupChatButton != null)
		{
			mGroupChatButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mFullContact.isUcUser())
					{
						Log.event(Log.EventTag.USER, "onClick,contactDetails,groupChatButton," + mFullContact.getContactId());

						// Any picker left from an earlier click is removed first, so only one
						// exists under the tag.
						Fragment fragment = getChildFragmentManager().findFragmentByTag(TAG_FRAGMENT_GROUP_CHAT_SELECT);
						if (fragment != null)
						{
							getChildFragmentManager().beginTransaction().remove(fragment).commit();
						}

                        // The contact is first resolved to a single number, which may prompt the
                        // user; the picker is added only once a number is chosen.
                        ActivityCommonUtils.resolveContactToSingleNumber(getActivity(), mFullContact, true,
                                new ActivityCommonUtils.MultipleNumberResolution() {

                                    @Override
                                    public void onNumberPicked(UnifiedContact contact, PhoneNumber number) {
                                        Log.d(LOG_TAG, "Showing group chat selection with "+number+" enabled");

                                        // The chosen number's UC ID is passed as the one
                                        // preselected participant.
                                        Fragment fragment = CreateGroupChatFragment.newInstance(null,
                                                new String[] { number.getUcid() });
                                        getChildFragmentManager().beginTransaction().add(fragment, TAG_FRAGMENT_GROUP_CHAT_SELECT).commit();
                                    }
                                });
					}
					else
					{
						UIUtilities.showInviteDialog(getActivity(), mFullContact);
					}
				}
			});
		}

		mFavouriteButtonText = (TextView) mRoot.findViewById(R.id.fragment_contact_details_fav_button_text);

		mPresenceImage = (ImageView) mRoot.findViewById(R.id.fragment_contact_details_status_image);
		if (mPresenceImage == null)
		{
			mPresenceImage = (ImageView) mRoot.findViewById(R.id.user_cell_status_image);
		}

		mLastSeenLabel = (TextView) mRoot.findViewById(R.id.fragment_contact_details_last_seen);

		// The updater is created for every layout, but it only runs if startLoaders starts it.
		mLastSeenUpdater = new LastSeenUpdater(UCApplication.getContext(), new Handler(), new LastSeenUpdater.LastSeenCallback() {

			// Set after the shown contact is handed out once, so that each refresh cycle covers
			// exactly this one contact.
			private boolean mDoneNext = false;

			@Override
			public UnifiedContact getNextUser() {
				// The first call after a refresh returns the shown contact and later calls return
				// null, ending the cycle; onRefresh re-arms it.
				if (!mDoneNext) {
					mDoneNext = true;
					return ContactDetailsFragment.this.mFullContact;
				} else {
					return null;
				}
			}

			@Override
			public void onRefresh() {
				mDoneNext = false;
			}
			
			@Override
			public void setLastSeenTime(UnifiedContact contact,
					String lastSeenTime) {
				ContactDetailsFragment.this.setLastSeenTime(contact, lastSeenTime);
			}
		});



		return mRoot;
	}

	/**
	 * Resolves and binds the contact first, because startLoaders and every step below need
	 * mFullContact; if it cannot be resolved, nothing else runs.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		initContactInfo();

		if (mFullContact != null)
		{
			startLoaders();

			// The VoIP-disabled preference is reread on every resume, so changes made in settings
			// take effect when the user returns.
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			mDisableVoip = preferences.getBoolean(getString(R.string.settings_key_voip_disable), false);

			final View groupChatButtonImage = mRoot.findViewById(R.id.fragment_contact_details_group_chat_button_image);
			final View groupChatButtonText = mRoot.findViewById(R.id.fragment_contact_details_group_chat_button_text);

			// Reset enabled state of all buttons.
			setEnableView(mWifiToWifiButton, true);
			setEnableView(mVideoButton, true);
			setEnableView(mWifiToPhoneButton, true);
			setEnableView(mChatButton, true);
			setEnableView(mCallbackButton, true);
			setEnableView(mFavouriteButton, true);
			setEnableView(mPhoneButton, true);
			setEnableView(mSmsButton, true);
			setEnableView(mFileButton, true);
			setEnableView(mGroupChatButton, true);
			setEnableView(groupChatButtonImage, true);
			setEnableView(groupChatButtonText, true);

			// VoIP buttons need both a network connection and VoIP turned on in settings.
			if (PhoneInfoUtilities.getConnectionType(getActivity()) == PhoneInfoUtilities.NetworkType.NO_NETWORK
					|| mDisableVoip)
			{
				setEnableView(mWifiToPhoneButton, false);
				setEnableView(mWifiToWifiButton, false);
				setEnableView(mVideoButton, false);
			}

			// With no phone numbers, the buttons that dial a number are disabled.
			if (mFullContact.getPhoneNumbers().size() == 0)
			{
				setEnableView(mWifiToPhoneButton, false);
				setEnableView(mCallbackButton, false);
				setEnableView(mPhoneButton, false);
				setEnableView(mSmsButton, false);				
			}

			// Messaging buttons stay enabled while the contact is a UC user or has any number or
			// email; they are disabled only when all three checks fail.
			if (!mFullContact.isUcUser()
					&& mFullContact.getPhoneNumbers().size() == 0
					&& mFullContact.getEmailAddresses().size() == 0)
			{
				setEnableView(mWifiToWifiButton, false);
				setEnableView(mVideoButton, false);
				setEnableView(mChatButton, false);
				setEnableView(mFileButton, false);
				setEnableView(mGroupChatButton, false);
				setEnableView(groupChatButtonImage, false);
				setEnableView(groupChatButtonText, false);
			}

			// GAL contacts cannot be made favourites.
			if (mGalContact != null)
			{
				setEnableView(mFavouriteButton, false);
			}

			loadHiResImage();

			Log.i(LOG_TAG, "GalUser:" + (mGalContact != null) + " VoipDisabled:" + mDisableVoip);

			// mListener was set in onAttach, so the activity learns about the contact after the
			// buttons are configured.
			mListener.onResumed(mFullContact);
			
			// Paired with the removal in onPause, so background-call events only arrive while the
			// fragment is resumed.
			BackgroundVoipService.addBackgroundCallStatusListener(mCallStatusListener);
		}		
	}

	/**
	 * Undoes the work onResume started and saves the pending favourite change.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// stop task if running
		if (mLoadHiResImageTask != null)
		{
			mLoadHiResImageTask.cancel(true);
			mLoadHiResImageTask = null;
		}

		// However many times the favourite was toggled, only the final state is written, once.
		if (mShouldUpdateFavouriteValue)
		{
			UCApplication.getUCStore().setFavouriteState(mFullContact, mFullContact.isFavourite());
			mShouldUpdateFavouriteValue = false;
		}
		
		if(mShouldRefreshLastSeenTime)
		{
			// Monitoring stops under the same flag that allowed startLoaders to start it.
			mLastSeenUpdater.stopMonitoring();
		}
		
		if(infoPopup != null)
		{
			infoPopup.dismiss();
		}
		
		// The popup is cleared even when it was already null, so the next info click opens a fresh
		// one.
		infoPopup = null;
		
		BackgroundVoipService.removeBackgroundCallStatusListener(mCallStatusListener);
	}
	
	/**
	 * Null-tolerant, because many buttons exist only in some layouts.
	 */
	private void setEnableView(View view, boolean enable)
	{
		if (view != null)
		{
			view.setEnabled(enable);
		}
	}

	/**
	 * Null-tolerant visibility setter, matching setEnableView.
	 */
	private void setViewVisible(View view, int visibility)
	{
		if(view != null)
		{
			view.setVisibility(visibility);
		}
	}

	/**
	 * Recovers the list index from the clicked view's ID, saves that number and URI, and opens the
	 * option dialog.
	 */
	private View.OnClickListener mPhoneClickListener = new View.OnClickListener()
	{


		@Override
		public void onClick(View v)
		{
			
			// The ID minus ID_BASE_TELEPHONE gives the index; for example, ID 1001 gives index 1.
			// Indices past the end of the list are logged and ignored.
			int index = v.getId() - ID_BASE_TELEPHONE;
			if(index >= mFullContact.getPhoneNumbers().size())
			{
				Log.w(LOG_TAG, "onPhoneClick: Resolved index is greater than size of telephone list.");
				return;
			}

			mContactNumberSelected = mFullContact.getPhoneNumbers().get(index).getTextualNumber();
			mContactUriSelected = mFullContact.getPhoneNumbers().get(index).getUri();
			displayPhoneOptions();

		}
	};

	/**
	 * Launches an email intent for the address at the index encoded in the view's ID, with an
	 * empty body argument.
	 */
	private View.OnClickListener mEmailClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{

			int index = v.getId() - ID_BASE_EMAIL;
			if (index >= mFullContact.getEmailAddresses().size())
			{
				Log.w(LOG_TAG, "onEmailClick: Resolved index is greater than size of emails.");
				return;
			}

			EmailAddress email = mFullContact.getEmailAddresses().get(index);
			UserActionUtilities.launchEmailIntent(getActivity(), email.getAddress(), "");
		}
	};


	/**
	 * Creates buttons for each of the phone numbers which are possible contact points.
	 */
	private void createPhoneNumberButtons(LinearLayout phoneLayout)
	{

		// A null or empty number list adds no rows.
		if (mFullContact.getPhoneNumbers() == null || mFullContact.getPhoneNumbers().size() <= 0)
		{
			return;
		}
		ArrayList<PhoneNumber> numbers = mFullContact.getPhoneNumbers();
		for (int i = 0; i < numbers.size(); i++)
		{
			RelativeLayout phoneRow = inflatePhoneNumber(numbers.get(i), i);
			// The row and its inner number view (set in inflatePhoneNumber) share the same ID, so
			// a click on either one resolves to the same index.
			phoneRow.setId(i + ID_BASE_TELEPHONE);
			phoneRow.setOnClickListener(mPhoneClickListener);
			// The list size and position are passed so the row gets a background matching its
			// place in the group.
			UIUtilities.setComboButtonBackground(phoneRow, numbers.size(), i);
			phoneRow.setOnTouchListener(new PushAnimationTouchListener(PushAnimationTouchListener.ButtonStyle.ROWS));
			phoneLayout.addView(phoneRow);
		}
	}

	/**
	 * Creates buttons for each of the email addresses which are possible contact points.
	 */
	private void createEmailButtons(LinearLayout emailLayout)
	{

		if (mFullContact.getEmailAddresses() == null || mFullContact.getEmailAddresses().size() <= 0)
		{
			return;
		}
		ArrayList<EmailAddress> emails = mFullContact.getEmailAddresses();
		for (int i = 0; i < emails.size(); i++)
		{
			RelativeLayout emailRow = inflateEmail(emails.get(i), i);
			emailRow.setId(i + ID_BASE_EMAIL);
			emailRow.setOnClickListener(mEmailClickListener);
			UIUtilities.setComboButtonBackground(emailRow, emails.size(), i);
			emailRow.setOnTouchListener(new PushAnimationTouchListener(PushAnimationTouchListener.ButtonStyle.ROWS));
			emailLayout.addView(emailRow);
		}
	}

	/**
	 * Inflate phone number and associate type with it.
	 */
	private RelativeLayout inflatePhoneNumber(PhoneNumber number, int position)
	{
		// Inflated with a null parent, so the caller attaches the row.
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View baseView = inflater.inflate(R.layout.user_phone_button, null);
		baseView.setClickable(true);

		TextView typeView = (TextView) baseView.findViewById(R.id.user_phone_button_type);

		// A type that is empty or a single space is shown as blank.
		if (number.getType().length() > 0 && !number.getType().equals(" "))
		{
			typeView.setText(number.getType());
		}
		else
		{
			typeView.setText("");
		}

		TextView numberView = (TextView) baseView.findViewById(R.id.user_phone_button_number);
		numberView.setText(number.getTextualNumber());
		numberView.setId(position + ID_BASE_TELEPHONE);
		numberView.setOnLongClickListener(new CopyLongClickListener(number.getTextualNumber()));
		numberView.setOnClickListener(mPhoneClickListener);

		return (RelativeLayout) baseView;
	}

	/**
	 * Inflate email and associate the type.
	 */
	private RelativeLayout inflateEmail(EmailAddress address, int position)
	{
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View baseView = inflater.inflate(R.layout.user_email_button, null);
		baseView.setClickable(true);

		TextView typeView = (TextView) baseView.findViewById(R.id.user_email_button_type);
		if (address.getType().length() > 0 && !address.getType().equals(" "))
		{
			typeView.setText(address.getType());
		}
		else
		{
			typeView.setText("");
		}

		TextView emailView = (TextView) baseView.findViewById(R.id.user_email_button_address);
		emailView.setText(address.getAddress());
		emailView.setId(position + ID_BASE_EMAIL);
		emailView.setOnClickListener(mEmailClickListener);
		emailView.setOnLongClickListener(new CopyLongClickListener(address.getAddress()));

		return (RelativeLayout) baseView;
	}

	/**
	 * Displays the options for selecting a particular phone number to communicate with.
	 */
	private void displayPhoneOptions()
	{
		// Builds the options for the tapped number from UC status, network, branding and the VoIP
		// preference, then runs the chosen option by matching its label text. Labels are matched
		// instead of positions because the list length changes from case to case.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		String title = getString(R.string.user_phone_using) + " " + mFullContact.getFullName() + "?";
		final ArrayList<String> options = new ArrayList<String>();

		// Any connection type other than NO_NETWORK counts as connected.
		final boolean hasConnection = PhoneInfoUtilities.getConnectionType(getActivity()) == PhoneInfoUtilities.NetworkType.NO_NETWORK ? false : true;
		// UC users get callback (if branded), then VoIP-out, app call and video when VoIP is on
		// and there is a connection, chat whenever VoIP is on, and SMS and phone call in every
		// case.
		if (mFullContact.isUcUser())
		{
			if (Branding.ENABLE_CALLBACK) options.add(getString(R.string.user_phone_callback));

			if (!mDisableVoip)
			{
				if (hasConnection)
				{
					if (Branding.ENABLE_VOIPOUT) options.add(getString(R.string.user_phone_wifitophone));
					options.add(getString(R.string.user_app_call));
					options.add(getString(R.string.user_video));
				}
				options.add(getString(R.string.user_chat));
			}

			options.add(getString(R.string.send_message));
			options.add(getString(R.string.user_phone_call));
		}
		else
		{
			// Non-UC contacts get invite first, then callback, VoIP-out (which needs a connection,
			// branding and VoIP on), SMS and phone call.
			options.add(getString(R.string.user_invite));

			if (Branding.ENABLE_CALLBACK) options.add(getString(R.string.user_phone_callback));

			if (hasConnection && Branding.ENABLE_VOIPOUT && !mDisableVoip)
			{
				options.add(getString(R.string.user_phone_wifitophone));
			}

			options.add(getString(R.string.send_message));
			options.add(getString(R.string.user_phone_call));
		}

		final String[] items = new String[options.size()];
		String[] optionItems = options.toArray(items);
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// mContactNumberSelected is set by the row click that opened this dialog; an empty
				// number cancels the action.
				if (mContactNumberSelected == null || mContactNumberSelected.length() == 0)
				{
					Log.w(LOG_TAG, "Cannot execute: number is null.");
					return;
				}

				if (which >= options.size())
				{
					Log.e(LOG_TAG, "Index chosen is > options provided.");
					return;
				}

				String description = options.get(which);
				if (description.equals(getString(R.string.user_phone_callback)))
				{
					UCApplication.getUCStore().incrementTimesCalled(mFullContact);
					// Spaces are stripped from the number before the callback, SMS and call
					// intents.
					UserActionUtilities.doCallback(ContactDetailsFragment.this.getActivity(), getActivity(),
						mContactNumberSelected.replace(" ", ""), mFullContact.getContactId());
				}
				else if (description.equals(getString(R.string.user_phone_wifitophone)))
				{
					UCApplication.getUCStore().incrementTimesCalled(mFullContact);

					// A SIP URI is preferred when the number has one; otherwise the textual number
					// is used.
					if(mContactUriSelected != null && mContactUriSelected.length() > 0)
					{
						UserActionUtilities.doVoipout(getActivity(), mContactUriSelected, mFullContact.getContactId());
					}
					else
					{
						UserActionUtilities.doVoipout(getActivity(), mContactNumberSelected, mFullContact.getContactId());
					}
				}
				else if (description.equals(getString(R.string.user_app_call)))
				{
					onWifiToWifiButtonClick(mWifiToWifiButton);
				}
				else if (description.equals(getString(R.string.user_video)))
				{
					onVideoButtonClick(mVideoButton);
				}
				else if (description.equals(getString(R.string.user_chat)))
				{
					onChatButtonClick(mChatButton, null);
				}
				else if (description.equals(getString(R.string.send_message)))
				{
					UserActionUtilities.launchSmsIntent(getActivity(), mContactNumberSelected.replace(" ", ""), "");
				}
				else if (description.equals(getString(R.string.user_phone_call)))
				{
					UCApplication.getUCStore().incrementTimesCalled(mFullContact);
					UserActionUtilities.launchCallIntent(getActivity(), mContactNumberSelected.replace(" ", ""), true);
				}
				else if (description.equals(getString(R.string.user_invite)))
				{
					UIUtilities.showInviteOptions(getActivity(), mFullContact);
				}
				else
				{
					Log.e(LOG_TAG, "Unknown option chosen: " + which);
				}

				// Clean the contact list search box.
				ContactListFragment.resetSearchBox();
			}
		};

		builder.setTitle(title);
		builder.setItems(optionItems, dialogListener);
		// The cancel button closes the dialog with no action.
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Do nothing.
			}
		});

		AlertDialog alert = builder.create();

		RageShake.getInstance().registerDialog(alert);
		alert.show();
	}

	/**
	 * App calls and video calls both go through call(), which differs only in the call type.
	 */
	private void onWifiToWifiButtonClick(View v)
	{
		Log.d(LOG_TAG, "onVoipButtonClick");
		call(PhoneCall.Type.VOICE);
	}

	private void onVideoButtonClick(View v)
	{
		Log.d(LOG_TAG, "onVideoButtonClick");
		call(PhoneCall.Type.VIDEO);
	}

	/**
	 * UC users get a VoIP call of the given type and the search box is cleared; all other contacts
	 * get the invite dialog.
	 */
	private void call(PhoneCall.Type connectionType)
	{
		Log.event(Log.EventTag.USER, "onClick,contactDetails,voipButton," + mFullContact.getContactId() + "," + connectionType);

		if (mFullContact.isUcUser())
		{			
			UserActionUtilities.doVoipCall(getActivity(), mFullContact, connectionType);				
			ContactListFragment.resetSearchBox();
		}
		else
		{
			UIUtilities.showInviteDialog(getActivity(), mFullContact);
		}		
	}

	/**
	 * Number choice and dialling are handed to the shared phone-number picker in CALL mode; the
	 * SMS button uses SMS mode.
	 */
	private void onPhoneButtonClick(View v)
	{
		Log.d(LOG_TAG, "onPhoneButtonClick");
		Log.event(Log.EventTag.USER, "onClick,contactDetails,gsmButton," + mFullContact.getContactId());

		UserActionUtilities.displayPhoneNumberOptionsFor(getActivity(), mFullContact,
				UserActionUtilities.PhoneNumberOptions.CALL);
		ContactListFragment.resetSearchBox();
	}
	
	private void onSmsButtonClick(View v) 
	{
		Log.d(LOG_TAG, "onSmsButtonClick");
		Log.event(Log.EventTag.USER, "onClick,contactDetails,smsButton," + mFullContact.getContactId());
		
		UserActionUtilities.displayPhoneNumberOptionsFor(getActivity(), mFullContact,
				UserActionUtilities.PhoneNumberOptions.SMS);
		ContactListFragment.resetSearchBox();
	}

	/**
	 * File sending reuses the chat flow with the "send_file" action passed through to the chat
	 * screen.
	 */
	private void onFileButtonClick(View view)
	{
		Log.d(LOG_TAG, "onFileButtonClick");
		onChatButtonClick(view, "send_file");
	}
	
	/**
	 * Non-UC contacts, and contacts for which isBf3User is true, get the invite dialog; others
	 * resolve to one number and open the chat screen with that number's UC ID.
	 */
	private void onChatButtonClick(View v, String action)
	{
		Log.d(LOG_TAG, "onChatButtonClick");
		Log.event(Log.EventTag.USER, "onClick,contactDetails,chatButton," + mFullContact.getContactId()+","+action);

		if (!mFullContact.isUcUser() || mFullContact.isBf3User())
		{
			UIUtilities.showInviteDialog(getActivity(), mFullContact);
		}
		else
		{
            // A final copy is needed so the anonymous resolution callback can read the action.
            final String delegatedAction = action;
			ActivityCommonUtils.resolveContactToSingleNumber(getActivity(), mFullContact, true,
					new ActivityCommonUtils.MultipleNumberResolution() {

						@Override
						public void onNumberPicked(UnifiedContact contact, PhoneNumber number) {
							Log.d(LOG_TAG, "Starting chat with "+number);
							Intent intent = UserActionUtilities.goToChatScreen(getActivity(), null,
									new String[] { number.getUcid() }, mFullContact.getFullName(), delegatedAction);

							ApplicationManager.getInstance().triggerIntent(intent, true);
						}
					});
		}
	}

	/**
	 * Performs action when the callback button has been clicked.
	 */
	private void onCallbackButtonClick(View v)
	{
		Log.i(LOG_TAG, "Preparing to callback " + mFullContact.getContactId());

		// Unlike chat, resolution is done with false as the flag; the times-called counter is
		// incremented only after a number is picked.
		ActivityCommonUtils.resolveContactToSingleNumber(getActivity(), mFullContact, false,
				new ActivityCommonUtils.MultipleNumberResolution()
				{
					@Override
					public void onNumberPicked(UnifiedContact contact, PhoneNumber number)
					{
						UCApplication.getUCStore().incrementTimesCalled(mFullContact);
						UserActionUtilities.doCallback(ContactDetailsFragment.this.getActivity(), getActivity(), 
								number.getTextualNumber(), mFullContact.getContactId());
						ContactListFragment.resetSearchBox();
					}
		});

	}

	/**
	 * Performs action associated with the WiFi to Phone button is clicked.
	 */
	private void onWifiToPhoneButtonClick(View v)
	{
		// The picked number's SIP URI is used when it is non-empty, and otherwise its textual
		// number; both paths count the call and clear the search box.
		ActivityCommonUtils.resolveContactToSingleNumber(getActivity(), mFullContact, false,
				new ActivityCommonUtils.MultipleNumberResolution()
				{
					@Override
					public void onNumberPicked(UnifiedContact contact, PhoneNumber number)
					{
						//do voipout using sip URI if we have a uri. otherwise use number
						if(number.getUri() != null && number.getUri().length() > 0)
						{
							UCApplication.getUCStore().incrementTimesCalled(mFullContact);
							UserActionUtilities.doVoipout(getActivity(), number.getUri(), mFullContact.getContactId());
							ContactListFragment.resetSearchBox();
							return;
						}
						else
						{			
							UCApplication.getUCStore().incrementTimesCalled(mFullContact);
							UserActionUtilities.doVoipout(getActivity(), number.getTextualNumber(), mFullContact.getContactId());
							ContactListFragment.resetSearchBox();
						}
					}
		});
	}

	
	/**
	 * Performs actions when the favourite-status button has been tapped.
	 */
	private void onFavouriteButtonClick(View view)
	{
		Log.event(Log.EventTag.USER, "onClick,contactDetails,favouriteButton," + mFullContact.getContactId());

		mShouldUpdateFavouriteValue = true;
		mFullContact.setFavourite(!mFullContact.isFavourite());
		Log.i(LOG_TAG, "Made " + mFullContact.getContactId() + " a favourite: " + mFullContact.isFavourite());

		if (mFullContact.isFavourite())
		{
			Toast.makeText(getActivity(), getString(R.string.user_fav_added), Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(getActivity(), getString(R.string.user_fav_removed), Toast.LENGTH_SHORT).show();
		}

		if (mFavouriteButtonText != null)
		{
			mFavouriteButtonText.setText(mFullContact.isFavourite() ? getString(R.string.user_fav_remove)
					: getString(R.string.user_fav));
		}

		if (mFavouriteButton != null)
		{
			int newDrawableResId;
			if (mFullContact.isFavourite())
			{
				newDrawableResId = R.drawable.favourite_on;
			}
			else
			{
				newDrawableResId = R.drawable.favourite_off;
			}

			// The favourite button may be an ImageView or a Button in different layouts, so the
			// icon is set in whichever way that type supports.
			if (mFavouriteButton instanceof ImageView)
			{
				((ImageView) mFavouriteButton).setImageResource(newDrawableResId);
			}
			else if (mFavouriteButton instanceof Button)
			{
				((Button) mFavouriteButton).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(newDrawableResId), null, null);
			}
		}	
	}
	
	/**
	 * Starts an async load of the full-size picture, using the GAL contact's picture when there is
	 * one and the unified contact's otherwise.
	 */
	private void loadHiResImage()
	{
		//if the contact has a Gal image, prioritise presenting this instead of their personal image
		CacheableContext.Loadable loadable = null;
		if (mGalContact != null)
		{
			loadable = mGalContact;
		}
		else if (mFullContact != null)
		{
			loadable = mFullContact;
		}

		// The task is only built when the chosen source has a non-empty picture URL.
		if (!TextUtils.isEmpty(loadable.getPictureURL())) if (loadable != null)
		{
			mLoadHiResImageTask = new LoadHiResImageTask(getActivity(), new LoadHiResImageTask.LoadHiResImageTaskListener()
			{
				@Override
				public void onPostExecute(final Bitmap result)
				{
					// The activity may already be gone when the load finishes, so the bitmap is
					// dropped in that case.
					Activity activeActivity = getActivity();

					// Display loaded image in the ImageView.
					if (result != null && activeActivity != null)
					{
						// The bitmap is applied on the UI thread because this callback may not run
						// there.
						activeActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (mImage != null)
								{
									mImage.setImageBitmap(result);
									mImage.invalidate();
								}
							}
						});
					}

					mLoadHiResImageTask = null;
				}

				@Override
				public int[] getDesiredWidthAndHeight()
				{
					// Blocks the task for up to 3000 ms until the pre-draw listener has recorded a
					// non-zero size; if the wait runs out, the current values (possibly zeros) are
					// returned. A single wait is used, with no loop.
					synchronized (mImageViewDimensionsLock)
					{
						if (mImageViewHeight == 0 || mImageViewWidth == 0)
						{
							try
							{
								mImageViewDimensionsLock.wait(3000);
							}
							catch (InterruptedException e)
							{
							}
						}
						
						return new int[] { mImageViewWidth, mImageViewHeight };
					}
				}

				@Override
				public void onCancelled()
				{
					mLoadHiResImageTask = null;
				}
			});

			// Start the load image tasks.
			Log.i(LOG_TAG, "Loading hi res image.");
			try
			{
				// An IllegalStateException from execute is only logged, and no image is loaded.
				mLoadHiResImageTask.execute(Uri.parse(loadable.getPictureURL()));
			}
			catch (IllegalStateException e)
			{
				Log.e(LOG_TAG, "LoadHiResImageTask: " + e);
			}

		}

	}

	/**
	 *
	 * @return The contact who is currently being displayed by this fragment.
	 */
	public UnifiedContact getContact()
	{
		return mFullContact;
	}

	/**
	 * Guards the two dimensions shared between the UI-thread pre-draw listener and the image
	 * task's size request.
	 */
	private final Object mImageViewDimensionsLock = new Object();
	private int mImageViewHeight = 0;
	private int mImageViewWidth = 0;

	/**
	 * Resolves the contact and binds it to the views. It runs from onResume and again after each
	 * presence load, so everything except the phone and email rows is refreshed on every call. It
	 * does nothing unless the fragment is resumed.
	 */
	private void initContactInfo()
	{
		if (!isResumed())
		{
			return;
		}
		
		// Records whether this is a repeat call, so the cover placeholder is only set the first
		// time.
		boolean contactAlreadyInited = mFullContact != null;

		Bundle args = getArguments();
		if (args.containsKey(ARG_CONTACT_ID))
		{
			mContactId = args.getString(ARG_CONTACT_ID);
		}

		if (args.containsKey(ARG_GAL_CONTACT))
		{
			mGalContact = (GalContact) args.getSerializable(ARG_GAL_CONTACT);
		}

		if (mContactId == null)
		{
			Log.e(LOG_TAG, "Null contact ID passed to this fragment.");
			return;
		}

		// The store's copy is used first; a GAL contact is only used when the store has nothing
		// for this ID.
		mFullContact = UCApplication.getUCStore().getUnifiedContact(mContactId);

		if (mFullContact == null)
		{
			// not in the store: fall back to the GAL contact passed in the arguments
			if (mContactId.startsWith("gal") && mGalContact != null
				&& mGalContact.getEmployeeId().equals(mContactId.replace("gal", "")))
			{
				Log.i("ContactDetailsFragment", "Loading GAL User");
				mFullContact = GalContact.wrapGalResult(mGalContact);
			}
			else
			{
				Log.e("ContactDetailsFragment", "Cannot display " + mContactId);
				getActivity().finish();
				return;
			}
		}

		Log.i("ContactDetailsFragment", "Contact: " + 
			mFullContact.getFullName() + 
			" ID:" + mFullContact.getContactId() +
			" UCUser:" + mFullContact.isUcUser() +" FB:" + mFullContact.hasFacebook() +
				" Nick:" + mFullContact.getNickName());

		// Unrecognised contacts cannot be favourites, and the edit button offers to add them
		// instead.
		if (mFullContact.isUnrecognised())
		{
			mFavouriteButton.setVisibility(View.GONE);
			mEditContactButton.setText(getString(R.string.add_contact));
		}

		View snRow = mRoot.findViewById(R.id.fragment_contact_details_sn_row);
		snRow.setVisibility(mFullContact.hasFacebook() ? View.VISIBLE : View.GONE);

		final ImageView contactBackground = (ImageView) mRoot.findViewById(R.id.fragment_contact_details_background);
		if(contactBackground != null)
		{
			// A cover photo is loaded asynchronously, capped at 1024, while a plain background
			// colour is shown on first bind; on later binds the old image stays until the new one
			// arrives.
			if (mFullContact.getCoverPhoto() != null)
			{
				if(!contactAlreadyInited)
				contactBackground.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.main_body_background)));

				ImageLoader loader = new ImageLoader(getActivity());
				loader.setMaxSize(1024, true);
				loader.requestAsync(mFullContact.getCoverPhoto(), null, new ImageLoaderCallback.BitmapCallback()
				{
					@Override
					public void onLoaded(Uri requestKey, Bitmap image, Object tag)
					{
						if (image != null)
						{
							contactBackground.setImageBitmap(image);
						}
					}
				});
			}
			else
			{
				// Without a cover photo, the ID's hash modulo 4 picks one of four stock covers, so
				// the same contact always gets the same cover. For example, hash 10 gives 2 and
				// cover3; a negative hash such as -7 gives -3, which matches no case and keeps
				// cover1.
				int magicNumber = (mContactId.hashCode() % 4);
				int resId = R.drawable.cover1;

				switch (magicNumber)
				{
					case 0:
						resId = R.drawable.cover1;
						break;

					case 1:
						resId = R.drawable.cover2;
						break;

					case 2:
						resId = R.drawable.cover3;
						break;

					case 3:
						resId = R.drawable.cover4;
						break;
				}

				contactBackground.setImageDrawable(getResources().getDrawable(resId));
			}
		}
			

		if (mNameLabel != null)
		{
			mNameLabel.setText(mFullContact.getFullName());
		}

		if (mFavouriteButtonText != null)
		{
			mFavouriteButtonText.setText(mFullContact.isFavourite() ? getString(R.string.user_fav_remove)
				: getString(R.string.user_fav));
		}

		if (mFavouriteButton != null)
		{
			int drawableId;
			if (mFullContact.isFavourite())
			{
				drawableId = R.drawable.favourite_on;
			}
			else
			{
				drawableId = R.drawable.favourite_off;
			}

			if (mFavouriteButton instanceof ImageView)
			{
				((ImageView) mFavouriteButton).setImageResource(drawableId);
			}
			else if (mFavouriteButton instanceof Button)
			{
				((Button) mFavouriteButton).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(drawableId), null, null);
			}
		}

		View fbImage = mRoot.findViewById(R.id.fragment_contact_details_fb_image);
		if (fbImage != null)
		{
			fbImage.setVisibility(mFullContact.hasFacebook() ? View.VISIBLE : View.GONE);
		}

		// The rows are added to the layouts only once; building them again on each presence reload
		// would duplicate them.
		if (!mInitialisedPhoneEmailViews)
		{
			LinearLayout phoneLayout = (LinearLayout) mRoot.findViewById(R.id.fragment_contact_details_phone_layout);
			if (phoneLayout != null)
			{
				createPhoneNumberButtons(phoneLayout);
			}

			LinearLayout emailLayout = (LinearLayout) mRoot.findViewById(R.id.fragment_contact_details_email_layout);
			if (emailLayout != null)
			{
				createEmailButtons(emailLayout);
			}

			mInitialisedPhoneEmailViews = true;
		}

		// The badge shows only when the contact's network code equals the branded network code.
		if (mFullContact.getNetworkCode() != null && mFullContact.getNetworkCode().equals(Branding.NETWORK_CODE))
		{
			View v = mRoot.findViewById(R.id.fragment_contact_details_badge);
			if (v != null) v.setVisibility(View.VISIBLE);
		}
		else
		{
			View v = mRoot.findViewById(R.id.fragment_contact_details_badge);
			if (v != null) v.setVisibility(View.GONE);
		}
		
		UserViewHolder viewHolder = new UserViewHolder();
		viewHolder.mImage = mImage;
		viewHolder.mCircledImage = (ImageView) mRoot.findViewById(R.id.user_image_overlay);
		viewHolder.mStatusImage = mPresenceImage;
		
		// The circled user layout is given the contact so it can render that user.
		CircledUserLayout userLayout = (CircledUserLayout) mRoot.findViewById(R.id.circled_user);
		userLayout.setUser(mFullContact);
	}

	/**
	 * Real IDs are assigned in startLoaders; until then both hold the invalid sentinel, so
	 * onCreateLoader and onLoadFinished match neither.
	 */
	private int mLoaderPresenceId = LOADER_ID_INVALID;
	private int mLoaderNewMessagesId = LOADER_ID_INVALID;

	/**
	 * Only UC users get presence and unread-message loaders and last-seen monitoring; for other
	 * contacts the unread badge is hidden.
	 */
	private void startLoaders()
	{
		if (mFullContact.isUcUser())
		{
			// use the numeric contact ID if it parses, otherwise its hash code
			int idBase = mFullContact.getContactId().hashCode();
			try
			{
				// A numeric contact ID replaces the hash; for example, ID "42" gives presence
				// loader 5042 and new-messages loader 500042.
				idBase = Integer.valueOf(mFullContact.getContactId());
			}
			catch (NumberFormatException e)
			{
			}

			mLoaderPresenceId = LOADER_ID_PRESENCE_BASE + idBase;
			mLoaderNewMessagesId = LOADER_ID_NEW_MESSAGES_BASE + idBase;
			// The loaders live in the activity's loader manager, so initLoader reconnects to an
			// existing loader with the same ID instead of creating a new one on each resume.
			getActivity().getSupportLoaderManager().initLoader(mLoaderPresenceId, null, this);
			getActivity().getSupportLoaderManager().initLoader(mLoaderNewMessagesId, null, this);

			if(mShouldRefreshLastSeenTime)
			{
				// The server time offset is passed so the last-seen times can be computed against
				// server time.
				mLastSeenUpdater.startMonitoring(UCApplication.getGlowStore().getServerTimeOffset());
			}
		}
		else
		{
			View v = mRoot.findViewById(R.id.fragment_contact_details_unread_badge);
			if (v != null) v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A non-null time is shown in the label; null hides the label.
	 */
	private void setLastSeenTime(UnifiedContact contact, String lastSeenTime) {

		if(lastSeenTime != null)
		{
			if(mLastSeenLabel != null)
			{
				mLastSeenLabel.setText(lastSeenTime);
				mLastSeenLabel.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(mLastSeenLabel != null)
			{
				mLastSeenLabel.setText(lastSeenTime);
				mLastSeenLabel.setVisibility(View.GONE);		
			}
		}			
	}



	/**
	 * The cast enforces that the host activity implements OnContactDetailsFragmentListener; if
	 * not, the attach fails with a ClassCastException naming the activity.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			mListener = (OnContactDetailsFragmentListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException("The activity " + activity.getLocalClassName()
				+ " does not implement the fragment callbacks.");
		}
	}

	/**
	 * Builds a cursor loader for the contact's unread-message row or presence row, depending on
	 * which assigned ID is requested; any other ID is logged and gets null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Loader<Cursor> loader = null;

		if (id == mLoaderNewMessagesId)
		{
			loader = new CursorLoader(getActivity(), UCContentProvider.CONTENT_URI_USERS_NEW_MESSAGES,
				new String[] { "users.users_contact_id" },
				"users.users_contact_id = ?",
				new String[] { mFullContact.getContactId() }, null);
		}
		else if (id == mLoaderPresenceId)
		{

			loader = new CursorLoader(getActivity(), UCContentProvider.CONTENT_URI_USERS, new String[] {
				"presence", "presence_last_seen" },
				"users_contact_id = ?",
				new String[] { mFullContact.getContactId() }, null);
		}
		else
		{
			Log.e(LOG_TAG, "Invalid Loader ID! " + id);
		}

		return loader;
	}

	/**
	 * Presence results update the contact, the last-seen label and the status icon, then rebind
	 * the views; new-message results drive the unread badge.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		if (loader.getId() == LOADER_ID_INVALID)
		{
			Log.e(LOG_TAG, "Loader id is invalid!");
		}
		else if (loader.getId() == mLoaderPresenceId)
		{
			// An empty presence cursor leaves everything as it was.
			if (cursor != null && cursor.getCount() > 0)
			{
				// handle presence loader
				cursor.moveToFirst();
				final int colPres = cursor.getColumnIndexOrThrow("presence");
				final int colLastSeen = cursor.getColumnIndexOrThrow("presence_last_seen");

				// A presence value of 1 means online, and any other value means offline.
				mFullContact.setPresence((cursor.getInt(colPres) == 1) ? UnifiedContact.Presence.ONLINE : UnifiedContact.Presence.OFFLINE);
				mFullContact.setLastSeenServerTime(cursor.getLong(colLastSeen));
				
				// The last-seen label is recomputed from the server time just stored, through the
				// updater's formatting.
				setLastSeenTime(mFullContact, mLastSeenUpdater.getLastSeenTime(mFullContact));	

				if (mPresenceImage != null)
				{
					if(mFullContact.getPresence() == UnifiedContact.Presence.ONLINE) 
					{
						mPresenceImage.setImageResource(UnifiedContact.Presence.ONLINE.getDrawableId());
					}
					else
					{
						mPresenceImage.setImageResource(UnifiedContact.Presence.OFFLINE.getDrawableId());
					}					
				}

				Log.d(LOG_TAG, "Reinitialising contact info for " + mFullContact.getContactId());
				// The views are rebound so every field reflects the updated contact; the phone and
				// email rows are not rebuilt because of mInitialisedPhoneEmailViews.
				initContactInfo();
			}
		}
		else if (loader.getId() == mLoaderNewMessagesId && Branding.ENABLE_BADGES)
		{
			// Unread counts are only handled when the branding enables badges; only the first row
			// is read, with a warning logged if there are more.
			int numUnread = 0;
			if (cursor != null && cursor.getCount() > 0)
			{
				// handle new message loader
				if (cursor.getCount() > 1)
				{
					Log.w(LOG_TAG, "New messages cursor returned more than 1 result for " + mFullContact.getContactId()
						+ " name:" + mFullContact.getFullName());
				}

				cursor.moveToFirst();
				final int colUnread = cursor.getColumnIndexOrThrow("number_unread_messages");

				numUnread = cursor.getInt(colUnread);

				Log.i(LOG_TAG, "Number unread is " + numUnread);

				if (mRoot != null)
				{
					View v = mRoot.findViewById(R.id.fragment_contact_details_unread_badge);
					if (v instanceof TextView)
					{
						TextView unreadView = (TextView) v;
						unreadView.setText(String.valueOf(numUnread));
						unreadView.setVisibility(View.VISIBLE);
					}
				}
			}
			else
			{
				// With no unread row, the badge is hidden.
				if (mRoot != null)
				{
					View v = mRoot.findViewById(R.id.fragment_contact_details_unread_badge);
					if (v != null) v.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursor)
	{
		// do not do anything
	}

	/**
	 * Child-fragment tag for the group-chat picker, so a second click can find and replace the
	 * earlier one.
	 */
	public static final String TAG_FRAGMENT_GROUP_CHAT_SELECT = "group_chat_select_tag";

	/**
	 * Disables the three VoIP buttons while a background call is running and re-enables them when
	 * it stops; it is registered only between onResume and onPause.
	 */
	private BackgroundVoipService.OnBackgroundCallStatusListener mCallStatusListener = new BackgroundVoipService.OnBackgroundCallStatusListener()
	{
		@Override
		public void onBackgroundCallStopped()
		{
			// Buttons are re-enabled only if a running call was reported earlier, so a stray stop
			// event does not override the rules applied in onResume.
			if (mIsCallBackgrounded)
			{
				mIsCallBackgrounded = false;
				setEnableView(mWifiToPhoneButton, true);
				setEnableView(mVideoButton, true);
				setEnableView(mWifiToWifiButton, true);

			}
		}

		@Override
		public void onBackgroundCallRunningSince(long startTs)
		{
			mIsCallBackgrounded = true;
			setEnableView(mWifiToPhoneButton, false);
			setEnableView(mVideoButton, false);
			setEnableView(mWifiToWifiButton, false);
		}
	};
	/**
	 * Set while a background call is reported as running; read by the stop callback.
	 */
	private boolean mIsCallBackgrounded = false;

}
