/*
 * Read-only content provider over one SQLite table, tickets, in opal.db, exposed through two URI
 * families. Codes 1 and 2 return rows, while codes 3 and 4 return the same table grouped by
 * suburb. onCreate opens the database through OpalDbHelper. On first creation the helper creates
 * the table and runs the SQL statements in the tickets.sql entry of a zipped asset. Results
 * default to suburb order, and delete, insert and update all throw.
 */
package co.weltevan.syd.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SydOpalBaseProvider extends ContentProvider {

    /**
     * Content URIs for the row list and the suburb list; both are served from the tickets table.
     */
    public static Uri OPAL_URI;
    public static Uri SUBURBS_URI;

    /**
     * getType and query both read this static matcher. Codes 1 and 3 are whole lists and codes 2
     * and 4 are single rows. Any other result is unsupported.
     */
    protected static UriMatcher URI_MATCHER;

    /**
     * Opened once in onCreate and set to null if opening fails.
     */
    private SQLiteDatabase database;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new SQLException("Failed to delete " + uri);
    }

    @Override
    public String getType(Uri uri) {
        String type;
        // The MIME types differ by code, even though every code reads the same table.
        switch (SydOpalBaseProvider.URI_MATCHER.match(uri)) {
            case 1:
                type = "vnd.android.cursor.dir/vnd.nornevik.opal";
                break;
            case 2:
                type = "vnd.android.cursor.item/vnd.nornevik.opal";
                break;
            case 3:
                type = "vnd.android.cursor.dir/vnd.nornevik.suburb";
                break;
            case 4:
                type = "vnd.android.cursor.item/vnd.nornevik.suburb";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        boolean success = true;

        Context context = getContext();
        // Version 1. Raising it makes the helper call onUpgrade, which drops the table and
        // rebuilds it from the asset.
        OpalDbHelper dbHelper = new OpalDbHelper(context, "opal.db",
            null, 1);

        try {
            // The first call creates the file and runs OpalDbHelper.onCreate, so the zip import
            // happens during provider startup.
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            database = null;
            ex.printStackTrace();
        }

        // Returning false tells the system the provider could not start.
        if (database == null) success = false;
        return success;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // An unmatched code sets no table and runs no query below, so query returns null for it.
        switch (SydOpalBaseProvider.URI_MATCHER.match(uri)) {
            case 1:
            case 3:
                builder.setTables("tickets");
                break;
            case 2:
            case 4:
                builder.setTables("tickets");
                builder.appendWhere("_id=");
                // For codes 2 and 4 the row id is the second path segment, quoted as a string. For
                // example, a path ending in /12 adds _id='12', ANDed with any caller selection.
                builder.appendWhereEscapeString(uri.getPathSegments().get(1));
                break;
            default:
                break;
        }

        String sortOrderFinal;
        if (TextUtils.isEmpty(sortOrder)) {
            // The default order is by suburb name rather than _id, so both lists come back sorted
            // by suburb unless the caller chooses another order.
            sortOrderFinal = "suburb ASC";
        } else {
            sortOrderFinal = sortOrder;
        }

        Cursor c = null;
        switch (SydOpalBaseProvider.URI_MATCHER.match(uri)) {
            case 1:
            case 2:
                c = builder.query(database, projection, selection, selectionArgs, null, null, sortOrderFinal);
                break;
            // Grouping gives one row per distinct suburb. As SQLite allows, columns outside the
            // group take their values from one of that suburb's rows.
            case 3:
            case 4:
                // Suburb lists are grouped by suburb
                c = builder.query(database, projection, selection, selectionArgs, "suburb", null, sortOrderFinal);
                break;
        }

        if (null != c) {
            // Ties the cursor to this URI so that observers of it are told of changes; nothing in
            // this class writes.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new SQLException("Failed to update " + uri);
    }

    /**
     * Creates and fills opal.db on first open. It keeps the Context so that onCreate can reach the
     * app's assets.
     */
    private static class OpalDbHelper extends SQLiteOpenHelper {

        private Context context;

        public OpalDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every row lives in this one table; its suburb column drives both the default order
            // and the grouped list.
            db.execSQL("CREATE TABLE IF NOT EXISTS tickets ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT DEFAULT '',"
                + "suburb TEXT DEFAULT '',"
                + "phone TEXT DEFAULT '',"
                + "address TEXT DEFAULT '',"
                + "lat INTEGER DEFAULT 0,"
                + "lon INTEGER DEFAULT 0,"
                + "toilets TEXT DEFAULT '');");

            // Fill the table from the SQL file inside the zipped asset
            try {
                // The asset is a zip archive; every entry is visited, and only the one named
                // tickets.sql is read.
                InputStream input = context.getAssets().open("tickets.zip");
                TicketsZipStream zis = new TicketsZipStream(input);
                try {
                    ZipEntry entry = zis.getNextEntry();
                    while (entry != null) {
                        // Entries with other names are skipped; getNextEntry moves past their
                        // data.
                        if (entry.getName().equals("tickets.sql")) {
                            // The reader sees only the current entry, because ZipInputStream
                            // reports end of input at the entry boundary.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(zis));
                            String line;
                            String strQuery = "";
                            // A statement may span several lines; it is run once a line ends it with ");"
                            while ((line = reader.readLine()) != null) {
                                // Lines of three characters or fewer, such as empty lines, are
                                // dropped; kept lines are appended with no separator.
                                if (line.length() > 3) {
                                    strQuery = strQuery.concat(line);
                                    // The buffer is run and cleared when a line contains ");"
                                    // anywhere in it.
                                    if (line.contains(");")) {
                                        db.execSQL(strQuery);
                                        strQuery = "";
                                    }
                                }
                            }
                            // Closing the reader would normally close the zip stream too.
                            // TicketsZipStream ignores close, so getNextEntry still works after
                            // this call.
                            if (reader != null) {
                                reader.close();
                            }
                        }
                        entry = zis.getNextEntry();
                    }
                } finally {
                    // The archive is actually released here, including when a read or SQL error
                    // escapes.
                    zis.closeWrappedStream();
                }
                input.close();
            } catch (IOException e) {
                // An IOException is only logged; the table keeps the rows inserted so far.
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change discards all rows, then refills the table from the asset.
            db.execSQL("DROP TABLE IF EXISTS tickets");
            onCreate(db);
        }

        // Keeps the zip stream open when a reader wrapping it is closed
        class TicketsZipStream extends ZipInputStream {

            TicketsZipStream(InputStream stream) {
                super(stream);
            }

            /**
             * The only path that really closes the archive and the asset stream beneath it.
             */
            public void closeWrappedStream() throws IOException {
                super.close();
            }

            /**
             * Also ignores a close from any other holder of this stream, so closeWrappedStream
             * must be called to release it.
             */
            @Override
            public void close() {
            }
        }
    }
}
