/*
 * Stand-in (stubs/) for the phone's contacts provider (authority com.android.contacts): data rows
 * of phone numbers and e-mails by contact, and the owner's profile, answering the selections the
 * app uses ("column=?", "column='value'" and "column IS NOT NULL" joined by AND) with the requested columns.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds phone and e-mail rows in memory, with ids counted across both lists; query() picks profile
 * or data by the URI's first segment, keeps only the id's row for data/<id>, filters with
 * matches() and copies the projected columns.
 */
public class Contacts extends ContentProvider {

    static final String[] COLUMNS = {Data._ID, Data.CONTACT_ID, Data.MIMETYPE, Data.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.NORMALIZED_NUMBER};
    final List<Map<String, Object>> data = new ArrayList<>(), profile = new ArrayList<>();

    /** Adds a phone number of a contact; returns the data row's id. normalized may be null. */
    long addPhone(List<Map<String, Object>> rows, long contactId, String name, String number, String normalized, int type) {
        Map<String, Object> row = new HashMap<>();
        row.put(Data._ID, (long) data.size() + profile.size() + 1);
        row.put(Data.CONTACT_ID, contactId);
        row.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        row.put(Data.DISPLAY_NAME, name);
        row.put(Phone.NUMBER, number);
        row.put(Phone.TYPE, type);
        row.put(Phone.NORMALIZED_NUMBER, normalized);
        rows.add(row);
        return (Long) row.get(Data._ID);
    }

    void addEmail(long contactId, String name, String address) {
        Map<String, Object> row = new HashMap<>();
        row.put(Data._ID, (long) data.size() + profile.size() + 1);
        row.put(Data.CONTACT_ID, contactId);
        row.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        row.put(Data.DISPLAY_NAME, name);
        row.put(Email.DATA, address);
        data.add(row);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // sortOrder is ignored here and rows come in insertion order; the Android contacts
        // provider sorts by it.
        List<String> path = uri.getPathSegments();
        List<Map<String, Object>> rows = path.get(0).equals("profile") ? profile : data;
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : rows) {
            if (path.get(0).equals("data") && path.size() > 1 && !String.valueOf(row.get(Data._ID)).equals(path.get(1)))
                continue;
            if (!matches(row, selection, args))
                continue;
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null)
            return true;
        int arg = 0;
        for (String term : selection.split("(?i) AND ")) {
            if (term.trim().endsWith(" IS NOT NULL")) {
                if (row.get(term.trim().split(" ")[0]) == null)
                    return false;
                continue;
            }
            String[] parts = term.split("=", 2);
            String value = parts[1].trim();
            if (value.equals("?"))
                value = args[arg++];
            else if (value.startsWith("'"))
                value = value.substring(1, value.length() - 1);
            if (!value.equals(String.valueOf(row.get(parts[0].trim()))))
                return false;
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Stores nothing and gives null, unlike the Android contacts provider, which inserts the row
     * and returns its URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
