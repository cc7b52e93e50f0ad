/*
 * Stores the rows in one SQLite table in intruder.db, with an autoincrement _id. Each public
 * method opens the database, does a single insert, query or delete, and closes it again, so
 * callers hold no connection between calls. The file path is the handle callers use to remove a
 * row.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import mark.rob.customAdapters.Mark_Rob_SelfieModel;

/**
 * One row per intruder photo taken by the pattern screen: its file path, the time it was taken
 * and the name of the app that was being opened.
 */
public class Mark_Rob_DbIntruderData extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "intruder.db";
    /**
     * Raising this makes onUpgrade drop the table and every stored row before recreating it.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_SELFIE = "selfie";
    private static final String KEY_ID = "_id";
    private static final String KEY_PATH = "path";
    private static final String KEY_DATE_TIME = "date_time";
    private static final String KEY_APP_NAME = "app_name";

    public Mark_Rob_DbIntruderData(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when intruder.db does not yet exist on the device.
        db.execSQL("CREATE TABLE " + TABLE_SELFIE + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_PATH + " TEXT, " + KEY_DATE_TIME + " TEXT, " + KEY_APP_NAME + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old rows are not carried over to the new schema.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SELFIE);
        onCreate(db);
    }

    public void insertPath(String path, String dateTime, String appName) {
        ContentValues values = new ContentValues();
        values.put(KEY_PATH, path);
        values.put(KEY_DATE_TIME, dateTime);
        values.put(KEY_APP_NAME, appName);
        SQLiteDatabase db = getWritableDatabase();
        // All three values are stored as TEXT, exactly as the caller passed them.
        db.insert(TABLE_SELFIE, null, values);
        db.close();
    }

    /**
     * Every photo, oldest first.
     */
    public ArrayList<Mark_Rob_SelfieModel> getAllPath() {
        ArrayList<Mark_Rob_SelfieModel> list = new ArrayList<Mark_Rob_SelfieModel>();
        SQLiteDatabase db = getReadableDatabase();
        // The columns are asked for in the order the getString(0), (1) and (2) reads below depend
        // on. Ordering by the autoincrement _id gives insertion order.
        Cursor cursor = db.query(TABLE_SELFIE, new String[]{KEY_PATH, KEY_DATE_TIME, KEY_APP_NAME},
                null, null, null, null, KEY_ID);
        try {
            while (cursor.moveToNext()) {
                list.add(new Mark_Rob_SelfieModel(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            // Both the cursor and the database are closed even if reading a row throws.
            cursor.close();
            db.close();
        }
        return list;
    }

    public void removePath(String path) {
        SQLiteDatabase db = getWritableDatabase();
        // Matches the exact path, so every row holding a duplicate path is deleted, and a path
        // with no row deletes nothing.
        db.delete(TABLE_SELFIE, KEY_PATH + " = ?", new String[]{path});
        db.close();
    }
}
