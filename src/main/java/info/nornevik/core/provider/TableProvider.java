/*
 * Gives each core provider its own SQLite database and maps content URIs onto its tables. code()
 * turns a URI into a matcher code and rejects unknown ones, where() and args() add an _id filter
 * for item codes, and query, insert, delete and update run against the chosen table, then notify
 * observers of the URI. Subclasses supply the matcher, table list and schema, and may override
 * readTable, defaultSort and enabled. While enabled() is false, every operation returns an empty
 * result without touching the database.
 */
package info.nornevik.core.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * SQLite plumbing shared by the core providers. The subclass's matcher gives an odd code for a
 * resource's bare path and the next even code for one more segment, the row's _id; resource k
 * (codes 2k-1 and 2k) is written in tables()[k-1] and read from readTable(k-1).
 */
public abstract class TableProvider extends ContentProvider {

    /**
     * Opened in onCreate. Subclasses also write to it directly in their own bulk methods.
     */
    protected SQLiteDatabase db;

    protected abstract UriMatcher matcher();

    protected abstract String[] tables();

    protected abstract String[] schema();

    /**
     * The argument is the resource index (code - 1) / 2. Subclasses override this to read a view
     * in place of the table they write.
     */
    protected String readTable(int resource) {
        return tables()[resource];
    }

    protected String defaultSort(String table) {
        return null;
    }

    protected boolean enabled() {
        return true;
    }

    @Override
    public boolean onCreate() {
        // Each provider gets a file named after its simple class name. The schema runs only when
        // that file is first created, and onUpgrade is empty, so a changed schema never reaches an
        // existing database.
        db = new SQLiteOpenHelper(getContext(), getClass().getSimpleName() + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : schema()) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    private int code(Uri uri) {
        int code = matcher().match(uri);
        // A code of -1 (no match) or 0 is rejected, and so is a code whose table entry is null.
        // Example: code 5 gives index 2, which is null in DepartureProvider, so its URIs throw.
        if (code < 1 || tables()[(code - 1) / 2] == null) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return code;
    }

    private String where(int code, String selection) {
        // Even codes are item URIs. The _id condition is ANDed onto the caller's selection, and
        // args() appends the last path segment as its value, so the two must stay in step.
        return code % 2 == 0 ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
    }

    private String[] args(Uri uri, int code, String[] selectionArgs) {
        return code % 2 == 0 ? DatabaseUtils.appendSelectionArgs(selectionArgs,
            new String[]{uri.getLastPathSegment()}) : selectionArgs;
    }

    protected void notifyChange(Uri... uris) {
        for (Uri uri : uris) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public String getType(Uri uri) {
        int code = code(uri);
        // Even codes give the single-item type and odd codes the list type, each suffixed with the
        // written table's name.
        return (code % 2 == 0 ? "vnd.android.cursor.item/vnd.nornevik." : "vnd.android.cursor.dir/vnd.nornevik.")
            + tables()[(code - 1) / 2];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!enabled()) {
            // When disabled, returns an empty cursor with the requested columns, or just _id if
            // none were asked for.
            return new MatrixCursor(projection != null ? projection : new String[]{"_id"});
        }
        int code = code(uri);
        String table = readTable((code - 1) / 2);
        // A sort order from the caller wins. Otherwise defaultSort gets the name of the table
        // actually read, so a view can have its own order.
        Cursor c = db.query(table, projection, where(code, selection), args(uri, code, selectionArgs),
            null, null, sortOrder != null ? sortOrder : defaultSort(table));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!enabled()) {
            return null;
        }
        // insertWithOnConflict returns -1 on failure, which becomes a null URI. Observers are
        // notified in either case.
        long id = db.insertWithOnConflict(tables()[(code(uri) - 1) / 2], null, values,
            SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange(uri);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!enabled()) {
            return 0;
        }
        int code = code(uri);
        int count = db.delete(tables()[(code - 1) / 2], where(code, selection), args(uri, code, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!enabled()) {
            return 0;
        }
        int code = code(uri);
        int count = db.update(tables()[(code - 1) / 2], values, where(code, selection), args(uri, code, selectionArgs));
        notifyChange(uri);
        return count;
    }
}
