package mark.rob.calculator.applock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * One row per package with its lock state (1 = locked, 0 = unlocked). The Wi-Fi and Bluetooth
 * rows of the app list are stored under "com.wifi" and "com.bt". Callers make a helper per use, so
 * each method closes the database when done.
 */
public class Mark_Rob_DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "applock.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_APPS = "apps";
    private static final String KEY_PACKAGE = "package";
    private static final String KEY_STATE = "state";

    public Mark_Rob_DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_APPS + " (" + KEY_PACKAGE + " TEXT PRIMARY KEY, "
                + KEY_STATE + " INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPS);
        onCreate(db);
    }

    /**
     * Adds the package with this state only when it has no row yet; an existing state is kept.
     */
    public void insertApp(String packageName, int state) {
        ContentValues values = new ContentValues();
        values.put(KEY_PACKAGE, packageName);
        values.put(KEY_STATE, state);
        getWritableDatabase().insertWithOnConflict(TABLE_APPS, null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
        close();
    }

    /**
     * Sets the state of the package, adding its row when there is none.
     */
    public void updateApp(String packageName, int state) {
        ContentValues values = new ContentValues();
        values.put(KEY_PACKAGE, packageName);
        values.put(KEY_STATE, state);
        getWritableDatabase().insertWithOnConflict(TABLE_APPS, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        close();
    }

    /**
     * The packages whose state is 1; an empty list when none is locked.
     */
    public ArrayList<String> getApsHasStateTrue() {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = getReadableDatabase().query(TABLE_APPS, new String[]{KEY_PACKAGE},
                KEY_STATE + " = ?", new String[]{"1"}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
            close();
        }
        return list;
    }
}
