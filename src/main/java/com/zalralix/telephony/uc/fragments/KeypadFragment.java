/*
 * Implements a phone dialling keypad fragment. Touches on digit, symbol and control buttons become
 * edits of one static text buffer, and the LCD EditText mirrors that buffer; a Handler drives
 * hold-to-repeat. Once the text reaches three characters, a CursorLoader searches phone rows
 * joined to users for those digits in order, the rows are narrowed to contiguous matches, and the
 * first match or a match count is shown under the keypad. Pressing call builds a list of call
 * methods from branding flags and from whether the number maps to an app user, then acts at once
 * or asks in a dialog. The host activity must implement OnKeypadFragmentListener; it is attached
 * in onAttach and is told of key presses, back and started calls.
 */
package com.zalralix.telephony.uc.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.contacts.PhoneNumber;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.contacts.UserFilter;
import com.zalralix.telephony.uc.core.RageShake;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.gsm.GsmCallLogger;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.uielements.CircledUserLayout;
import com.zalralix.telephony.uc.uielements.FontedTextView;
import com.zalralix.telephony.uc.uielements.KeypadPushAnimationTouchListener;
import com.zalralix.telephony.uc.util.StringUtilities;
import com.zalralix.telephony.uc.util.UserActionUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment is also its own loader callback: doContactLookup passes `this` to the
 * LoaderManager, so onCreateLoader and onLoadFinished run here for the contact search.
 */
public class KeypadFragment extends Fragment implements
         LoaderManager.LoaderCallbacks<Cursor>
{
    public static final String FRAGMENT_PREFS    = "KeypadFragmentPreferences";

    /**
     * Argument keys written by newInstance and read in onCreateView. A missing key keeps the
     * default: LCD shown, all keys enabled and lookup on.
     */
    public static final String KEY_SHOW_LCD = "show_lcd";

    public static final String KEY_DISABLE_NON_DTMF_KEYS = "disable_non_dtmf_keys";

    public static final String LOG_TAG = "KeypadFragment";

    /**
     * Delay before a held key first repeats; after that it repeats every KEY_REPEAT_RATE_MS.
     * Holding 3 for 800 ms enters it at 0, 500 and 700 ms.
     */
    public static final int    KEY_REPEAT_DELAY_MS       = 500;

    public static final int    KEY_REPEAT_RATE_MS        = 200;

    /**
     * Action strings for the control keys. Any other mapped string, such as a digit, '#', '*' or
     * '+', is inserted into the text as typed.
     */
    private static final String KEYPAD_CALL  = "CALL";
    private static final String KEYPAD_DELETE     = "DEL";

    private static final String KEYPAD_ADD   = "ADD";

    private static final String KEYPAD_BACK  = "BACK";

    /**
     * Tag of the nested contact list fragment, used to find and remove the previous list before a
     * new one is added.
     */
    private static final String    CONTACT_LOOKUP_LIST_TAG = "contact_lookup_list_nested_fragment";

    /**
     * Loader id for the contact search. The same id is restarted for each new query, so a new
     * search replaces the previous one.
     */
    public static final int    LOADER_ID_KEYPAD_SEARCH = 1800;

    /**
     * Maximum length of the keypad text, read from resources in onCreateView. It is 0 until then,
     * and being static it holds the last value read by any instance.
     */
    public static int              KEYPAD_MAX_CHARS;

    /**
     * The keypad text itself. It is static, so it survives view recreation and is shared by every
     * instance. The EditText only mirrors it: every edit path writes here first and then copies it
     * into the view.
     */
    private static String          sKeypadText    = "";

    private View                   mRootView;

    public static final String KEY_DISABLE_CONTACT_LOOKUP = "disable_contact_lookup";

    private Context                mContext;

    private Handler                mHandler;

    /**
     * The pending repeat task for the key held down. Only one is kept; it is removed before a new
     * one is posted and when the touch ends.
     */
    private Runnable               mKeyRepeatTimeout;

    private EditText               mEditTextInput;

    private View                   mDeleteButton;

    /**
     * Maps each button view to its action string, so one shared touch listener can tell which key
     * it was called for.
     */
    private Map<View, String> mButtons;

    /**
     * Label vertical offsets in pixels, converted in onCreateView from 0 dp and 22 dp for the
     * current screen density.
     */
    public static float            START_OFFSET;

    public static float            END_OFFSET;

    /**
     * One listener per button style. KeypadTouchListener hands the style to its animating
     * superclass and routes every touch event to doButtonClick.
     */
    private View.OnTouchListener   slideyButtonTouchListener = new KeypadTouchListener(KeypadPushAnimationTouchListener.ButtonType.SLIDEY_BUTTON);
    private View.OnTouchListener   nonSlideyButtonTouchListener = new KeypadTouchListener(KeypadPushAnimationTouchListener.ButtonType.NON_SLIDEY_BUTTON);
    private View.OnTouchListener   bottomButtonTouchListener = new KeypadTouchListener(KeypadPushAnimationTouchListener.ButtonType.BOTTOM_BUTTON);
    private View.OnTouchListener   callButtonTouchListener     = new KeypadTouchListener(KeypadPushAnimationTouchListener.ButtonType.CALL_BUTTON);
    private View.OnTouchListener   delButtonTouchListener = new KeypadTouchListener(KeypadPushAnimationTouchListener.ButtonType.DEL_BUTTON);

    /**
     * Set from the fragment arguments in onCreateView. With the LCD hidden, key presses are
     * reported but never stored in the text.
     */
    private boolean                mLcdShowing             = true;

    private boolean                mIsContactLookupDisabled = false;
    private boolean                mIsNonDtmfDisabled = false;

    /**
     * Contacts from the latest completed lookup, one per matching phone row, in the loader's
     * times_called order. tryCall treats the first entry as the contact being dialled.
     */
    private ArrayList<UnifiedContact>       mSearchResults;

    /**
     * False until the first lookup calls initLoader; later lookups must call restartLoader.
     * initLoader on an existing id reuses that loader and would not rebuild the query from the new
     * text.
     */
    private boolean                mContactLookupLoaderInited = false;

    private ImageButton            mContactLookupMoreButton;

    /**
     * Set in onAttach from the host activity, which must implement the interface.
     */
    private OnKeypadFragmentListener mListener;

    /**
     * Call methods that tryCall may offer. Branding.KEYPAD_CALL_OPTIONS decides which appear and
     * in what order, subject to the feature flags and the ucid check there.
     */
    public enum PhoneSelectionList
    {
        CALLBACK,
        VOIPOUT,
        SMS,
        PHONE_CALL,
        VOIP_CALL,
        VIDEO_CALL
    }

    /**
     * Passed to onKeypadCallClick to say how the keypad number was dialled; app voice and video
     * calls are not reported through it.
     */
    public enum CallType { SMS, CALL, VOIPOUT, CALLBACK };

    /**
     * Use this factory method to create a new instance of this
     * fragment.
     *
     * @param showLcd       If false the LCD (number text box) is not displayed
     * @param disableNonDtmfKeys    If true then call and back keys are disabled
     * @param disableContactLookup  If true then contact look-up not done
     * @return A new instance of fragment KeypadFragment.
     */
    public static KeypadFragment newInstance( boolean showLcd, boolean disableNonDtmfKeys, boolean disableContactLookup)
    {
        KeypadFragment fragment = new KeypadFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_SHOW_LCD, showLcd);
        args.putBoolean(KEY_DISABLE_CONTACT_LOOKUP, disableContactLookup);
        args.putBoolean(KEY_DISABLE_NON_DTMF_KEYS, disableNonDtmfKeys);
        fragment.setArguments(args);
        return fragment;
    }

    public KeypadFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The Handler binds to the thread running onCreate, the UI thread, so repeat tasks posted
        // to it can touch views directly.
        mHandler = new Handler();
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Kept for the app voice and video calls started from handleOptionSelect.
        mContext = inflater.getContext();

        mRootView = inflater.inflate(R.layout.fragment_keypad_rga, container, false);

        mButtons = new HashMap<View, String>();

        //Digits
        String[] alphabet = { "+","", "abc","def","ghi","jkl","mno","pqrs","tuv","wxyz"};

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // applyDimension multiplies by the display density, so 22 dp becomes 33 px at density 1.5.
        START_OFFSET = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0f,metrics);
        END_OFFSET = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,22f,metrics);

        // Must be set before any key press, because addInputCharacter compares the text length
        // against it.
        KEYPAD_MAX_CHARS = getResources().getInteger(R.integer.keypad_max_chars);

        // Numeric buttons
        for (int i = 0; i < 10; i++)
        {
            // Button ids are looked up by name ("button0" .. "button9")
            final View v = mRootView.findViewById(getResources().getIdentifier("button"+i, "id", getActivity().getPackageName()));
            // A button missing from the layout is only logged, so a layout may leave keys out.
            if (v != null)
            {
                mButtons.put(v, String.valueOf(i));
                v.setOnTouchListener(slideyButtonTouchListener);
                final FontedTextView keypadLabel = (FontedTextView)v.findViewById(R.id.button_label_text);

                keypadLabel.setText(String.valueOf(i));
                // From Honeycomb the label is moved with setTranslationY. Older versions lack it,
                // so a short TranslateAnimation with fillAfter holds the label at the same offset,
                // and the default colour is applied when that animation ends.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    keypadLabel.setTranslationY(START_OFFSET);
                    keypadLabel.setTextColor(getResources().getColor(R.color.keypad_button_fg_default));
                }else{
                    Animation slideAnimation = new TranslateAnimation(0, 0, 0, START_OFFSET);
                    slideAnimation.setDuration(101);
                    slideAnimation.setFillAfter(true);
                    slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationStart(Animation animation){}
                        @Override public void onAnimationEnd(Animation animation){
                            keypadLabel.setTextColor(getResources().getColor(R.color.keypad_button_fg_default));
                        }
                        @Override public void onAnimationRepeat(Animation animation){}
                    });
                    keypadLabel.startAnimation(slideAnimation);
                }

                final FontedTextView keypadAlphabetLabel = (FontedTextView)(FontedTextView)v.findViewById(R.id.button_alphabet_text);

                // The alphabet array is indexed by the digit, so the 0 key shows "+" and the 1 key
                // shows nothing.
                keypadAlphabetLabel.setText(alphabet[i]);
            }
            else
            {
                Log.w(LOG_TAG, "Couldn't find button " + i);
            }
        }

        // Non-numeric buttons

        String[] buttonNames = { "call", "hash", "plus", "star", "back", "del", "add"};
        // buttonNames, actionNames and listeners are parallel arrays. Index i gives the id suffix,
        // the action string and the touch style; for example, index 5 maps keypad_del to DEL with
        // the delete-button style.
        String[] actionNames = { KEYPAD_CALL,  "#", "+", "*", KEYPAD_BACK, KEYPAD_DELETE,KEYPAD_ADD};
        View.OnTouchListener [] listeners = { callButtonTouchListener,  nonSlideyButtonTouchListener, nonSlideyButtonTouchListener, nonSlideyButtonTouchListener, bottomButtonTouchListener, delButtonTouchListener,bottomButtonTouchListener};

        for (int i = 0; i < buttonNames.length; i++)
        {
            final View v = mRootView.findViewById(getResources().getIdentifier("keypad_"+buttonNames[i], "id", getActivity().getPackageName()));
            if (v != null)
            {
                mButtons.put(v, actionNames[i]);
                v.setOnTouchListener(listeners[i]);
            }
            else
            {
                Log.w(LOG_TAG, "Couldn't find button " + buttonNames[i]);
            }
        }

        mEditTextInput = (EditText)mRootView.findViewById(R.id.keypad_text);
        // The same view is registered above as the DEL key; here it is kept so its visibility can
        // follow whether there is text.
        mDeleteButton = mRootView.findViewById(R.id.keypad_del);

        mContactLookupMoreButton = (ImageButton)mRootView.findViewById(R.id.fragment_keypad_search_result_more_button);

        // The LCD's long-press menu is built in onCreateContextMenu and handled in
        // onContextItemSelected.
        registerForContextMenu(mEditTextInput);

        //Check arguments
        if( getArguments() != null )
        {
            Bundle args = getArguments();

            // Each flag changes only when its key is present with the non-default value, so
            // missing arguments keep the field initialisers.
            if( args.containsKey(KEY_SHOW_LCD) )
            {
                if( args.getBoolean( KEY_SHOW_LCD ) == false )
                {
                    mLcdShowing = false;
                }
            }
            if( args.containsKey(KEY_DISABLE_NON_DTMF_KEYS) )
            {
                if( args.getBoolean( KEY_DISABLE_NON_DTMF_KEYS ) == true )
                {
                    mIsNonDtmfDisabled = true;
                }
            }
            if( args.containsKey(KEY_DISABLE_CONTACT_LOOKUP) )
            {
                if( args.getBoolean( KEY_DISABLE_CONTACT_LOOKUP ) == true )
                {
                    mIsContactLookupDisabled = true;
                }
            }

        }

        if( !mLcdShowing )
        {
            mRootView.findViewById(R.id.fragment_keypad_lcd_display_layout).setVisibility(View.GONE);
        }
        if( mIsNonDtmfDisabled )
        {
            // Only call and back are disabled. ADD and the character keys stay active, so a
            // DTMF-only pad still sends digits.
            disableButton(mRootView.findViewById(R.id.keypad_call));
            disableButton(mRootView.findViewById(R.id.keypad_back));
        }
        if( mIsContactLookupDisabled )
        {
            // GONE removes the result area from the layout, while INVISIBLE below keeps its space
            // reserved until a lookup fills it.
            mRootView.findViewById(R.id.fragment_keypad_search_result_layout).setVisibility(View.GONE);
            mRootView.findViewById(R.id.fragment_keypad_search_result_user_cell_framelayout).setVisibility(View.GONE);
        }else{
            //Keep the search result hidden until a lookup has produced one
            mRootView.findViewById(R.id.fragment_keypad_search_result_layout).setVisibility(View.INVISIBLE);
            mRootView.findViewById(R.id.fragment_keypad_search_result_user_cell_framelayout).setVisibility(View.INVISIBLE);
        }

        return mRootView;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Restore previous EditText value
        final String text = sKeypadText;
        mEditTextInput.setText(text);
        mEditTextInput.setSelection(text.length());
        updateDeleteButtonVisibility();

        //Get the users who match the input for this view
        doContactLookup();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Clears anything added by the superclass, so the menu holds exactly copy, paste and
        // clear; onContextItemSelected matches items by their titles.
        menu.clear();
        menu.setHeaderTitle(getString(R.string.select_an_action));
        menu.add(getString(R.string.copy));
        menu.add(getString(R.string.paste));
        menu.add(getString(R.string.clear));
    }

    @SuppressWarnings("deprecation")
    @Override
    @SuppressLint("NewApi")
    public boolean onContextItemSelected(MenuItem item)
    {
        if( item.getTitle().equals(getString(R.string.copy)) )
        {
            Log.i(LOG_TAG, "Keypad Context menu copy");

            ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the whole keypad text, whatever is selected in the EditText.
            clipboard.setText(sKeypadText);
            Toast.makeText(getActivity(), R.string.copied_to_clipboard,
                    Toast.LENGTH_SHORT).show();

        }
        else if (item.getTitle().equals(getString(R.string.paste)) )
        {
            Log.i(LOG_TAG, "Keypad Context menu paste");

            ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // An absent clipboard or empty clip leaves the text untouched and still consumes the
            // menu event.
            if( clipboard == null || clipboard.getText() == null || clipboard.getText().length() == 0 )
            {
                //Nothing to paste on clipboard
                return true;
            }

            String s = clipboard.getText().toString();

            //Only add the digits and common IVR symbols from the pasted text!
            sKeypadText = s.trim().replaceAll("[^0-9\\+\\*#]", "");

            mEditTextInput.setText(sKeypadText);
            mEditTextInput.setSelection(sKeypadText.length());
        }
        else if (item.getTitle().equals(getString(R.string.clear)))
        {
            Log.i(LOG_TAG, "Keypad Context menu clear");
            sKeypadText = "";
            mEditTextInput.setText("");
        }
        else
        {
            Log.e(LOG_TAG, "Unknown context item selected: " + item.getTitle());
        }
        // Runs for every item, so the delete button matches the text after copy, paste or clear.
        updateDeleteButtonVisibility();
        return true;
    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // A host that does not implement the listener fails here with a message naming the
            // activity, rather than later on the first key press.
            mListener = (OnKeypadFragmentListener)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("The activity "
                                         + activity.getLocalClassName()
                                         + " does not implement the fragment callbacks.");
        }

    }

    /**
     * Removing the touch listener is what stops the key: key actions come only from
     * KeypadTouchListener.onTouch, not from click handling.
     */
    private void disableButton(View button)
    {
        button.setClickable(false);
        button.setEnabled(false);
        button.setOnTouchListener(null);
    }

    private class KeypadTouchListener extends KeypadPushAnimationTouchListener
    {
        public KeypadTouchListener(KeypadPushAnimationTouchListener.ButtonType type)
        {
            super(type);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            super.onTouch(view, motionEvent);
            // The action string comes from mButtons, which onCreateView fills for every view it
            // gives one of these listeners.
            doButtonClick(view, motionEvent.getAction(), mButtons.get(view));
            // Returning true claims the gesture, so the later ACTION_UP or ACTION_CANCEL also
            // reaches this listener and stops the key repeat.
            return true;
        }
    }


    /**
     * Accepts only a tel: data string, which is percent-decoded and sanitised before it replaces
     * the keypad text. It runs no lookup or caret update; onResume does both when the view next
     * resumes.
     */
    public void populateFromIntent(Intent i)
    {
        // Get number, if it is one
        String callee = i.getDataString();

        if (callee != null && callee.startsWith("tel:"))
        {
            callee = Uri.decode(callee);
            final String keypadInput = StringUtilities.getSanitisedNumber(callee);
            sKeypadText = keypadInput;
            if (mEditTextInput != null)
            {
                mEditTextInput.setText(sKeypadText);
            }
        }
        else
        {
            Log.w(LOG_TAG, "Unexpected VIEW/DIAL Intent not in tel: format.");
        }
    }

    private void doButtonClick(final View v, final int event, final String action)
    {
        // Only press, release and cancel matter here; move events are passed to the animation
        // superclass and otherwise ignored.
        if (event == MotionEvent.ACTION_DOWN)
        {
            // Button clicked.
            // Do this action, and prep for key repeat if required.

            doAction(action);

            // A new press cancels any repeat still pending from a previous key, so two keys never
            // repeat at once.
            if (mKeyRepeatTimeout != null)
                mHandler.removeCallbacks(mKeyRepeatTimeout);

            mKeyRepeatTimeout = new Runnable() {
                public void run() {

                    // Holding 0 past the first delay acts once: the 0 just typed is deleted from
                    // before the caret and '+' is inserted, so 44 followed by a held 0 gives 44+.
                    // This branch does not reschedule itself.
                    if ("0".equals(action)) {

                        // Holding zero replaces it with a +
                        doAction(KEYPAD_DELETE);
                        doAction("+");

                    } else if (!KEYPAD_CALL.equals(action) && !KEYPAD_BACK.equals(action) && !KEYPAD_ADD.equals(action)) {

                        // Other keys repeat, at a faster rate than the initial keypress
                        doAction(action);
                        // The task reposts itself, so digits, '#', '*' and DEL keep repeating
                        // until the touch ends; CALL, BACK and ADD never repeat.
                        mHandler.postDelayed(mKeyRepeatTimeout, KEY_REPEAT_RATE_MS);
                    }
                }
            };
            // The first repeat waits the longer delay, so a normal tap gives exactly one action.
            mHandler.postDelayed(mKeyRepeatTimeout, KEY_REPEAT_DELAY_MS);
        }
        else if (event == MotionEvent.ACTION_UP || event == MotionEvent.ACTION_CANCEL)
        {
            // Button released OR touch cancelled.
            // Stop any further key repeat.

            if (mKeyRepeatTimeout != null)
                mHandler.removeCallbacks(mKeyRepeatTimeout);
        }
    }

    private void doAction(String action)
    {
        Log.v(LOG_TAG, "doAction " + action);

        int newCaretPosition;

        if (action.equals(KEYPAD_CALL))
        {
            tryCall();
        }
        else if (action.equals(KEYPAD_DELETE))
        {
            // Each text-changing branch first edits sKeypadText, then copies it to the EditText
            // and moves the caret, because setText would otherwise leave the caret at the start.
            newCaretPosition = deleteInputCharacter();
            mEditTextInput.setText(sKeypadText);            //Update the edittext
            mEditTextInput.setSelection(newCaretPosition);   //Set the cursor to where it should be in the edit text
            doContactLookup();
        }
        else if (action.equals(KEYPAD_BACK))
        {
            mListener.onKeypadBackClick();
        }
        else if (action.equals(KEYPAD_ADD))
        {
            final Activity activity = getActivity();
            if (activity != null)
            {
                // Opens contact editing with the current keypad text, even if it is empty.
                UserActionUtilities.goToEditContactActivity(activity, sKeypadText);
            }
        }
        else
        {
            //All other typical keypad button was pressed
            newCaretPosition = addInputCharacter(action);
            mEditTextInput.setText(sKeypadText);            //Update the edittext
            mEditTextInput.setSelection(newCaretPosition);   //Set the cursor to where it should be in the edit text
            // The listener gets the key even when addInputCharacter left the text unchanged, as
            // with the LCD hidden or the text full, so presses still reach the host.
            mListener.onKeypadKeyClick(action.charAt(0));
            doContactLookup();
        }

        // Runs after every action, including call and back, so the delete key always reflects the
        // current text.
        updateDeleteButtonVisibility();
    }

    private void updateDeleteButtonVisibility()
    {
        // The delete key is GONE when the text is empty and visible once it holds a character.
        final int deleteButtonVis = sKeypadText.length() > 0 ? View.VISIBLE : View.GONE;
        mDeleteButton.setVisibility(deleteButtonVis);
    }

    /**
     * Attempts to add the given string to the input field. If the threshold for the input
     * length has yet to be reached and there is no selection, it is inserted at the cursor.
     *
     * @param input   the text to add to the input field
     * @return  the position of the end of the input text OR
     *          the current position of the cursor if the input wasn't added.
     */
    private int addInputCharacter(String input)
    {
        int newPosition;

        // With the LCD hidden nothing is stored, so the text never grows and the keypad only
        // reports keys to the listener.
        if (!mLcdShowing || sKeypadText.length() >= KEYPAD_MAX_CHARS)
        {
            newPosition = mEditTextInput.getSelectionStart();
        }
        else
        {
            final int startPos = mEditTextInput.getSelectionStart();
            final int endPos = mEditTextInput.getSelectionEnd();

            // Text is inserted only when the selection is empty. For text 123 with the caret at 2,
            // input 9 gives 1293 and returns 3.
            if (startPos == endPos)
            {
                final StringBuilder sb = new StringBuilder(sKeypadText);
                sb.insert(startPos, input);
                sKeypadText = sb.toString();
            }

            // The caret is read before the EditText is updated, so it is the position where the
            // input went in.
            newPosition = mEditTextInput.getSelectionStart() + input.length();
        }

        return newPosition;
    }

    /**
     * Updates the keypad text (sKeypadText) to reflect the deletion of the character before
     * the cursor. Nothing is deleted if there is a selection in the EditText.
     *
     * @return  the position of the cursor after the deletion, i.e. one behind the cursor,
     *          or 0 if nothing was deleted.
     */
    private int deleteInputCharacter()
    {
        // For 1234 with the caret at 4, the text becomes 123 and 3 is returned. With the caret at
        // 0 or a selection, nothing changes and 0 is returned.
        int newPosition = 0;

        if (sKeypadText.length() > 0)
        {
            final int editTextStartSelection = mEditTextInput.getSelectionStart();
            final int editTextEndSelection = mEditTextInput.getSelectionEnd();
            final StringBuilder st = new StringBuilder(sKeypadText);

            // The bounds check also guards against a caret beyond the stored text, which can
            // happen if the EditText and sKeypadText differ.
            if (editTextStartSelection == editTextEndSelection &&
                editTextStartSelection <= sKeypadText.length() && editTextStartSelection > 0)
            {
                st.deleteCharAt(editTextStartSelection - 1);
                sKeypadText = st.toString();
                newPosition = editTextStartSelection - 1;
            }
        }
        return newPosition;
    }

    private void doContactLookup()
    {
        if( !mIsContactLookupDisabled )
        {
            // Fewer than three characters hides the result area, so 12 shows nothing and 123
            // starts a search.
            if( sKeypadText.length() < 3 )
            {
                mRootView.findViewById(R.id.fragment_keypad_search_result_layout).setVisibility(View.INVISIBLE);
                mRootView.findViewById(R.id.fragment_keypad_search_result_user_cell_framelayout).setVisibility(View.INVISIBLE);
            }
            else
            {
                // onCreateLoader reads sKeypadText, so a restart builds the query from the current
                // text.
                if( mContactLookupLoaderInited )
                {
                    getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_KEYPAD_SEARCH, null, this);
                }
                else
                {
                    mContactLookupLoaderInited = true;
                    getActivity().getSupportLoaderManager().initLoader(LOADER_ID_KEYPAD_SEARCH, null, this);
                }
            }
        }

    }

    private void tryCall()
    {
        // Nothing is offered for empty text or once the fragment is detached from its activity.
        if (sKeypadText == null || sKeypadText.length() == 0 || getActivity() == null)
            return;

        final UnifiedContact uc;
        String uCallId = null;
        if (mSearchResults != null && mSearchResults.size() > 0) {
            // The first search result is taken as the contact, whether or not its number equals
            // the typed text.
            uc = mSearchResults.get(0);
            List<PhoneNumber> numbers = mSearchResults.get(0).getPhoneNumbers();
            if (numbers != null) {
                for (PhoneNumber num : numbers) {
                    // A number counts as an app user's only if it has a non-empty ucid and its
                    // sanitised uri or textual form equals the sanitised keypad text. If several
                    // numbers match, the last one wins.
                    if (num.getUcid() != null && num.getUcid().length() > 0) {
                        if (StringUtilities.getSanitisedNumber(sKeypadText).equals(StringUtilities.getSanitisedNumber(num.getUri())) ||
                            StringUtilities.getSanitisedNumber(sKeypadText).equals(StringUtilities.getSanitisedNumber(num.getTextualNumber()))) {
                            uCallId = num.getUcid();
                        }
                    }
                }
            }
        } else {
            uc = null;
        }

        final String fUcid = uCallId;
        final List<String> options = new ArrayList<String>();

        // Options appear in the order of Branding.KEYPAD_CALL_OPTIONS; SMS and phone call are
        // always added when listed.
        for (int i = 0; i < Branding.KEYPAD_CALL_OPTIONS.length; i++)
        {
            switch (Branding.KEYPAD_CALL_OPTIONS[i])
            {
                case CALLBACK:  if (Branding.ENABLE_CALLBACK) options.add(getString(R.string.user_phone_callback));  break;
                case VOIPOUT:   if (Branding.ENABLE_VOIPOUT) options.add(getString(R.string.user_phone_wifitophone));  break;
                case SMS:       options.add(getString(R.string.user_phone_sms)); break;
                case PHONE_CALL:options.add(getString(R.string.user_phone_call)); break;
                // Video and app calls are offered only when a ucid was found, so the number must
                // belong to an app user.
                case VIDEO_CALL:    if (fUcid != null) options.add(getString(R.string.user_phone_video_call)); break;
                case VOIP_CALL: if (fUcid != null) options.add(getString(R.string.user_app_call)); break;
                default:       Log.e(LOG_TAG, "Unrecognised PhoneSelectionList param: " + PhoneSelectionList.values()[i].name()); break;
            }
        }


        // A single option is carried out directly. Zero or several options show the dialog; with
        // zero it holds only the cancel button.
        if (options.size() == 1)
        {
            handleOptionSelect(options.get(0), uc, fUcid);
        }
        else
        {
            // number has multiple options, so display an options dialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            final String title = getString(R.string.alert_how_to_call);
            builder.setTitle(title);

            final UnifiedContact contact = uc;
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Guards against an index outside the option list built above.
                    if (which >= options.size())
                    {
                        Log.e(LOG_TAG, "Selected index is out of PhoneSelectionList range: " + which);
                    }
                    else
                    {
                        // Get the selection
                        final String selection = (String)options.get(which);

                        final Activity activity = getActivity();
                        // The dialog can outlive the fragment's attachment, so the activity is
                        // checked again when a choice arrives.
                        if (activity == null)
                        {
                            Log.e(LOG_TAG, "Null activity onClick.");
                        }
                        else
                        {
                            handleOptionSelect(selection, contact, fUcid);
                        }
                    }
                }
            };
            final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
            {
                @Override public void onClick(DialogInterface dialog, int which){}
            };

            final String cancel = getString(R.string.cancel);
            builder.setNegativeButton(cancel, cancelListener);

            final String[] items = options.toArray(new String[options.size()]);
            builder.setItems(items, listener);
            final AlertDialog alert = builder.create();
            RageShake.getInstance().registerDialog(alert);
            alert.show();
        }
        // Logged whether or not a call or dialog followed.
        Log.d(LOG_TAG, "Try calling " + sKeypadText);
    }

    private void handleOptionSelect(final String option, final UnifiedContact contact, final String ucallId)
    {
        // The text is checked again because the dialog choice may come after the text was cleared.
        if( sKeypadText == null || sKeypadText.length() == 0 )
        {
            Log.w(LOG_TAG, "Cannot execute: number is null.");
        }
        else
        {
            final Activity activity = getActivity();
            // Options are matched by their labels, so these strings must be the same resources
            // tryCall adds. SMS, GSM call, voipout and callback also notify the listener with the
            // matching CallType.
            if (option.equals(getString(R.string.user_phone_sms)))
            {
                Log.event(Log.EventTag.USER, "onClick,keypad,sms");
                UserActionUtilities.launchSmsIntent(activity, sKeypadText,"");
                mListener.onKeypadCallClick(sKeypadText, CallType.SMS);
            }
            else if (option.equals(getString(R.string.user_phone_call)))
            {
                Log.event(Log.EventTag.USER, "onClick,keypad,gsmCall");
                UserActionUtilities.launchCallIntent(activity, sKeypadText, true);
                final GsmCallLogger gsmLogger = new GsmCallLogger(activity, sKeypadText, null);
                gsmLogger.listenForCall();
                mListener.onKeypadCallClick(sKeypadText, CallType.CALL);
            }
            else if (option.equals(getString(R.string.user_phone_wifitophone)))
            {
                Log.event(Log.EventTag.USER, "onClick,keypad,voipout");
                // The branding flag is checked again; with the flag off, choosing the option does
                // nothing.
                if (Branding.ENABLE_VOIPOUT)
                {
                    UserActionUtilities.doVoipout(activity, sKeypadText, "");
                    mListener.onKeypadCallClick(sKeypadText, CallType.VOIPOUT);
                }
            }
            else if (option.equals(getString(R.string.user_phone_callback)))
            {
                Log.event(Log.EventTag.USER, "onClick,keypad,callback");
                if (Branding.ENABLE_CALLBACK)
                {
                    // Spaces are stripped from the number only for callback.
                    UserActionUtilities.doCallback(activity, activity, sKeypadText.replace(" ", ""), null);
                    mListener.onKeypadCallClick(sKeypadText, CallType.CALLBACK);
                }
            }
            else if (option.equals(getString(R.string.user_app_call)))
            {
                Log.event(Log.EventTag.USER, "onClick,keypad,voipCall");
                // These options are offered only when tryCall found a ucid, which means contact is
                // the first search result and not null.
                UserActionUtilities.doVoipCall(mContext, contact, ucallId, PhoneCall.Type.VOICE);
            }
            else if (option.equals(getString(R.string.user_phone_video_call)))
            {
                Log.event(Log.EventTag.USER, "onClick,keypad,videoCall");
                UserActionUtilities.doVoipCall(mContext, contact, ucallId, PhoneCall.Type.VIDEO);
            }
            else
            {
                Log.w(LOG_TAG, "displayPhoneInviteOptions: unknown selection " + option);
            }
        }
    }

    /**
     * The number is sanitised before storing. If the fragment is not resumed, only the shared text
     * changes, and the view catches up in onResume.
     */
    public void setNumber(String number)
    {
        final String sanitisedNumber = StringUtilities.getSanitisedNumber(number);
        sKeypadText = sanitisedNumber;
        if (isResumed())
        {
            //Update the UI if called after the view has been already been made; otherwise onResume does it
            if (mEditTextInput != null)
            {
                mEditTextInput.setText(sKeypadText);    //Update the edittext
                mEditTextInput.setSelection(sKeypadText.length());   //Set the cursor to where it should be in the edit text
                doContactLookup();
            }
        }
    }

    /**
     * Static, so it can clear the shared text without an instance; views are not touched until the
     * next onResume.
     */
    public static void clearNumber()
    {
        sKeypadText = "";
    }

    private SpannableString getSpanFor(PhoneNumber number, final String searchQuery, final int labelColour)
    {
        SpannableString span;
        // Tries the textual number first, then the sanitised uri, and returns the first span that
        // matches.
        for( int numToTry = 0; numToTry < 2; numToTry++ )
        {
            String textNumber;
            if( numToTry == 1 )
            {
                textNumber = StringUtilities.getSanitisedNumber(number.getUri());
            }else{
                textNumber = number.getTextualNumber();
            }

            // Work out the non-digit spacing needed to match this number to the query.
            span = new SpannableString(textNumber);
            // Builds a pattern from the query's digits with \D* between characters, so "123" gives
            // 1\D*2\D*3, which matches "(12) 3" and highlights "12) 3".
            final String nonDigits = "\\D*";
            final StringBuilder regex = new StringBuilder();
            for (int i = 0; i < searchQuery.length(); i++)
            {
                final char c = searchQuery.charAt(i);
                // Non-digit query characters are dropped but still add a separator, so "*12" gives
                // \D*1\D*2.
                if (Character.isDigit(c))
                    regex.append(c);

                if (i < searchQuery.length() - 1)
                    regex.append(nonDigits);
            }

            // Highlight the section of this number which matches the query.
            final Pattern p = Pattern.compile(regex.toString());
            final Matcher m = p.matcher(textNumber);
            if (m.find())
            {
                // Only the first match is coloured. The span uses the root view's resources, so
                // the view must exist when this runs.
                span.setSpan(new ForegroundColorSpan(mRootView.getResources().getColor(labelColour)), m.start(), m.end(), 0);
                return span;
            }else{
                // The error is logged only after both forms fail; a textual mismatch alone falls
                // through to the uri.
                if( numToTry == 1 )
                {
                    Log.e(LOG_TAG, "Number "+textNumber+" does not match query "+searchQuery);
                }
            }
        }

        return null;
    }

    private void setContactLookupResult(final UnifiedContact contact, final String searchQuery, final int numMatches)
    {
        // Name and number colours are reset on every result, because the multi-match branch
        // colours part of the text differently.
        final TextView name = (TextView)mRootView.findViewById(R.id.fragment_keypad_search_result_user_cell_name);
        name.setTextColor(mRootView.getResources().getColor(R.color.keypad_name));

        final TextView number = (TextView)mRootView.findViewById(R.id.fragment_keypad_search_result_user_cell_number_match);
        number.setTextColor(mRootView.getResources().getColor(R.color.keypad_number));

        String numberToFill = null;

        final List<PhoneNumber> numbers = contact.getPhoneNumbers();
        // More than one match shows a count instead of a contact. The count is a sum of phone
        // numbers, so one contact with two matching rows counts twice.
        if( numMatches > 1 )
        {
            mContactLookupMoreButton.setVisibility(View.VISIBLE);
            SpannableString span = new SpannableString(getString(R.string.keypad_results, numMatches) );
            // The number of characters coloured equals the digit count of numMatches, so 12
            // colours the first two characters; this assumes the string starts with the count.
            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.keypad_name)), 0, Integer.toString(numMatches).length(), 0);
            number.setText(span);
            name.setText("");
            mRootView.findViewById(R.id.fragment_keypad_search_result_user_cell_framelayout).setVisibility(View.INVISIBLE);
        }
        else if( numbers != null )
        {
            mContactLookupMoreButton.setVisibility(View.GONE);

            // A single match shows the contact's photo and name and the highlighted first number,
            // which becomes the number a click fills in.
            CircledUserLayout circlerPhoto = (CircledUserLayout)mRootView.findViewById(R.id.circled_user);
            circlerPhoto.setUser(contact);

            name.setText(contact.getFullName());
            SpannableString span = getSpanFor(numbers.get(0), searchQuery, R.color.keypad_number_highlight);
            if( span != null )
            {
                number.setText(span);
                // The displayed number text is later passed to setNumber, which sanitises it
                // before it replaces the keypad text.
                numberToFill = span.toString();

                mRootView.findViewById(R.id.fragment_keypad_search_result_user_cell_framelayout).setVisibility(View.VISIBLE);
            }

        }

        // The result area is shown in both branches, even when the single number could not be
        // highlighted.
        mRootView.findViewById(R.id.fragment_keypad_search_result_layout).setVisibility(View.VISIBLE);

        final String fNumberToFill = numberToFill;
        // Each result replaces the click listeners, so a click always acts on the latest lookup's
        // numbers and count.
        mRootView.findViewById(R.id.fragment_keypad_search_result_layout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if( numMatches > 1 )
                {

                    //Keypad search result is clicked for multiple matching contacts
                    Fragment memberListFragment = getChildFragmentManager().findFragmentByTag( CONTACT_LOOKUP_LIST_TAG );
                    // Any earlier list is removed first, so repeated clicks never stack nested
                    // list fragments.
                    if (memberListFragment != null)
                    {
                        getChildFragmentManager().beginTransaction().remove(memberListFragment).commit();
                    }

                    // Sorting reorders mSearchResults in place, which changes which contact
                    // tryCall later treats as first.
                    Collections.sort(mSearchResults);
                    memberListFragment =
                            ContactListDialogFragment.newInstance(true, new UserFilter(null,null, null), null, null, null, false, true, false, false, null,
                                    mSearchResults, true, false, false
                            );

                    getChildFragmentManager().beginTransaction().add(memberListFragment, CONTACT_LOOKUP_LIST_TAG ).commit();
                }else{
                    //Keypad search result is clicked for single matching contact
                    if( fNumberToFill != null )
                    {
                        setNumber(fNumberToFill);
                    }
                }
            }
        });

        // The user cell's click fills in the number directly, in the single-match case only.
        mRootView.findViewById(R.id.fragment_keypad_search_result_user_cell_framelayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Keypad search result is clicked for single matching contact
                if( fNumberToFill != null )
                {
                    setNumber(fNumberToFill);
                }
            }
        });
    }

    /**
     * Check that the number returned is actually related to the number
     * entered by the user: either the textual number or the URI number,
     * once sanitised, must contain the keypad text.
     */
    private boolean isValidQueryResult(final String keypadText, final String namedText, final String otherText)
    {
        // The caller passes keypadText already sanitised. The LIKE query allows gaps between
        // digits but this check needs an unbroken run: for 123, a stored 1203 passes %1%2%3% and
        // is dropped here unless its sanitised form contains 123.
        return ((namedText != null && StringUtilities.getSanitisedNumber(namedText).contains(keypadText))
                || (otherText != null && StringUtilities.getSanitisedNumber(otherText).contains(keypadText)));
    }

    public CharSequence getUserText(final UnifiedContact uc)
    {
        // Gives the contact's first number highlighted against the current keypad text in the dark
        // highlight colour, or null if the contact has no numbers or neither form matches.
        if( uc != null &&
            uc.getPhoneNumbers() != null && uc.getPhoneNumbers().size() != 0 )
        {
            return getSpanFor(uc.getPhoneNumbers().get(0), sKeypadText, R.color.keypad_number_highlight_dark);
        }else{
            return null;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The query is built from the text at the moment the loader is created or restarted.
        final String search = sKeypadText;

        final StringBuilder textMatch = new StringBuilder();
        // Each typed character is wrapped in wildcards, so 123 gives %1%2%3%, matching those
        // digits in order with anything between them.
        textMatch.append("%");
        for (int i = 0; i < search.length(); i++)
        {
            textMatch.append(search.charAt(i));
            textMatch.append("%");
        }

        final String partialMatchArg = textMatch.toString();

        // The same pattern is tried on the uri and the textual number, and only rows with
        // is_unrecognised_contact 0 are kept.
        final String filterWhereClause = "(uri LIKE ?  OR text LIKE ? ) AND is_unrecognised_contact = ?";

        final CursorLoader c = new CursorLoader(
            getActivity(),
            UCContentProvider.CONTENT_URI_PHONES_JOINED_USERS,
            new String[]{"full_name", "users.users_contact_id", "is_uc_user", "pic_url", "presence", "has_fb", "network_code", "text", "uri", "tel_ucid"},
            filterWhereClause,
            new String[]{partialMatchArg, partialMatchArg, String.valueOf(0)},
            "times_called DESC");

        return c;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        if( data == null || data.getCount() <= 0 )
        {
            mRootView.findViewById(R.id.fragment_keypad_search_result_layout).setVisibility(View.INVISIBLE);
            mRootView.findViewById(R.id.fragment_keypad_search_result_user_cell_framelayout).setVisibility(View.INVISIBLE);
        }else{
            data.moveToFirst();

            // Each index is looked up by column name; the projection's "users.users_contact_id"
            // comes back as users_contact_id, and a missing column throws here.
            final int id_index = data.getColumnIndexOrThrow("users_contact_id");
            final int fullname_index = data.getColumnIndexOrThrow("full_name");
            final int text_index = data.getColumnIndexOrThrow("text");
            final int uri_index = data.getColumnIndexOrThrow("uri");
            final int ucid_index = data.getColumnIndexOrThrow("tel_ucid");
            final int isUcUser_index = data.getColumnIndexOrThrow("is_uc_user");
            final int picUrl_index = data.getColumnIndexOrThrow("pic_url");
            final int presence_index = data.getColumnIndexOrThrow("presence");
            final int hasFb_index = data.getColumnIndexOrThrow("has_fb");
            final int networkCode_index = data.getColumnIndexOrThrow("network_code");

            UnifiedContact uc;

            mSearchResults = new ArrayList<UnifiedContact>();

            // Sanitised once outside the loop and compared against every row.
            final String sanitisedKeypadText = StringUtilities.getSanitisedNumber(sKeypadText);

            while(!data.isAfterLast())
            {
                if( isValidQueryResult(sanitisedKeypadText, data.getString(text_index), data.getString(uri_index)) )
                {
                    // One contact is built per row, so a person with two matching numbers appears
                    // twice, each time with one number.
                    uc = new UnifiedContact(data.getString(id_index), data.getString(fullname_index));
                    // Stored integer flags map to true only when they equal 1.
                    uc.setUcUser( (data.getInt(isUcUser_index)==1)?(true):(false) );
                    uc.setHasFacebook( (data.getInt(hasFb_index)==1)?(true):(false) );
                    uc.setPictureURL(data.getString(picUrl_index));
                    uc.setNetworkCode(data.getString(networkCode_index));
                    uc.setPresence((data.getInt(presence_index)==1)?(UnifiedContact.Presence.ONLINE):(UnifiedContact.Presence.OFFLINE ));

                    PhoneNumber n = new PhoneNumber(data.getString(text_index));
                    n.setUri(data.getString(uri_index));
                    n.setUcid(data.getString(ucid_index));
                    uc.addPhoneNumber(n);

                    mSearchResults.add(uc);
                }

                data.moveToNext();
            }

            Log.i(LOG_TAG, "Searched "+sKeypadText+" got "+mSearchResults.size()+" matches");

            // Rows may all fail the contiguity check, leaving an empty list even though the cursor
            // had data.
            if( mSearchResults.size() > 0 )
            {
                int numMatches = 0;
                for( UnifiedContact u : mSearchResults )
                {
                    // Sums phone numbers across all results; this total decides between the
                    // single-contact and the count display.
                    numMatches += u.getPhoneNumbers().size();
                }
                // The first result follows the loader's times_called order.
                setContactLookupResult(mSearchResults.get(0), sKeypadText, numMatches);
            }else{
                mRootView.findViewById(R.id.fragment_keypad_search_result_layout).setVisibility(View.INVISIBLE);
                mRootView.findViewById(R.id.fragment_keypad_search_result_user_cell_framelayout).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Nothing is released here; mSearchResults and the shown result stay as they were.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader)
    {

    }

    /**
     * Implemented by the host activity. onKeypadKeyClick gets the first character of each
     * character key pressed; back and the four phone call types arrive through the other two
     * methods.
     */
    public interface OnKeypadFragmentListener
    {
        public void onKeypadKeyClick(char keyCode);
        public void onKeypadBackClick();
        public void onKeypadCallClick(String number, CallType type);
    }
}
