/*
 * Device part stand-in for the tests: the phone's contacts provider (authority
 * com.android.contacts), which Robolectric lacks. Own code written from the app's calls
 * (PhoneBook.readAll queries Data rows; PhoneBook.insert sends one applyBatch of a RawContacts
 * insert followed by Data inserts with a back reference to it). Backed by an in-memory SQLite
 * database with the tables raw_contacts and data; contact_id is the raw contact id.
 */
package fr.ixtedor.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;

/** Carnet du téléphone de remplacement (SQLite en mémoire). */
public final class FakeContactsProvider extends ContentProvider {
    private static final int RAW = 1, RAW_ID = 2, DATA = 3, DATA_ID = 4;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW);
        URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_ID);
        URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
        URIS.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
    }

    private SQLiteOpenHelper db;

    /** Installe un carnet vide pour l'autorité com.android.contacts (sous Robolectric). */
    public static FakeContactsProvider install() {
        return Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Ajoute un contact comme le ferait l'utilisateur du téléphone ; phone et email peuvent être null. */
    public static long addContact(ContentResolver cr, String given, String family, String phone, String email) {
        long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.GIVEN_NAME, given);
        v.put(StructuredName.FAMILY_NAME, family);
        cr.insert(Data.CONTENT_URI, v);
        if (phone != null) {
            v = new ContentValues();
            v.put(Data.RAW_CONTACT_ID, raw);
            v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            v.put(Phone.NUMBER, phone);
            v.put(Phone.TYPE, Phone.TYPE_MOBILE);
            cr.insert(Data.CONTENT_URI, v);
        }
        if (email != null) {
            v = new ContentValues();
            v.put(Data.RAW_CONTACT_ID, raw);
            v.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            v.put(Email.ADDRESS, email);
            v.put(Email.TYPE, Email.TYPE_HOME);
            cr.insert(Data.CONTENT_URI, v);
        }
        return raw;
    }

    @Override public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT,"
                        + " account_name TEXT, display_name TEXT)");
                StringBuilder cols = new StringBuilder();
                for (int i = 1; i <= 14; i++) cols.append(", data").append(i).append(" TEXT");
                d.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT NOT NULL, is_primary INTEGER DEFAULT 0" + cols + ", data15 BLOB)");
                // Vue lue par les requêtes sur Data : colonnes de contact ajoutées à chaque ligne.
                d.execSQL("CREATE VIEW view_data AS SELECT data.*, data.raw_contact_id AS contact_id,"
                        + " raw_contacts.display_name AS display_name, NULL AS photo_thumb_uri"
                        + " FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id");
            }

            @Override public void onUpgrade(SQLiteDatabase d, int from, int to) { }
        };
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        int m = URIS.match(uri);
        if (m == RAW_ID || m == DATA_ID) {
            selection = where(selection, "_id");
            args = withArg(args, uri.getLastPathSegment());
        }
        // Data queries read a view where contact_id is simply the raw contact id and
        // photo_thumb_uri is always null, whereas the Android contacts provider returns the
        // aggregated contact's own id and a thumbnail URI when a photo exists. Only the
        // raw_contacts and data URIs and their id forms are matched; any other URI, such as
        // Contacts.CONTENT_URI, throws here, while Android serves it.
        String table = m == RAW || m == RAW_ID ? "raw_contacts" : m == DATA || m == DATA_ID ? "view_data" : null;
        if (table == null) throw new IllegalArgumentException("URI inconnue : " + uri);
        // COLLATE LOCALIZED est fourni par le SQLite natif de Robolectric (tri « é » avant « Z »).
        Cursor c = db.getReadableDatabase().query(table, projection, selection, args, null, null, sort);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase d = db.getWritableDatabase();
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        long id;
        switch (URIS.match(uri)) {
            case RAW:
                id = d.insertOrThrow("raw_contacts", "account_type", v);
                return ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
            case DATA:
                id = d.insertOrThrow("data", null, v);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(v.getAsString(Data.MIMETYPE))) {
                    // Nom affiché du contact : DISPLAY_NAME, sinon prénom + nom.
                    String name = v.getAsString(StructuredName.DISPLAY_NAME);
                    if (name == null || name.trim().isEmpty())
                        name = (text(v, StructuredName.GIVEN_NAME) + " " + text(v, StructuredName.FAMILY_NAME)).trim();
                    ContentValues r = new ContentValues();
                    r.put("display_name", name);
                    d.update("raw_contacts", r, "_id = ?", new String[]{v.getAsString(Data.RAW_CONTACT_ID)});
                }
                getContext().getContentResolver().notifyChange(uri, null);
                return ContentUris.withAppendedId(Data.CONTENT_URI, id);
            default:
                throw new IllegalArgumentException("URI inconnue : " + uri);
        }
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        SQLiteDatabase d = db.getWritableDatabase();
        int m = URIS.match(uri);
        if (m == RAW_ID || m == DATA_ID) {
            selection = where(selection, "_id");
            args = withArg(args, uri.getLastPathSegment());
        }
        if (m == DATA || m == DATA_ID) return d.delete("data", selection, args);
        // Deleting a raw contact removes its rows and its data rows at once, whereas Android's
        // provider marks the raw contact as deleted and keeps it until a sync adapter removes it.
        if (m != RAW && m != RAW_ID) throw new IllegalArgumentException("URI inconnue : " + uri);
        // Les lignes de données suivent leur contact brut.
        d.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts"
                + (selection == null ? "" : " WHERE " + selection) + ")", args);
        return d.delete("raw_contacts", selection, args);
    }

    /**
     * Updates change nothing and always return 0, whereas Android's provider updates the matching
     * rows.
     */
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

    @Override public String getType(Uri uri) {
        switch (URIS.match(uri)) {
            case RAW: return RawContacts.CONTENT_TYPE;
            case RAW_ID: return RawContacts.CONTENT_ITEM_TYPE;
            case DATA: return Data.CONTENT_TYPE;
            default: return null;
        }
    }

    private static String text(ContentValues v, String key) {
        String s = v.getAsString(key);
        return s == null ? "" : s.trim();
    }

    private static String where(String selection, String col) {
        return col + " = ?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
    }

    private static String[] withArg(String[] args, String first) {
        String[] out = new String[(args == null ? 0 : args.length) + 1];
        out[0] = first;
        if (args != null) System.arraycopy(args, 0, out, 1, args.length);
        return out;
    }
}
