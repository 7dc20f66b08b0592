/*
 * A dialog preference for picking one of four fixed sounds, stored as the sound's raw resource ID
 * int. mValue holds the working choice. It is set from storage in onSetInitialValue and changed by
 * taps in the dialog list. OK persists it and Cancel reloads it from storage.
 * updateSelectionDisplay maps mValue back to a row in mSounds, so it can check that list row and
 * show the sound's name in the preference's summary widget. That works only for IDs that appear in
 * the table.
 */
package com.zalralix.telephony.uc.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.util.SoundsManager;
import com.zalralix.telephony.uc.util.UIUtilities;

public class SoundPreference extends DialogPreference {
    /**
     * The stored value is a resource ID, so this default only matches a row if MESSAGE_RECEIVED's
     * getRes() returns this same ID.
     */
    public static final int DEFAULT_VALUE = R.raw.message_received;

    /**
     * The order here is the row order of the dialog list, so a row position indexes straight into
     * this array.
     */
    private DisplayableSound[] mSounds = new DisplayableSound[] {
            new DisplayableSound(SoundsManager.Sound.MESSAGE_RECEIVED, R.string.sound_name_message_received),
            new DisplayableSound(SoundsManager.Sound.TONE_01, R.string.sound_name_tone_01),
            new DisplayableSound(SoundsManager.Sound.TONE_02, R.string.sound_name_tone_02),
            new DisplayableSound(SoundsManager.Sound.TONE_03, R.string.sound_name_tone_03)
    };

    private ArrayAdapter<DisplayableSound> mAdapter;
    private ListView mListView;
    private TextView mSelectedNameView;

    /**
     * Stays null until onSetInitialValue runs. updateSelectionDisplay checks for that.
     */
    private Integer mValue;

    public SoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setNegativeButtonText(R.string.cancel);
        setPositiveButtonText(R.string.ok);

        setDefaultValue(DEFAULT_VALUE);
        setWidgetLayoutResource(R.layout.text_pref_widget);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        UIUtilities.makeAllTextViewsWrap(view);

        mSelectedNameView = (TextView) view.findViewById(R.id.textview_name);
        updateSelectionDisplay();
    }

    @Override
    protected View onCreateDialogView() {
        // Notifications are switched off during the adds and fired once at the end, so the list
        // refreshes one time instead of once per sound.
        mAdapter = new ArrayAdapter<DisplayableSound>(getContext(), R.layout.sound_list_item, R.id.textview_name);
        mAdapter.setNotifyOnChange(false);
        for (int i = 0; i < mSounds.length; i++) {
            mAdapter.add(mSounds[i]);
        }
        mAdapter.notifyDataSetChanged();

        mListView = new ListView(getContext());
        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // This runs after the adapter and list exist, so the current value shows as checked when
        // the dialog opens.
        updateSelectionDisplay();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DisplayableSound selectedSound = mAdapter.getItem(position);
                mListView.setItemChecked(position, true);
                // A tap previews the sound and stages its ID in mValue, but nothing is saved until
                // OK is pressed.
                UCApplication.getSoundsManager().play(selectedSound.mSound);
                mValue = selectedSound.mSound.getRes();
            }
        });

        return mListView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // This persists the staged ID and refreshes the summary label to the new name.
                persistInt(mValue);
                updateSelectionDisplay();
                dialog.dismiss();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                // Cancel throws away the staged tap by reloading the saved value, falling back to
                // DEFAULT_VALUE.
                mValue = getPersistedInt(DEFAULT_VALUE);
                dialog.dismiss();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            mValue = getPersistedInt(DEFAULT_VALUE);
        } else {
            mValue = DEFAULT_VALUE;
        }
        updateSelectionDisplay();
    }

    /**
     * Does a linear search of mSounds for the row whose resource ID equals mValue. It checks that
     * row in the list and writes its name into the summary, skipping either view if it is not yet
     * created.
     */
    private void updateSelectionDisplay() {
        if (mValue != null) {

            int selectedPos = -1;
            for (int i = 0; i < mSounds.length; i++) {
                if (mSounds[i].mSound.getRes() == mValue) {
                    selectedPos = i;
                    break;
                }
            }

            // A stored ID that matches no row leaves both views unchanged instead of showing a
            // wrong name.
            if (selectedPos == -1) {
                return;
            }

            if (mListView != null) {
                mListView.setItemChecked(selectedPos, true);
            }

            if (mSelectedNameView != null) {
                mSelectedNameView.setText(mSounds[selectedPos].mNameResId);
            }
        }
    }

    private class DisplayableSound {
        public com.zalralix.telephony.uc.util.SoundsManager.Sound mSound;
        public int mNameResId;

        public DisplayableSound(com.zalralix.telephony.uc.util.SoundsManager.Sound sound, int nameId) {
            mSound = sound;
            mNameResId = nameId;
        }

        @Override
        public String toString() {
            // ArrayAdapter calls toString() for each row's text, so this yields the localized
            // sound name.
            return getContext().getString(mNameResId);
        }
    }
}
