/*
 * A content provider that records the "_data" value of every insert in a static list and returns
 * the given uri. Queries and getType return null, and delete and update report zero rows.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** The device's media store, as far as the vault's scans need it: keeps the paths inserted into it. */
public class RecordingMediaStore extends ContentProvider {
    /**
     * The list is static so tests can read it without the provider instance. Every instance shares
     * it, and creating an instance clears it.
     */
    static final List<String> scanned = new ArrayList<>();

    @Override
    public boolean onCreate() {
        scanned.clear();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Adds null when the values have no "_data" entry.
        scanned.add(values.getAsString("_data"));
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] a) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues v, String s, String[] a) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
