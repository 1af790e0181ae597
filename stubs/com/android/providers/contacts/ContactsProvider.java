// Stand-in for the phone's contacts provider, which Robolectric lacks: it answers PhoneLookup
// queries from the contacts inserted (PhoneLookup.NUMBER and DISPLAY_NAME).
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.HashMap;
import java.util.Map;

public class ContactsProvider extends ContentProvider {

    private final Map<String, String> names = new HashMap<>();

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Ignores selection and sortOrder, which the platform provider applies to filter and order
        // rows.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map.Entry<String, String> contact : names.entrySet())
            if (PhoneNumberUtils.compare(uri.getLastPathSegment(), contact.getKey()))
                cursor.newRow().add(PhoneLookup._ID, cursor.getCount())
                        .add(PhoneLookup.NUMBER, contact.getKey()).add(PhoneLookup.DISPLAY_NAME, contact.getValue());
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        names.put(values.getAsString(PhoneLookup.NUMBER), values.getAsString(PhoneLookup.DISPLAY_NAME));
        return uri;
    }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
