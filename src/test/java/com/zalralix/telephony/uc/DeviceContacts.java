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
    private static final List<Map<String, Object>> CONTACTS = new ArrayList<Map<String, Object>>();

    /** Registers the provider and empties the book. */
    public static void install() {
        CONTACTS.clear();
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    public static void add(String given, String family, String number, String email) {
        Map<String, Object> c = new HashMap<String, Object>();
        c.put(ContactsContract.Contacts._ID, (long) CONTACTS.size() + 1);
        c.put(ContactsContract.Data.CONTACT_ID, String.valueOf(CONTACTS.size() + 1));
        c.put(ContactsContract.Contacts.LOOKUP_KEY, "lookup" + (CONTACTS.size() + 1));
        c.put(ContactsContract.Contacts.DISPLAY_NAME, given + " " + family);
        c.put(ContactsContract.Contacts.IN_VISIBLE_GROUP, 1);
        c.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, number == null ? 0 : 1);
        c.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, given);
        c.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, family);
        c.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        c.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        c.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email);
        CONTACTS.add(c);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        String needed = path.endsWith("/phones") ? ContactsContract.CommonDataKinds.Phone.NUMBER
                : path.endsWith("/emails") ? ContactsContract.CommonDataKinds.Email.ADDRESS : null;
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> c : CONTACTS) {
            if (needed != null && c.get(needed) == null) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = c.get(projection[i]);
            }
            cursor.addRow(row);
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
