/*
 * Shows the bottom bar with its four tab buttons (contacts, call log, chat summary, keypad) and a
 * second row of conference buttons (video, voice, chat), and passes taps on them to the host
 * activity. One shared click handler marks the tapped tab as current by disabling its button, and
 * it notifies the activity unless the tap was simulated for a swipe. Tab selection made in code
 * (on resume, on entering multi mode, after a swipe) goes through selectButton, which fires a real
 * click so the same handler runs. setMultiMode switches which row is visible, and setUserSize
 * updates the conference row's labels and enabled state.
 */
package com.zalralix.telephony.uc.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.logging.Log;

public class BottomBarFragment extends Fragment {

    private Button mButtonContacts, mButtonChat, mButtonCallLog, mButtonKeypad, mButtonVideoConf, mButtonVoiceConf, mButtonChatConf;
    private LinearLayout mLayoutMulti, mLayoutTabs;
    private OnBottomBarFragmentListener mListener;
    /**
     * The tab that onResume reselects; it is updated inside the click handler, so it always
     * follows the last tab clicked in the UI or in code.
     */
    private Tab mCurrentTab = Tab.CONTACTS;
    // Set while a tab is selected by swiping, so the listener is not notified again
    private boolean mFromSwipe = false;

    public static final String FRAGMENT_PREFS = "BottomBarFragmentPreferences";
    public static final String LOG_TAG = "BottomBarFragment";

    public static enum Tab {
        CONTACTS, CALL_LOG, CHAT_SUMMARY, KEYPAD;
    }

    /**
     * Implemented by the host activity and set in onAttach; the four tab callbacks fire on user
     * taps, and the three conference callbacks fire on every tap of their buttons.
     */
    public interface OnBottomBarFragmentListener {
        public void onContactListClick();
        public void onCallLogClick();
        public void onChatClick();
        public void onChatConferenceClick();
        public void onKeypadClick();
        public void onVideoConferenceClick();
        public void onVoiceConferenceClick();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_bottombar, container, false);

        mButtonContacts = (Button) view.findViewById(R.id.fragment_bottombar_contacts);
        mButtonChat = (Button) view.findViewById(R.id.fragment_bottombar_chat);
        mButtonCallLog = (Button) view.findViewById(R.id.fragment_bottombar_recent);
        mButtonKeypad = (Button) view.findViewById(R.id.fragment_bottombar_keypad);
        mButtonVideoConf = (Button) view.findViewById(R.id.fragment_bottombar_multi_video);
        mButtonVoiceConf = (Button) view.findViewById(R.id.fragment_bottombar_multi_call);
        mButtonChatConf = (Button) view.findViewById(R.id.fragment_bottombar_multi_chat);

        mLayoutMulti = (LinearLayout) view.findViewById(R.id.fragment_bottombar_conf_layout);
        mLayoutTabs = (LinearLayout) view.findViewById(R.id.fragment_bottombar_tab_layout);

        // Shared by all seven buttons and told apart by view id, so a new button needs its own
        // case here as well as a setOnClickListener call below.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab cases disable the tapped button and record the tab before they notify, so
                // the listener already sees the new selection; conference cases change no tab
                // state and ignore mFromSwipe.
                switch (v.getId()) {
                    case R.id.fragment_bottombar_contacts:
                        disableButton(mButtonContacts);
                        mCurrentTab = Tab.CONTACTS;

                        if (!mFromSwipe)
                            mListener.onContactListClick();
                        break;
                    case R.id.fragment_bottombar_chat:
                        disableButton(mButtonChat);
                        mCurrentTab = Tab.CHAT_SUMMARY;

                        if (!mFromSwipe)
                            mListener.onChatClick();
                        break;
                    case R.id.fragment_bottombar_recent:
                        disableButton(mButtonCallLog);
                        mCurrentTab = Tab.CALL_LOG;

                        if (!mFromSwipe)
                            mListener.onCallLogClick();
                        break;
                    case R.id.fragment_bottombar_keypad:
                        disableButton(mButtonKeypad);
                        mCurrentTab = Tab.KEYPAD;

                        if (!mFromSwipe)
                            mListener.onKeypadClick();
                        break;
                    case R.id.fragment_bottombar_multi_video:
                        mListener.onVideoConferenceClick();
                        break;
                    case R.id.fragment_bottombar_multi_call:
                        mListener.onVoiceConferenceClick();
                        break;
                    case R.id.fragment_bottombar_multi_chat:
                        mListener.onChatConferenceClick();
                        break;
                }

                // Cleared after every click, including conference clicks, so the swipe flag only
                // ever suppresses the one click it was set for.
                mFromSwipe = false;
            }
        };

        mButtonContacts.setOnClickListener(listener);
        mButtonChat.setOnClickListener(listener);
        mButtonCallLog.setOnClickListener(listener);
        mButtonKeypad.setOnClickListener(listener);
        mButtonVoiceConf.setOnClickListener(listener);
        mButtonVideoConf.setOnClickListener(listener);

        // When group chat is off, the chat conference button is hidden and gets no listener, but
        // setUserSize still updates its text and enabled state.
        if (Branding.ENABLE_GROUP_CHAT)
            mButtonChatConf.setOnClickListener(listener);
        else
            mButtonChatConf.setVisibility(View.GONE);

        return view;
    }

    /**
     * Goes through performClick so tab state, button state and listener callbacks all come from
     * the one click handler instead of being duplicated here.
     */
    private void selectButton(Tab tab) {
        switch (tab) {
            case CONTACTS:
                mButtonContacts.performClick();
                break;
            case CHAT_SUMMARY:
                mButtonChat.performClick();
                break;
            case CALL_LOG:
                mButtonCallLog.performClick();
                break;
            case KEYPAD:
                mButtonKeypad.performClick();
                break;
            default:
                Log.e(LOG_TAG, "Unrecognised tab " + tab.name());
        }
    }

    /**
     * Entering multi mode first selects the contacts tab, which also notifies the listener, then
     * shows the conference row in place of the tabs; leaving it only swaps the rows back and keeps
     * the current tab.
     */
    public void setMultiMode(boolean isInMultiMode) {
        if (isInMultiMode) {
            selectButton(Tab.CONTACTS);
            mLayoutMulti.setVisibility(View.VISIBLE);
            mLayoutTabs.setVisibility(View.GONE);
        }
        else {
            mLayoutMulti.setVisibility(View.GONE);
            mLayoutTabs.setVisibility(View.VISIBLE);

        }
    }

    /**
     * With zero users the conference buttons show their bare labels and are disabled; otherwise
     * each label gets the count appended, e.g. newSize 3 turns the voice button into its voip
     * string followed by " (3)".
     */
    public void setUserSize(int newSize) {
        if (newSize == 0) {
            mButtonVoiceConf.setText(R.string.voip);
            mButtonVideoConf.setText(R.string.video);
            mButtonChatConf.setText(R.string.chat);

            mButtonVoiceConf.setEnabled(false);
            mButtonVideoConf.setEnabled(false);
            mButtonChatConf.setEnabled(false);
        }
        else {
            mButtonVoiceConf.setText(getActivity().getString(R.string.voip) + " (" + newSize + ")");
            mButtonVideoConf.setText(getActivity().getString(R.string.video) + " (" + newSize + ")");
            mButtonChatConf.setText(getActivity().getString(R.string.chat) + " (" + newSize + ")");

            mButtonVoiceConf.setEnabled(true);
            mButtonVideoConf.setEnabled(true);
            mButtonChatConf.setEnabled(true);
        }
    }

    /**
     * The flag must be set before selectButton, because the click it triggers reads the flag and
     * then clears it, so the button updates but the listener is not called back for a change the
     * swipe already made.
     */
    public void invokeButtonFromSwipe(Tab tab) {
        mFromSwipe = true;
        selectButton(tab);
    }

    /**
     * Re-enables all four tab buttons and then disables only the given one, so exactly one tab is
     * disabled and that one marks the selection; conference buttons are left alone.
     */
    private void disableButton(Button button) {
        mButtonContacts.setEnabled(true);
        mButtonChat.setEnabled(true);
        mButtonCallLog.setEnabled(true);
        mButtonKeypad.setEnabled(true);
        button.setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the highlight for mCurrentTab after the view is recreated; mFromSwipe is false
        // here, so the listener is notified of that tab again.
        selectButton(mCurrentTab);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the callback interface; otherwise a new
            // ClassCastException naming the activity's class is thrown, so a wrong host fails when
            // the fragment attaches.
            mListener = (OnBottomBarFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("The activity " + activity.getLocalClassName() + " does not implement the fragment callbacks.");
        }
    }
}
