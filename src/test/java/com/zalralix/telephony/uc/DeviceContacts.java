/*
 * Serves a fake device address book to code under test. Tests call install, which registers this
 * provider for the contacts authority and empties the book, then call add for each contact. query
 * builds a cursor from that static list, with columns chosen by the URI path asked for. Each
 * contact is stored as id, given name, family name, number and e-mail, with ids counting from 1 in
 * the order added. Writes are refused, so the book changes only through add.
 */
package com.zalralix.telephony.uc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Test helper: the phone's address book (ContactsContract), read-only, holding the contacts a
 * test adds. Register with install(); ContactSync reads contacts, names, numbers and e-mails.
 */
public class DeviceContacts extends ContentProvider {
    /**
     * Static, so add and query share it even though Robolectric creates the provider instance;
     * install clears it, so contacts must be added after install.
     */
    private static final List<String[]> CONTACTS = new ArrayList<String[]>();

    /** Registers the provider and empties the book. */
    public static void install() {
        CONTACTS.clear();
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    public static void add(String given, String family, String number, String email) {
        // The id is the list size plus one, so the third contact added gets "3"; the same id
        // string appears in every kind of row for that contact.
        CONTACTS.add(new String[]{String.valueOf(CONTACTS.size() + 1), given, family, number, email});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** One row per contact (or per number or e-mail), under the column names of the kind asked for. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String[] c : CONTACTS) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put(ContactsContract.Data.CONTACT_ID, c[0]);
            // The suffixes are checked before the /data prefix: a path ending in /phones or
            // /emails gets number or e-mail rows, any other /data path gets name rows, and
            // everything else gets the contact summary row.
            if (path.endsWith("/phones")) {
                row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, c[3]);
                row.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            } else if (path.endsWith("/emails")) {
                row.put(ContactsContract.CommonDataKinds.Email.ADDRESS, c[4]);
                row.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
            } else if (path.startsWith("/data")) {
                row.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, c[1]);
                row.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, c[2]);
            } else {
                row.put(ContactsContract.Contacts._ID, Long.valueOf(c[0]));
                row.put(ContactsContract.Contacts.LOOKUP_KEY, "lookup" + c[0]);
                row.put(ContactsContract.Contacts.DISPLAY_NAME, c[1] + " " + c[2]);
                row.put(ContactsContract.Contacts.IN_VISIBLE_GROUP, 1);
                // 0 for a contact added with a null number, else 1.
                row.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, c[3] == null ? 0 : 1);
            }
            // Values are copied in projection order; a requested column that this kind of row does
            // not fill comes out null.
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
