/*
 * Lets the user create or edit a contact's name, phone numbers and e-mail addresses as free text,
 * one entry per line. onUCCreate picks the mode from the userid extra. In edit mode the full
 * DetailedUnifiedContact is loaded through EditContactV2 before saving is allowed, while a new
 * contact starts from a placeholder, optionally prefilled from JSON. Saving rebuilds the contact
 * from the text fields and submits it, and the EditContactListener callbacks then refill the form,
 * report errors, or trigger a contact sync and finish the activity.
 */
package com.zalralix.telephony.uc.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.base.UCFragmentActivity;
import com.zalralix.telephony.uc.contacts.DetailedUnifiedContact;
import com.zalralix.telephony.uc.contacts.EmailAddress;
import com.zalralix.telephony.uc.contacts.PhoneNumber;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.ucapi.contactsv2.ContactSyncThread;
import com.zalralix.telephony.uc.ucapi.contactsv2.EditContactV2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a contact (blank, or prefilled from the contact_json extra) or edits the stored contact
 * named by the userid extra: name, phone numbers and e-mail addresses, saved or deleted through
 * EditContactV2. The contact list shows the change after the next sync.
 */
public class EditContactActivity extends UCFragmentActivity implements EditContactV2.EditContactListener {

    private static final String LOG_TAG = "EditContactActivity";

    /**
     * Optional JSON object, read only for a new contact, whose fields prefill the form.
     */
    public static final String EXTRA_CONTACT_JSON = "com.zalralix.telephony.uc.activity.EditContactActivity.contact_json";
    /**
     * User id of a stored contact to edit; when it is present, edit mode is chosen and the JSON
     * extra is ignored.
     */
    public static final String EXTRA_USER_ID = "com.zalralix.telephony.uc.activity.EditContactActivity.userid";

    private EditText mGiven;
    private EditText mSurname;
    private EditText mPhones;
    private EditText mEmails;
    private View mSaveButton;
    private View mDeleteButton;

    private EditContactV2 mEditContact;
    /**
     * The stored contact being edited, which deleteContact receives; it is null for a new contact.
     */
    private UnifiedContact mContact;
    /**
     * The working copy that onSaveClick fills in. For an existing contact it stays null until
     * onFullContactDownloaded, which is why saving starts disabled.
     */
    private DetailedUnifiedContact mDetailedContact;
    /**
     * Set only on the create path; it decides whether the "created" toast is shown on success.
     */
    private boolean mNewContact = false;

    @Override
    protected void onUCCreate(Bundle savedInstanceState) {
        setContentView(R.layout.edit_contact);

        mGiven = (EditText) findViewById(R.id.edit_contact_given);
        mSurname = (EditText) findViewById(R.id.edit_contact_surname);
        mPhones = (EditText) findViewById(R.id.edit_contact_phones);
        mEmails = (EditText) findViewById(R.id.edit_contact_emails);
        mSaveButton = findViewById(R.id.edit_contact_save);
        mDeleteButton = findViewById(R.id.edit_contact_delete);

        String token = LoginManager.getInstance().getUcapiToken();
        String country = LoginManager.getInstance().getCountryCode(this);
        String userId = getIntent().getStringExtra(EXTRA_USER_ID);

        if (userId != null) {
            mContact = UCApplication.getUCStore().getUnifiedContact(userId);
            // An id that is missing from the local store ends the activity, because there is
            // nothing to edit.
            if (mContact == null) {
                Log.e(LOG_TAG, "No contact with id " + userId);
                finish();
                return;
            }

            // Saving waits for the full contact, so the edit is made on the server's fields
            mSaveButton.setEnabled(false);
            mDeleteButton.setVisibility(View.VISIBLE);
            mEditContact = new EditContactV2(this, mContact, token, country, this);
            // The reply arrives through onFullContactDownloaded or onError.
            mEditContact.requestDetailedContact();
        } else {
            mNewContact = true;
            mEditContact = new EditContactV2(this, token, country, this);
            // The placeholder id carries the current time in milliseconds, so ids made in
            // different milliseconds differ.
            mDetailedContact = new DetailedUnifiedContact("DUMMY_ID" + System.currentTimeMillis());

            String json = getIntent().getStringExtra(EXTRA_CONTACT_JSON);
            if (json != null) {
                try {
                    // Unreadable JSON is only logged, and the form still opens.
                    mDetailedContact.addFieldsFromJson(new JSONObject(json));
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Cannot read contact json: " + e);
                }
            }
            showContact(mDetailedContact);
        }
    }

    @Override
    protected void onUCResume() {
        // nothing
    }

    @Override
    protected void onUCPause() {
        // nothing
    }

    public void onSaveClick(View view) {
        String given = mGiven.getText().toString().trim();
        String surname = mSurname.getText().toString().trim();

        List<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
        // Each non-blank trimmed line becomes one number; blank lines are dropped, and numbers
        // removed from the text are absent from the new list.
        for (String line : mPhones.getText().toString().split("\n")) {
            line = line.trim();
            if (line.length() > 0) {
                // A number that is kept keeps its type, network and UC user
                PhoneNumber number = new PhoneNumber(line);
                for (PhoneNumber old : mDetailedContact.getDetailedPhoneNumbers()) {
                    // Matching is on exact text and the loop has no break, so the last non-deleted
                    // match wins. With an old "555 1234", the line "555 1234" reuses it while
                    // "5551234" makes a new PhoneNumber; a line entered twice adds the same object
                    // twice.
                    if (!old.isDeleted() && line.equals(old.getTextualNumber())) {
                        number = old;
                    }
                }
                numbers.add(number);
            }
        }

        List<EmailAddress> emails = new ArrayList<EmailAddress>();
        for (String line : mEmails.getText().toString().split("\n")) {
            line = line.trim();
            if (line.length() > 0) {
                // An e-mail that is kept keeps its type
                EmailAddress email = new EmailAddress(line);
                for (EmailAddress old : mDetailedContact.getDetailedEmailAddresses()) {
                    // Same exact-text matching as for numbers, compared against the address.
                    if (!old.isDeleted() && line.equals(old.getAddress())) {
                        email = old;
                    }
                }
                emails.add(email);
            }
        }

        mDetailedContact.replaceName(given, surname);
        // The full name joins both parts and is trimmed, so given "Ann" with an empty surname
        // gives "Ann".
        mDetailedContact.setDetailedFullName((given + " " + surname).trim());
        mDetailedContact.setNumbers(numbers);
        mDetailedContact.setEmails(emails);
        // The whole contact is edited here; no links are split off
        mDetailedContact.setEditedContact(true);

        // The buttons stay disabled while the request runs, so a second tap cannot submit twice;
        // onError turns them back on.
        setButtonsEnabled(false);
        mEditContact.setDetailedContact(mDetailedContact);
        mEditContact.submitEditedContact();
    }

    public void onDeleteClick(View view) {
        // setVisibility(VISIBLE) is called only in edit mode, where mContact is set.
        setButtonsEnabled(false);
        mEditContact.deleteContact(mContact);
    }

    @Override
    public void onFullContactDownloaded(final DetailedUnifiedContact detailedUnifiedContact) {
        // View changes go through runOnUiThread, so they reach the UI thread whichever thread
        // calls back.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDetailedContact = detailedUnifiedContact;
                showContact(detailedUnifiedContact);
                // Saving is possible from here on, because mDetailedContact now holds the server's
                // fields.
                setButtonsEnabled(true);
            }
        });
    }

    @Override
    public void onError(int error, final String message) {
        Log.e(LOG_TAG, "Edit contact error " + error + ": " + message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(EditContactActivity.this, message, Toast.LENGTH_LONG).show();
                // The buttons come back only once a full contact is held, so a failed download
                // leaves the form blocked.
                setButtonsEnabled(mDetailedContact != null);
            }
        });
    }

    @Override
    public void onContactEdited(UnifiedContact updatedContact) {
        // A sync is requested before finishing so the contact list picks up the change.
        UCApplication.getContactSyncThread().notifyFor(ContactSyncThread.InterruptedReason.SYNC);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a newly created contact gets a confirmation toast; an edit just closes the
                // activity.
                if (mNewContact) {
                    Toast.makeText(EditContactActivity.this, R.string.chat_contact_created, Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        });
    }

    private void setButtonsEnabled(boolean enabled) {
        mSaveButton.setEnabled(enabled);
        mDeleteButton.setEnabled(enabled);
    }

    /**
     * Fills the fields from the contact's first name (or full name) and its numbers and e-mails,
     * one per line.
     */
    private void showContact(DetailedUnifiedContact contact) {
        String given = "";
        String surname = "";
        // Only the first non-deleted structured name is shown.
        for (DetailedUnifiedContact.DetailedName name : contact.getDetailedNames()) {
            if (!name.isDeleted()) {
                given = name.getGiven();
                surname = name.getSurname();
                break;
            }
        }
        // When there is neither a given name nor a surname, the first non-deleted full name goes
        // into the given field and the surname stays empty, so full name "Ann Lee" shows as given
        // "Ann Lee".
        if (TextUtils.isEmpty(given) && TextUtils.isEmpty(surname)) {
            for (DetailedUnifiedContact.DetailedFullName name : contact.getDetailedFullNames()) {
                if (!name.isDeleted()) {
                    given = name.getFullName();
                    break;
                }
            }
        }
        mGiven.setText(given);
        mSurname.setText(surname);

        StringBuilder phones = new StringBuilder();
        for (PhoneNumber number : contact.getDetailedPhoneNumbers()) {
            if (!number.isDeleted()) {
                phones.append(number.getTextualNumber()).append('\n');
            }
        }
        // Numbers are listed one per line so onSaveClick can split them back, and trimming drops
        // the trailing newline.
        mPhones.setText(phones.toString().trim());

        StringBuilder emails = new StringBuilder();
        for (EmailAddress email : contact.getDetailedEmailAddresses()) {
            // Deleted entries and null addresses are left out of the e-mail field.
            if (!email.isDeleted() && email.getAddress() != null) {
                emails.append(email.getAddress()).append('\n');
            }
        }
        mEmails.setText(emails.toString().trim());
    }
}
