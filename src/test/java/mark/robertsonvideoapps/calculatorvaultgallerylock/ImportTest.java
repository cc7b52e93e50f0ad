/*
 * Exercises the vault's add flow under Robolectric. newUser installs an in-memory media provider
 * and runs first run; each test then types the passcode to open the vault. Each
 * startActivityForResult chain is followed by hand: open builds the next screen from its queued
 * intent, and back returns that screen's result to its starter. Async tasks run inline, and the
 * main looper is idled after each step so lists are filled before assertions. Tests write files
 * under external storage's DCIM folder and under Mark_Rob_Utils.TMP_DIRECTORY. They check files,
 * media rows, vault list rows, toasts and which screens finish.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mark.rob.albumwisegallary.Mark_Rob_Utils;
import mark.rob.test.multiImage.Mark_Rob_ImagesImageModel;
import mark.rob.test.multiImage.Mark_Rob_NewImageAlbumActivity;
import mark.rob.test.multiImage.Mark_Rob_NewImagePhotoActivity;
import mark.rob.test.multiVideo.Mark_Rob_NewVidePhotoActivity;
import mark.rob.test.multiVideo.Mark_Rob_NewVideoAlbumActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The vault's add button, the gallery pickers, notes and new folders. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /** The host's media store: one table per kind; it keeps each cursor it hands out. */
    public static class MediaProvider extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) gives an in-memory database, which is rebuilt for each test
         * by newUser.
         */
        SQLiteDatabase db;
        /**
         * Every cursor query returns is kept, so a test can check afterwards that each one was
         * closed.
         */
        final List<Cursor> cursors = new ArrayList<>();

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The images and video tables share one set of columns: row id, file path, album id,
            // album name and time taken.
            for (String t : new String[] {"images", "video"}) {
                db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER,"
                        + " bucket_display_name TEXT, datetaken INTEGER)");
            }
            return true;
        }

        /**
         * Uses the second path segment as the table name. For the external images URI the segments
         * are "external", "images", "media", which gives "images"; the video URI gives "video".
         */
        private static String table(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(table(uri));
            // There is no grouping or limit; the cursor is recorded before it is returned.
            Cursor c = qb.query(db, projection, selection, args, null, null, order);
            cursors.add(c);
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the URI with the new row id appended. SQLiteDatabase.insert yields -1 on
            // failure, which would end the URI in -1.
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Returns the number of rows removed, which lets the app delete a picked file's media
            // row.
            return db.delete(table(uri), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI.
            return null;
        }
    }

    private Activity calc;
    private Mark_Rob_MainActivity main;
    private MediaProvider media;

    @Before
    public void newUser() {
        // AsyncTask background work then runs on the calling thread; results posted to the main
        // looper still wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Registered under the authority "media", which the MediaStore content URIs use, so the
        // app's queries reach this provider.
        media = Robolectric.buildContentProvider(MediaProvider.class).create("media").get();
        // Every test starts as a new user with passcode 1590, which vault() types.
        calc = AppStart.firstRun("1590");
    }

    /** Types the passcode and opens the vault it starts. */
    private void vault() {
        // The vault's list is only filled after the main looper runs, hence the idle.
        main = AppStart.openVault(calc, "1590");
        idle();
    }

    private static void idle() {
        // Runs everything queued on the main looper, including posted AsyncTask results and list
        // refreshes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity {@code from} started for a result, started in turn. */
    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        // Peeks instead of popping, so the for-result entry stays queued until back pops it. Each
        // open must therefore be matched by a back on the same starter, in order.
        ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, next.intent).setup().get();
        idle();
        return a;
    }

    /** Hands {@code done}'s result back to the activity that started it. */
    private static void back(Activity done, Activity to) {
        // The screen must have finished itself before its result is delivered.
        assertTrue(done.isFinishing());
        // Pops the starter's oldest for-result intent and delivers the result code and data that
        // the finished screen set.
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent,
                shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    private Mark_Rob_ImportActivity add() {
        // The add button must start the import screen with request code ADD_NEW.
        main.findViewById(R.id.add_btn).performClick();
        assertEquals(Mark_Rob_MainActivity.ADD_NEW, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        return open(main, Mark_Rob_ImportActivity.class);
    }

    private static File gallery(Uri uri, String album, String name, long taken) throws Exception {
        // Each file's content is its own name, so a moved copy can be matched to its source by
        // content.
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + album + "/" + name);
        FileUtils.writeStringToFile(f, name);
        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        // The album name's hashCode serves as bucket_id, so files of one album share an id.
        v.put("bucket_id", album.hashCode());
        v.put("bucket_display_name", album);
        v.put("datetaken", taken);
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, v);
        return f;
    }

    private static int rowsFor(Uri uri, File f) {
        // The helper closes its own cursor, since this query also lands in the provider's cursor
        // list, which the end of a test checks.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, "_data = ?",
                new String[] {f.getPath()}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The named rows of the vault's list. */
    private List<String> vaultNames() {
        // Each item of the vault list must be an Mark_Rob_ImageModel; the cast throws on anything
        // else.
        ListAdapter a = ((ListView) main.findViewById(R.id.listView1)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            names.add(((Mark_Rob_ImageModel) a.getItem(i)).fileName);
        }
        return names;
    }

    /** Picks {@code files} of {@code album} through the album list and the album's grid. */
    private static void pick(Activity imp, int button, Class<? extends Activity> albumScreen,
            Class<? extends Activity> gridScreen, String album, File... files) {
        // The chain is import screen, album list, then album grid; each is opened from the
        // previous one's queued intent.
        imp.findViewById(button).performClick();
        Activity albums = open(imp, albumScreen);
        AdapterView<?> list = albums.findViewById(R.id.listView);
        int row = 0;
        // Scans the album list row by row for the album's name; an album that isn't listed ends in
        // an exception.
        while (!((Mark_Rob_ImagesImageModel) list.getItemAtPosition(row)).fileName.equals(album)) {
            row++;
        }
        // A click with no view, passing the row as both position and id, opens that album's grid.
        list.performItemClick(null, row, row);
        Activity grid = open(albums, gridScreen);
        AdapterView<?> gv = grid.findViewById(R.id.gridview);
        for (int i = 0; i < gv.getCount(); i++) {
            // Each tile is built through the adapter so its size and toggle can be checked, and
            // tiles whose path matches a wanted file are toggled on.
            View tile = gv.getAdapter().getView(i, null, gv);
            assertTrue("tile has a size", tile.findViewById(R.id.imageButton1).getLayoutParams().width > 0);
            String path = ((Mark_Rob_ImagesImageModel) gv.getItemAtPosition(i)).path;
            for (File f : files) {
                if (f.getPath().equals(path)) {
                    tile.findViewById(R.id.toggleButton1).performClick();
                }
            }
        }
        // Confirms the selection, then results travel back grid to album list, and album list to
        // import screen.
        grid.findViewById(R.id.rlGetSelected).performClick();
        back(grid, albums);
        back(albums, imp);
    }

    @Test
    public void picksTwoPhotosAndAVideoIntoTheVaultAndOutOfTheGallery() throws Exception {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Three Camera photos, a screenshot in another album and one video, with increasing
        // capture times.
        File p1 = gallery(images, "Camera", "p1.jpg", 1000);
        File p2 = gallery(images, "Camera", "p2.jpg", 2000);
        File p3 = gallery(images, "Camera", "p3.jpg", 3000);
        gallery(images, "Screenshots", "s1.png", 4000);
        File v1 = gallery(videos, "Clips", "v1.mp4", 5000);
        vault();

        Mark_Rob_ImportActivity imp = add();
        // Only p1 and p3 of the Camera album are picked; p2 stays unpicked as a control.
        pick(imp, R.id.import_images, Mark_Rob_NewImageAlbumActivity.class, Mark_Rob_NewImagePhotoActivity.class,
                "Camera", p1, p3);
        back(imp, main);
        imp = add();
        pick(imp, R.id.import_videos, Mark_Rob_NewVideoAlbumActivity.class, Mark_Rob_NewVidePhotoActivity.class,
                "Clips", v1);
        back(imp, main);

        // Each picked file has left DCIM, has a copy of the same name and content in
        // TMP_DIRECTORY, has no media row left and shows in the vault's list.
        for (File f : new File[] {p1, p3, v1}) {
            assertFalse(f.exists());
            assertEquals(f.getName(), f.getName(), FileUtils.readFileToString(new File(Mark_Rob_Utils.TMP_DIRECTORY,
                    f.getName())));
            assertEquals(0, rowsFor(f.getName().endsWith("mp4") ? videos : images, f));
            assertTrue(vaultNames().contains(f.getName()));
        }
        // The unpicked photo keeps its file and its single media row.
        assertTrue(p2.exists());
        assertEquals(1, rowsFor(images, p2));
        // Every cursor handed out, by the pickers and by rowsFor, must be closed by now.
        for (Cursor c : media.cursors) {
            assertTrue("the pickers close their cursors", c.isClosed());
        }
    }

    @Test
    public void selectButtonsOfAGridStillLoadingLeaveItOpen() {
        // Background tasks are dropped, so both grids stay empty and never finish loading.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        for (Class<? extends Activity> cls : Arrays.asList(Mark_Rob_NewImagePhotoActivity.class,
                Mark_Rob_NewVidePhotoActivity.class)) {
            Activity grid = Robolectric.buildActivity(cls, new Intent().putExtra("albumName", "Camera")).setup().get();
            // Select all, deselect all and get-selected are each pressed on the empty grid; none
            // of them may close it.
            for (int id : new int[] {R.id.rlSelectAll, R.id.rlDeselectAll, R.id.rlGetSelected}) {
                grid.findViewById(id).performClick();
            }
            assertFalse(grid.isFinishing());
        }
    }

    @Test
    public void aNewNoteIsWrittenAndSavedInTheOpenFolder() throws Exception {
        // The folder must exist before the vault opens so it appears in the list.
        File diary = new File(Mark_Rob_Utils.TMP_DIRECTORY, "Diary");
        diary.mkdirs();
        vault();
        ((AdapterView<?>) main.findViewById(R.id.listView1)).performItemClick(null, vaultNames().indexOf("Diary"), 0);
        // After the click the list shows the open folder's contents, which the later checks read.
        idle();

        // the second note starts with the same eight characters: it keeps its own name
        for (String text : new String[] {"Shopping list: eggs", "Shopping cart"}) {
            Mark_Rob_ImportActivity imp = add();
            imp.findViewById(R.id.import_note).performClick();
            // The note button must mark the note screen's intent as new.
            assertTrue(shadowOf(imp).peekNextStartedActivityForResult().intent.getBooleanExtra("isnew", false));
            Activity note = open(imp, Mark_Rob_ViewNoteActivity.class);
            ((EditText) note.findViewById(R.id.etText)).setText(text);
            note.findViewById(R.id.rlBtnSave).performClick();
            back(note, imp);
            back(imp, main);
        }

        // A note is named after its first eight characters plus ".txt": "Shopping list: eggs"
        // becomes "Shopping.txt". The first note keeps that name and its content, while the second
        // gets another name.
        assertEquals("Shopping list: eggs", FileUtils.readFileToString(new File(diary, "Shopping.txt")));
        assertEquals(2, diary.list().length);
        assertTrue(vaultNames().contains("Shopping.txt"));
        // The list holds only the open folder's two notes.
        assertEquals(2, vaultNames().size());
    }

    @Test
    public void aNoteThatCannotBeWrittenStaysOpenWithItsText() throws Exception {
        File diary = new File(Mark_Rob_Utils.TMP_DIRECTORY, "Diary");
        FileUtils.writeStringToFile(new File(diary, "todo.txt"), "milk");
        vault();
        ((AdapterView<?>) main.findViewById(R.id.listView1)).performItemClick(null, vaultNames().indexOf("Diary"), 0);
        idle();
        ((AdapterView<?>) main.findViewById(R.id.listView1)).performItemClick(null, vaultNames().indexOf("todo.txt"), 0);
        // An existing note is opened from the vault list without going through the add button.
        Activity note = open(main, Mark_Rob_ViewNoteActivity.class);
        FileUtils.deleteDirectory(diary); // the note's folder is gone, e.g. its storage was removed
        ((EditText) note.findViewById(R.id.etText)).setText("bread");
        note.findViewById(R.id.rlBtnSave).performClick();
        // The failed save is reported by a toast; the screen stays open and keeps the typed text.
        assertEquals("Note could not be saved", ShadowToast.getTextOfLatestToast());
        assertFalse(note.isFinishing());
        assertEquals("bread", ((EditText) note.findViewById(R.id.etText)).getText().toString());
    }

    @Test
    public void anEmptyNoteIsRefusedAndANewNoteCancelledOrLeftByBackIsDeleted() {
        vault();
        File vault = new File(Mark_Rob_Utils.TMP_DIRECTORY);
        // Counts the vault root's entries so any file a note leaves behind would show up.
        int before = vault.list().length;
        Mark_Rob_ImportActivity imp = add();
        for (int i = 0; i < 2; i++) {
            imp.findViewById(R.id.import_note).performClick();
            Activity note = open(imp, Mark_Rob_ViewNoteActivity.class);
            if (i == 0) {
                // Saving with no text is refused with a toast, and the note stays open.
                note.findViewById(R.id.rlBtnSave).performClick();
                assertEquals("Can not create empty notes", ShadowToast.getTextOfLatestToast());
                assertFalse(note.isFinishing());
            }
            ((EditText) note.findViewById(R.id.etText)).setText("draft");
            if (i == 0) {
                // The first pass leaves by Cancel, the second by Back; each returns its result to
                // the import screen.
                note.findViewById(R.id.rlBtnCancel).performClick();
            } else {
                note.onBackPressed();
            }
            back(note, imp);
            // Neither way leaves a file, and the import screen stays open after receiving the
            // result.
            assertEquals(before, vault.list().length);
            assertFalse(imp.isFinishing());
        }
    }

    @Test
    public void aNoteInTheVaultOpensWithItsTextSavesEditsAndCancelKeepsIt() throws Exception {
        File todo = new File(Mark_Rob_Utils.TMP_DIRECTORY, "todo.txt");
        FileUtils.writeStringToFile(todo, "milk");
        vault();
        for (int i = 0; i < 2; i++) {
            ((AdapterView<?>) main.findViewById(R.id.listView1)).performItemClick(null,
                    vaultNames().indexOf("todo.txt"), 0);
            Activity note = open(main, Mark_Rob_ViewNoteActivity.class);
            EditText text = note.findViewById(R.id.etText);
            // Reading the note adds a trailing newline to the stored "milk".
            assertEquals("milk\n", text.getText().toString());
            text.setText(i == 0 ? "bread" : "bread and butter");
            // The first pass cancels, so "bread" is discarded and the second pass still reads
            // "milk". The second pass saves "bread and butter".
            note.findViewById(i == 0 ? R.id.rlBtnCancel : R.id.rlBtnSave).performClick();
            back(note, main);
        }
        assertFalse(todo.exists());
        assertEquals("bread and butter",
                FileUtils.readFileToString(new File(Mark_Rob_Utils.TMP_DIRECTORY, "bread an.txt")));
        assertTrue(vaultNames().contains("bread an.txt"));
    }

    @Test
    public void aNewFolderIsMadeAndAnEmptyOrTakenNameIsRefused() {
        new File(Mark_Rob_Utils.TMP_DIRECTORY, "Taken").mkdirs();
        vault();
        Mark_Rob_ImportActivity imp = add();
        imp.findViewById(R.id.import_folder).performClick();
        // Both the name field and the create button are found in the dialog the folder button
        // opened.
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.editText1);
        View create = ShadowDialog.getLatestDialog().findViewById(R.id.rlCreate);
        create.performClick();
        // An empty name is refused with a toast.
        assertEquals("Enter Some name first.", ShadowToast.getTextOfLatestToast());
        name.setText("Taken");
        create.performClick();
        // A name already used in the vault is refused, and the import screen stays open.
        assertEquals("Name already exists. try another name", ShadowToast.getTextOfLatestToast());
        assertFalse(imp.isFinishing());
        name.setText("Trips");
        create.performClick();
        back(imp, main);
        // A new name creates the directory in the vault root, and it shows in the list once the
        // result is back.
        assertTrue(new File(Mark_Rob_Utils.TMP_DIRECTORY, "Trips").isDirectory());
        assertTrue(vaultNames().contains("Trips"));
    }
}
