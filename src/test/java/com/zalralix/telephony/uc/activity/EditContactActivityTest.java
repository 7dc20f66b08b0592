package com.zalralix.telephony.uc.activity;

import static com.zalralix.telephony.uc.activity.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.UCApplication;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Job 6: add, edit and delete a contact through EditContactActivity and the UC API stand-in. */
@RunWith(AppTestRunner.class)
public class EditContactActivityTest {

    @Test
    public void addedContactIsListedThenRenamedThenDeleted() throws Exception {
        SignedIn.as("GB", "07700 900701");
        MainListsActivity main = Robolectric.buildActivity(MainListsActivity.class).setup().get();

        // Add from the settings page's "add contact": a blank new contact.
        EditContactActivity add = open(ActivityTransitionManager.getInstance().makeTransition(main, "SCREEN_EDIT_CONTACT", null, null));
        type(add, R.id.edit_contact_given, "Ann");
        type(add, R.id.edit_contact_surname, "Lee");
        type(add, R.id.edit_contact_phones, "07700 900777");
        save(add, R.id.edit_contact_save);
        final UnifiedContact added = listed("Ann Lee");

        // Edit from the contact's details: the fields come from the server's full contact.
        Bundle args = new Bundle();
        args.putString("com.zalralix.telephony.uc.activity.EditContactActivity.userid", added.getContactId());
        EditContactActivity edit = open(ActivityTransitionManager.getInstance().makeTransition(main, "SCREEN_EDIT_CONTACT", null, args));
        waitFor(enabled(edit));
        assertEquals("Ann", text(edit, R.id.edit_contact_given));
        type(edit, R.id.edit_contact_given, "Anna");
        save(edit, R.id.edit_contact_save);
        assertEquals(added.getContactId(), listed("Anna Lee").getContactId());

        EditContactActivity delete = open(ActivityTransitionManager.getInstance().makeTransition(main, "SCREEN_EDIT_CONTACT", null, args));
        waitFor(enabled(delete));
        save(delete, R.id.edit_contact_delete);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UCApplication.getUCStore().getUnifiedContact(added.getContactId()) == null;
            }
        });
    }

    private static EditContactActivity open(Intent intent) {
        assertEquals(EditContactActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EditContactActivity.class, intent).setup().get();
    }

    private static void type(EditContactActivity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(EditContactActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Callable<Boolean> enabled(final EditContactActivity a) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.findViewById(R.id.edit_contact_save).isEnabled();
            }
        };
    }

    /** Clicks the button and waits until the screen closes on the server's answer. */
    private static void save(final EditContactActivity a, int button) throws Exception {
        a.findViewById(button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        });
    }

    /** Waits until the contact list's store (after the sync) holds the number under that name. */
    private static UnifiedContact listed(final String name) throws Exception {
        final UnifiedContact[] found = new UnifiedContact[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = UCApplication.getUCStore().getUnifiedContactByNumber("+447700900777");
                return found[0] != null && name.equals(found[0].getFullName());
            }
        });
        return found[0];
    }
}
