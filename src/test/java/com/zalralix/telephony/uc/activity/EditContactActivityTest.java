/*
 * Adds, renames and deletes one contact through EditContactActivity, checking each change on the
 * main list and in the contact store. open() builds the screen from the same transition intent the
 * app uses and waits for its save button to enable. click() taps a button and waits for the
 * activity to finish. shows() and find() poll the main window for a visible text, either appearing
 * or disappearing. The contact id captured after adding ties the edit, details and delete steps to
 * the same contact.
 */
package com.zalralix.telephony.uc.activity;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
        View list = main.getWindow().getDecorView();

        // Add as settings' "add contact" does: a blank new contact.
        EditContactActivity add = open(main, null);
        type(add, R.id.edit_contact_given, "Ann");
        type(add, R.id.edit_contact_surname, "Lee");
        // Two numbers, one a line: Enter starts the second line.
        TextView phones = (TextView) add.findViewById(R.id.edit_contact_phones);
        phones.append("07700 900777");
        // The Enter key event is sent between the two appends so the field holds two lines, one
        // per number.
        phones.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        phones.append("020 7946 0777");
        type(add, R.id.edit_contact_emails, "ann@example.org");
        click(add, R.id.edit_contact_save);
        waitFor(shows(list, "Ann Lee", true));
        // The id is looked up by the first number in its international form; every later step
        // addresses the contact by this id.
        String id = UCApplication.getUCStore().getUnifiedContactByNumber("+447700900777").getContactId();

        // Edit as the contact's details do: the fields come from the server's full contact.
        Bundle args = new Bundle();
        // The screen reads the contact to edit from this extra.
        args.putString("com.zalralix.telephony.uc.activity.EditContactActivity.userid", id);
        EditContactActivity edit = open(main, args);
        // Confirms that the given name was filled from the server's copy before the field is
        // changed.
        assertEquals("Ann", ((TextView) edit.findViewById(R.id.edit_contact_given)).getText().toString());
        type(edit, R.id.edit_contact_given, "Anna");
        click(edit, R.id.edit_contact_save);
        waitFor(shows(list, "Anna Lee", true));
        UnifiedContact renamed = UCApplication.getUCStore().getUnifiedContactByNumber("+447700900777");
        // The same id after the rename shows that the edit updated the contact rather than
        // creating a new one, and the second number still resolves to it.
        assertEquals(id, renamed.getContactId());
        assertEquals(id, UCApplication.getUCStore().getUnifiedContactByNumber("+442079460777").getContactId());

        // The edited contact's details open with its e-mail.
        Bundle page = new Bundle();
        page.putStringArray("unified_contact_id_list", new String[] { id });
        // The details screen takes a list of contact ids; here it holds one.
        Intent details = ActivityTransitionManager.getInstance().makeTransition(main, "SCREEN_CONTACT_DETAILS", null, page);
        UserActivity user = Robolectric.buildActivity(UserActivity.class, details).setup().get();
        waitFor(shows(user.getWindow().getDecorView(), "ann@example.org", true));

        // Reuses args to reopen the editor on the same contact, deletes it, then waits until its
        // name is gone from the list.
        click(open(main, args), R.id.edit_contact_delete);
        waitFor(shows(list, "Anna Lee", false));
    }

    /** Opens the screen as the app does; an existing contact is editable once it has downloaded. */
    private static EditContactActivity open(MainListsActivity main, Bundle args) throws Exception {
        // Going through the app's transition manager also checks that the screen name maps to this
        // activity.
        Intent intent = ActivityTransitionManager.getInstance().makeTransition(main, "SCREEN_EDIT_CONTACT", null, args);
        assertEquals(EditContactActivity.class.getName(), intent.getComponent().getClassName());
        final EditContactActivity a = Robolectric.buildActivity(EditContactActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.findViewById(R.id.edit_contact_save).isEnabled();
            }
        });
        return a;
    }

    /**
     * setText replaces the field's whole content, unlike the append used for the phone lines.
     */
    private static void type(EditContactActivity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Clicks the button and waits until the screen closes on the server's answer. */
    private static void click(final EditContactActivity a, int button) throws Exception {
        a.findViewById(button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // isFinishing turns true once the activity calls finish, so the wait ends only
                // after the screen has closed.
                return a.isFinishing();
            }
        });
    }

    private static Callable<Boolean> shows(final View root, final String text, final boolean shown) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Comparing with shown lets one helper wait for a text either to appear or to
                // vanish.
                return find(root, text) == shown;
            }
        };
    }

    private static boolean find(View v, String text) {
        // Matches only a visible TextView whose whole text is equal, searching depth first.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (find(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
