package com.zalralix.telephony.uc.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalralix.telephony.tools.Device;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.uielements.LedImageView;
import com.zalralix.telephony.uc.uielements.OverflowMenu;
import com.zalralix.telephony.uc.uielements.OverflowMenuItem;
import com.zalralix.telephony.uc.uielements.OverflowMenuWindow;
import com.zalralix.telephony.uc.uielements.PushAnimationTouchListener;
import com.zalralix.telephony.uc.util.UserActionUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Top bar fragment holding the centre title, LED, left image, tagged icons and the overflow menu
 * button. Title text and overflow items may be set before the view exists; they are applied in
 * onCreateView and onResume.
 */
public class TopBarFragment extends Fragment {

	public static final String LOG_TAG = "TopBarFragment";

	public interface OnTopBarFragmentListener {

	}
	
	private static final int BACKGROUND_TRANSPARENT = 0;
	private View mRootView;

	/**
	 * Sub-views 
	 */
	private TextView mTitle;
	private LinearLayout mIconAnchor;
	private LedImageView mLed;
	private ImageView mLeftImage;
	private ImageButton mOverflowMenu;
	private OverflowMenu mOverflowMenuPopup;
	
	/**
	 * Holds TopBarIcons associated with their tags
	 */
	private Map<String, TopBarIcon> mTagToIcon = new HashMap<String, TopBarIcon>();

	/**
	 * Title text of the top bar (i.e. the text at the centre of the TopBar)
	 */
	private String mTitleText = "";
	private String mDefaultTitleText;
	
	/**
	 * Handler handed to the LED view.
	 */ 
	private Handler mHandler;

	private boolean mOverflowMenuShowing = false;
	
	/**
	 * Action you can perform after an animation has finished
	 */
	public enum PostAnimationAction {
		DO_NOTHING,
		HIDE_AFTER_FINISH, 
		SHOW_AFTER_FINISH, 
		REMOVE_AFTER_FINISH;
	}
	
	/**
	 * Any overflow menu items added to this object will appear when
	 * the overflow menu button is pressed
	 */
	private List<OverflowMenuItem> mOverflowMenuItems;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Created on the thread running onCreateView and handed to the LED on every resume.
		mHandler = new Handler();
		mRootView = inflater.inflate(R.layout.fragment_topbar, container, false);

		mLed = (LedImageView) mRootView
				.findViewById(R.id.fragment_topbar_led);

		mLeftImage = (ImageView) mRootView.findViewById(R.id.fragment_topbar_leftimage);
		mLeftImage.setVisibility(View.GONE);
		
		mIconAnchor = (LinearLayout) mRootView
				.findViewById(R.id.fragment_topbar_icon_anchor);
		
		mTitle = (TextView) mRootView
				.findViewById(R.id.fragment_topbar_title);
		
		// Set default text to app name.
		setTopBarText(((mTitleText != null) && (mTitleText.length() > 0)) ? mTitleText : getString(R.string.app_name));
		
		mOverflowMenu = (ImageButton) mRootView.findViewById(R.id.fragment_topbar_overflow_menu);
		mOverflowMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleOverflowMenu();
			}
		});
		mOverflowMenu.setBackgroundColor(BACKGROUND_TRANSPARENT);
		mOverflowMenu.setOnTouchListener(new PushAnimationTouchListener(PushAnimationTouchListener.ButtonStyle.ICON));
		
		ImageView overflowMenuDiv = (ImageView) mRootView.findViewById(R.id.fragment_topbar_overflow_led_div);		
		// The divider next to the overflow button is hidden when the device has a hardware menu
		// key.
		if (Device.doesDeviceHaveHardwareMenuKey(getActivity())) {
			overflowMenuDiv.setVisibility(View.GONE);
		}
		
		return mRootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Set text
		if (mTitle != null) {
			mTitle.setText(mTitleText);			
		}
		
		// The overflow button's visibility is only decided here, so items set after resume do not
		// show or hide the button until the next resume.
		if ((mOverflowMenuItems == null) || (mOverflowMenuItems.size() == 0)) {
			mOverflowMenu.setVisibility(View.GONE);
		} else {
			mOverflowMenu.setVisibility(View.VISIBLE);
		}
		
		mLed.setHandler(mHandler);
		mLed.setLoginManager(LoginManager.getInstance());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissing runs the dismiss listener, which clears the popup reference, resets the
		// showing flag and restores the button drawable.
		if (mOverflowMenuPopup != null) {
			mOverflowMenuPopup.dismiss();
		}
	}
	
	@Override 
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	// ---------------------------------- Private Methods----------------------------------------------
	/**
	 * Apply fade animation to a view
	 * @param view The view that you wish to fade
	 * @param parent The parent ViewGroup to which the view belongs to 
	 * @param action What you wish to do after the animation
	 */
	private void applyFadeAnimation(View view, ViewGroup parent, PostAnimationAction action) {		
		// Only HIDE_AFTER_FINISH and SHOW_AFTER_FINISH start an animation; any other action leaves
		// the view untouched.
		if (action == PostAnimationAction.HIDE_AFTER_FINISH) {
			Animation anim1 = AnimationUtils.loadAnimation(UCApplication.getContext(), R.anim.disappear);				
			anim1.setAnimationListener(new FadingAnimationListener(view, parent, PostAnimationAction.HIDE_AFTER_FINISH));
			view.startAnimation(anim1);

		} else if (action == PostAnimationAction.SHOW_AFTER_FINISH) {
			Animation anim1 = AnimationUtils.loadAnimation(UCApplication.getContext(), R.anim.fade_in);				
			anim1.setAnimationListener(new FadingAnimationListener(view, parent, PostAnimationAction.SHOW_AFTER_FINISH));
			// The view is kept INVISIBLE during the fade-in; the listener makes it VISIBLE when
			// the animation ends.
			view.setVisibility(View.INVISIBLE);
			view.startAnimation(anim1);	
		}		
	}

	/**
	 * Returns a divider that can be added to the top bar
	 * @param tag Tag to associate with the divider
	 * @return The divider
	 */
	private ImageView getDivider(String tag) {
		// Needs an attached activity for the resources and the new view.
		ImageView divider = new ImageView(getActivity());
		divider.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.topbar_divider));
		divider.setLayoutParams(new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
		// Set the area around the air to change the background
		final float densityPixel = getActivity().getResources().getDisplayMetrics().density;
		// ICON_PADDING_DIP scaled by screen density and truncated, e.g. 3 × 2.0 = 6 px and 3 × 1.5
		// = 4.5, giving 4 px.
		int densityPadding = (int)(TopBarIcon.ICON_PADDING_DIP * densityPixel);
		divider.setPadding(densityPadding, densityPadding, densityPadding, densityPadding);
		divider.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The divider shares the icon's tag so removeIcon and resetState can find it with
		// findViewWithTag. The icon button has no view tag, so only the divider matches.
		divider.setTag(tag);
		return divider;
	}
	
	// ---------------------------------- Inner Class for animation ----------------------------------------------	
	private class FadingAnimationListener implements Animation.AnimationListener {
		
		private View mView;
		private ViewGroup mParent;
		private PostAnimationAction mAction;
		public FadingAnimationListener(View view, ViewGroup parent, PostAnimationAction action) {
			mView = view;
			mParent = parent;
			mAction = action;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			if (mAction == PostAnimationAction.HIDE_AFTER_FINISH) {
				mView.setVisibility(View.GONE);
			} else if (mAction == PostAnimationAction.SHOW_AFTER_FINISH) {
				mView.setVisibility(View.VISIBLE);
			} else if (mAction == PostAnimationAction.REMOVE_AFTER_FINISH) {
				mParent.removeView(mView);
			}
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
	}	
	
	// ---------------------------------- Public Methods----------------------------------------------
	
	/**
	 * Returns the 'selected status' of an icon.
	 * @param tag The tag associated with the icon
	 * @return True if this icon is currently selected
	 */
	public boolean isSelected(String tag) {
		TopBarIcon icon = mTagToIcon.get(tag);
		// Unknown tags report false.
		return icon != null ? icon.isSelected() : false;
	}	
	
	/**
	 * Add icon to top bar
	 * @param icon The TopBarIcon object to add
	 */
	public void addIcon(TopBarIcon  icon) {	

		// Add this icon onto the top bar
		TopBarIcon existingIcon = mTagToIcon.get(icon.getTag());
		// Remove existing icon if one already exists with this tag
		if (existingIcon != null)
			removeIcon(icon.getTag());
		// Stored only after removeIcon, because removeIcon takes the old entry out of the map
		// along with its views.
		mTagToIcon.put(icon.getTag(), icon);

		// Add divider
		ImageView iconDivider = getDivider(icon.getTag());
		// Both views go in at index 0, divider first and then icon. Each icon therefore sits just
		// left of its divider, and the newest icon is leftmost.
		mIconAnchor.addView(iconDivider, 0);

		// Add icon
		mIconAnchor.addView(icon.getIcon(), 0);
		
	}

	/**
	 * Remove an icon and its divider from the top bar
	 * @param tag The tag associated with the icon
	 */
	public void removeIcon(String tag) {
		// An unknown tag is a no-op.
		TopBarIcon icon = mTagToIcon.remove(tag);
		if (icon != null) {
			// Remove divider
			View divider = mIconAnchor.findViewWithTag(icon.getTag());
			if (divider != null) {
				mIconAnchor.removeView(divider);
			}

			mIconAnchor.removeView(icon.getIcon());
		}

	}

	/**
	 * To programmatically set an icon selected/un-selected
	 * @param tag TopBarIcon tag associated with the icon
	 * @param select Whether to select or un-select
	 */
	public void setSelected(String tag, boolean select) {
		TopBarIcon icon = mTagToIcon.get(tag);
		if (icon != null) {
			icon.setSelected(select);
		}
	}
	
	/**
	 * Set default text of the top bar.
	 * @param defaultTitle The title that you wish to set.
	 */
	public void setDefaultTitle(String defaultTitle) {
		mDefaultTitleText = defaultTitle;
		// Shown at once, replacing any contextual title.
		setTopBarText(mDefaultTitleText);
	}
	
	/**
	 * Set context-specific title of the top bar; passing null shows the default title again.
	 * @param contextualTitle The title that you wish to set.
	 */
	public void setContextualTitle(String contextualTitle) {
		// Null falls back to the default title. If no default was ever set, the title text becomes
		// null.
		if (null == contextualTitle) {
			setTopBarText(mDefaultTitleText);
		} else {
			setTopBarText(contextualTitle);
		}
	}
	
	/**
	 * Show cross that closes the activity
	 * @param show Whether to show cross or not
	 */
	public void setCloseCross(boolean show) {
	
		// Requires the view to have been created, since the cross is looked up in the root view.
		ImageView cross = (ImageView)mRootView.findViewById(R.id.fragment_topbar_close_cross);
		cross.setVisibility(show ? View.VISIBLE : View.GONE);
		
		if (show) {
			cross.setClickable(true);
			cross.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// getActivity is null once the fragment is detached, so the click is only
					// logged then.
					Activity activity = (Activity)getActivity();
					if (activity != null) {
						activity.finish();
					} else {
						Log.e(LOG_TAG, "Clicked close cross but no activity to finish.");
					}
				}
			});
		} else {
			cross.setOnClickListener(null);
		}
	}
	
	/**
	 * Toggle display of overflow menu (i.e. if it isn't shown, pop it up, if it is, get rid of it)
	 */
	public void toggleOverflowMenu() {
		//  Only toggle items if we have them.
		if (mOverflowMenuShowing) {
			// The popup may already be cleared by its dismiss listener, so the reference is
			// checked before dismissing.
			if (mOverflowMenuPopup != null) {
				mOverflowMenuPopup.dismiss();			
			}
		} else {
			if ((mOverflowMenuItems == null) || (mOverflowMenuItems.size() == 0)) {
				Log.i(LOG_TAG, "No overflow items assigned.");
			} else {
				Activity activity = (Activity)getActivity();
				if (activity == null)
				{
					Log.e(LOG_TAG, "Cannot toggleOverflowMenu as activity is null.");
				} else {
					// A new menu is built on every opening, so changes to the item list take
					// effect the next time it opens.
					mOverflowMenuPopup = new OverflowMenu(activity);
					for (OverflowMenuItem item : mOverflowMenuItems) {
						mOverflowMenuPopup.addOverflowItem(item);
					}
					
					((OverflowMenuWindow) mOverflowMenuPopup).setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							// Clearing both fields lets the next toggle open a fresh menu,
							// whichever path caused the dismissal.
							mOverflowMenuPopup = null;
							mOverflowMenuShowing = false;
							mOverflowMenu.setImageDrawable(getResources().getDrawable(R.drawable.menu_button_up));
						}
					});
					mOverflowMenu.setImageDrawable(getResources().getDrawable(R.drawable.menu_button_down));
					mOverflowMenuPopup.show(mOverflowMenu);
					// The flag is set only after the popup is shown. If no activity is attached,
					// the flag stays false.
					mOverflowMenuShowing = true;
				}
			}
		}
	}		
	
	/**
	 * Set text in the top bar (i.e. center text)
	 * @param text Text to set into the top bar
	 */
	public void setTopBarText(String text) {
		// Stored even when the view does not exist yet; onCreateView and onResume apply the stored
		// text.
		mTitleText = text;
		if (mTitle != null)
			mTitle.setText(text);
	}
	
	/**
	 * Text of top bar (i.e. center text)
	 * @return The current top bar text
	 */
	public String getTopBarText() {
		return mTitleText;
	}	
	
	/**
	 * Reset all state, including icons
	 */
	public void resetState() {
		// Close menu if it's showing
		if (mOverflowMenuShowing && (mOverflowMenuPopup != null)) {
			// The dismiss listener resets the overflow state.
			mOverflowMenuPopup.dismiss();
		}		
		
		// Reset icons and their dividers
		for (TopBarIcon icon : mTagToIcon.values()) {
			// Each divider is found by the icon's tag because dividers are not kept in the map.
			mIconAnchor.removeView(icon.getIcon());
			
			View view = mIconAnchor.findViewWithTag(icon.getTag());
			if (view != null) {
				mIconAnchor.removeView(view);
			}
		}
		// The map is cleared after the loop, not inside it, so the values view is never modified
		// while being iterated.
		mTagToIcon.clear();
	}

	/** 
	 * Set image to top left
	 * @param image Bitmap to set
	 */
	public void setLeftImage(Bitmap image) {
		// Null hides the left image.
		if (image == null) {
			mLeftImage.setVisibility(View.GONE);
		} else {
			mLeftImage.setImageBitmap(image);
			mLeftImage.setVisibility(View.VISIBLE);
		}		
	}
	
	/**
	 * The overflow menu pops up when the user presses the menu button.  Specify the items in the 
	 * overflow menu here.
	 * @param items The overflow menu items to add.
	 */
	public void setOverflowItems(List<OverflowMenuItem> items) {
		// An empty list is turned into null so every check treats "no items" the same way. The
		// list is stored by reference, not copied.
		if (items != null && items.size() == 0)
			items = null;
		mOverflowMenuItems = items;
	}
	
	/**
	 * Returns a new list holding the requested common overflow items.
	 */
	public static List<OverflowMenuItem> addCommonOverflowItems(final Context context, 
																boolean bugReports,
																boolean settings, 
																boolean keypad) {
		// Items are added in the order bug report, settings, keypad. If every flag is false the
		// list is empty, and setOverflowItems turns that into null. The click listeners capture
		// the given context.
		List<OverflowMenuItem> items = new ArrayList<OverflowMenuItem>();
		if (bugReports) {
			items.add(new OverflowMenuItem(context.getString(R.string.menu_bug_report), new OnTopBarFragmentOverflowMenuItemListener() {
				@Override public void onItemClick(String tag) {
					UserActionUtilities.goToBugReportActivity(context);
				}
			}));
		}				
		if (settings) {
			items.add(new OverflowMenuItem(context.getString(R.string.menu_settings), new OnTopBarFragmentOverflowMenuItemListener() {
				@Override public void onItemClick(String tag) {
					UserActionUtilities.goToSettingsActivity(context);
				}
			}));
		}
		if (keypad) {
			items.add(new OverflowMenuItem(context.getString(R.string.menu_key_pad), new OnTopBarFragmentOverflowMenuItemListener() {
				@Override public void onItemClick(String tag) {
					UserActionUtilities.goToKeypad(context);
				}
			}));
		}
		return items;
	}
	
	/**
	 * 
	 * An object representing a top bar icon, to help with styling.
	 * 
	 */
	public static class TopBarIcon {
		
		/**
		 * Created in the constructor by initIcon and never replaced.
		 */
		private ImageButton mIcon;
		
		/**
		 * Also used by the fragment for divider padding, so icons and dividers get matching
		 * padding.
		 */
		private static final int ICON_PADDING_DIP = 3;
		
		private Drawable mPressedDrawable;
		private Drawable mUnpressedDrawable;
		private String mTag;
		
		private View.OnClickListener mListener;	
		private boolean mSelected = false;
		
		private Context mContext;
		
		/**
		 * Constructor for a TopBarIcon
		 * @param context The context used to create the icon
		 * @param unpressedDrawable The drawable that gets shown when the icon is not pressed
		 * @param pressedDrawable The drawable that gets shown when the icon is pressed
		 * @param tag A tag to assign to the icon
		 * @param listener A click listener - note that this will automatically set the icon
		 * to 'selected' when pressed - and setSelected should be used when 'selection' states of the 
		 * icon need to be changed.
		 */
		public TopBarIcon(Context context, Drawable unpressedDrawable, Drawable pressedDrawable, String tag, View.OnClickListener listener) {
			mContext = context;
			mListener = listener;
			mUnpressedDrawable = unpressedDrawable;
			mPressedDrawable = pressedDrawable;
			mTag = tag;
			initIcon();
		}

		/**
		 * Get tag associated with this icon
		 * @return Tag associated with this icon
		 */
		public String getTag() {
			return mTag;
		}

		/**
		 * Pressed drawable
		 * @return Drawable
		 */
		public Drawable getPressedDrawable() {
			return mPressedDrawable;
		}

		/**
		 * Unpressed drawable
		 * @return Drawable
		 */
		public Drawable getUnpressedDrawable() {
			return mUnpressedDrawable;
		}	

		/**
		 * Return click listener
		 * @return Click listener (cannot be null)
		 */
		public View.OnClickListener getListener() {
			// Must be non-null: the icon's click handler calls it without a check.
			return mListener;
		}

		/**
		 * ImageButton of the icon itself
		 * @return ImageButton
		 */
		public ImageButton getIcon() {
			return mIcon;
		}
		
		public boolean isSelected() {
			return mSelected;
		}

		/** 
		 * Set the selection state and show the matching drawable
		 * @param selected Whether the icon is selected
		 */
		public void setSelected(boolean selected) {
			// Only changes the state and drawable; the click listener is not called.
			mSelected = selected;
			if (mSelected) {
				mIcon.setImageDrawable(mPressedDrawable);
			} else {
				mIcon.setImageDrawable(mUnpressedDrawable);
			}
		}

		/**
		 * Initialises the ImageButton object
		 */
		private void initIcon() {
			final float densityPixel = mContext.getResources().getDisplayMetrics().density;
			int densityPadding = (int)(ICON_PADDING_DIP * densityPixel);
			mIcon = new ImageButton(mContext);
			mIcon.setImageDrawable(mUnpressedDrawable);
			mIcon.setLayoutParams(new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
			// Set the area around the air to change the background
			mIcon.setPadding(densityPadding, densityPadding, densityPadding, densityPadding);
			mIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// Transparent so only the drawable shows; pressed feedback comes from the touch
			// listener.
			mIcon.setBackgroundColor(BACKGROUND_TRANSPARENT);
			mIcon.setOnTouchListener(new PushAnimationTouchListener(PushAnimationTouchListener.ButtonStyle.ICON));

			// Set handler for click	      
			mIcon.setOnClickListener(new View.OnClickListener() {
				// Selection is flipped before the callback, so the listener sees the new state
				// through isSelected.
				@Override
				public void onClick(View v) {
					// Set the state of the button to selected/unselected
					setSelected(!mSelected);
					// Call back
					mListener.onClick(v);				
				}

			});
		}		
	}

	// ---------------------------------- Menu-related Classes ----------------------------------------------
	
	public static interface OnTopBarFragmentOverflowMenuItemListener {
		
		/** 
		 * When the item is clicked. 
		 * @param title Title of menu item.
		 */
		public void onItemClick(String title);
	}
}
