/*
 * Read-only content provider that serves .apk files from Installer.dir through content URIs so
 * another app can open them. file checks the URI's last segment and accepts only an existing
 * regular file whose canonical path lies directly in that directory; openFile and query both go
 * through it. Inserts throw, and deletes and updates change nothing.
 */
package fr.ixtedor.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ApkProvider extends ContentProvider {

    private File file(Uri u) throws FileNotFoundException {
        String n = u.getLastPathSegment();
        // The segment is checked after decoding, so an encoded "/" in the name is rejected here
        // too.
        if (n == null || n.contains("/") || !n.endsWith(".apk")) throw new FileNotFoundException();
        try {
            File base = Installer.dir(getContext()).getCanonicalFile();
            File target = new File(base, n).getCanonicalFile();
            // Comparing canonical paths rejects a name that resolves outside the directory, for
            // example through a symbolic link, and the isFile test rejects folders and missing
            // files.
            if (!target.getParentFile().equals(base) || !target.isFile())
                throw new FileNotFoundException();
            return target;
        } catch (IOException e) {
            throw new FileNotFoundException();
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is accepted; "w" or "rw" throws SecurityException.
        if (!"r".equals(mode)) throw new SecurityException("lecture seule");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
        try {
            File f = file(uri);
            // Without a projection, the cursor returns the name and size that file pickers and
            // installers ask for.
            if (proj == null) proj = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            MatrixCursor c = new MatrixCursor(proj);
            Object[] row = new Object[proj.length];
            for (int i = 0; i < proj.length; i++)
                row[i] = OpenableColumns.SIZE.equals(proj[i]) ? Long.valueOf(f.length()) : f.getName();
            c.addRow(row);
            return c;
        } catch (FileNotFoundException e) {
            // Unknown or rejected files give a null cursor instead of an exception.
            return null;
        }
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
