/*
 * Robolectric tests for the vault screen (Mark_Rob_MainActivity), opened after a first run through
 * AppStart with the passcode "1590". Setup writes a folder Trip holding beach.jpg, plus cat.jpg
 * and memo.txt, into the vault folder under the app's files directory, and makes AsyncTask work
 * run inline. Each test calls open() to reach the vault. It then taps rows, row popup menus,
 * header buttons and dialogs, and checks the result through names(), files on disk, started
 * activities, toasts and default preferences. Move tests chain moveScreenIn and moved: they build
 * the move screen from the vault's recorded request and hand its result back.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mark.rob.calculator.applock.Mark_Rob_ListApplicationActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Browsing, selection, row menu and buttons of the vault screen. */
@RunWith(RobolectricTestRunner.class)
public class VaultMainTest {
    /**
     * Application context, shared by the file paths and the preference reads below.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Vault folder the tests write into; the assertions on names() show the vault lists its
     * contents.
     */
    private final File root = new File(app.getFilesDir(), "locker1762");
    /**
     * Destination that restore writes to when the first entry of the folder dialog is picked.
     */
    private final File restored = new File(Environment.getExternalStorageDirectory(), "Calculator");
    private Activity calc;
    private Mark_Rob_MainActivity main;

    @Before
    public void vaultWithAFolderAPhotoAndANote() throws Exception {
        // With the inline executor, AsyncTask work runs on the calling thread, so file moves,
        // deletes and restores are done before the assertions. Only posted UI updates still need
        // idle().
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Sets up the calculator for a new user; the same passcode must be passed to openVault
        // later.
        calc = AppStart.firstRun("1590");
        // FileUtils creates missing parent directories, so this line also creates the Trip folder.
        FileUtils.writeStringToFile(new File(root, "Trip/beach.jpg"), "b");
        FileUtils.writeStringToFile(new File(root, "cat.jpg"), "c");
        FileUtils.writeStringToFile(new File(root, "memo.txt"), "m");
    }

    /**
     * Opens the vault with the first-run passcode and drains the main looper, so the list is
     * loaded before any test reads names().
     */
    private void open() {
        main = AppStart.openVault(calc, "1590");
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Vault list view; in grid mode it is hidden but keeps its adapter.
     */
    private ListView list() {
        return (ListView) main.findViewById(R.id.listView1);
    }

    /**
     * File names in the list adapter's order, which the sort test compares against exact lists. A
     * name that is absent gives indexOf -1 in the callers.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            names.add(((Mark_Rob_ImageModel) list().getAdapter().getItem(i)).fileName);
        }
        return names;
    }

    private void longPress(String name) {
        int pos = names().indexOf(name);
        // Calls the long-click listener directly with a null view, passing the position as the id
        // too. This selects the row and switches the header to edit mode.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, pos, pos);
    }

    /** Opens the row menu of {@code name} and taps {@code item} in it. */
    private void menu(String name, int item) {
        // Rows exist only for visible positions, so the adapter position is shifted by the first
        // visible one. The row must be on screen or getChildAt returns null.
        ListView lv = list();
        int pos = names().indexOf(name);
        lv.getChildAt(pos - lv.getFirstVisiblePosition()).findViewById(R.id.iv_popup).performClick();
        // The row's popup button opens a popup window, and the menu item is looked up in the
        // latest popup's content.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(item).performClick();
    }

    /** The class of the activity the vault started last. */
    private String next() {
        // getNextStartedActivity removes the intent it returns, so two calls in a row read two
        // starts in order. It gives null, and so fails here, if nothing was started.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    private static View dialog(int id) {
        // Looks up a view in the dialog shown last, so callers must use it right after that dialog
        // opens.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private void unhideToInternal() {
        ((AdapterView<?>) dialog(R.id.lvDirs)).performItemClick(null, 0, 0);
        idle();
    }

    @Test
    public void foldersOpenBackGoesUpAndTwoBacksAtTheRootReturnToTheCalculator() {
        open();
        // Inside a folder the app-lock button is hidden, as the next assertion checks.
        list().performItemClick(null, names().indexOf("Trip"), 0);
        idle();
        assertEquals(List.of("beach.jpg"), names());
        assertEquals(View.GONE, main.findViewById(R.id.btn_applock).getVisibility());
        main.onBackPressed();
        // Going up is checked only after half a second of looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(names().contains("Trip"));
        main.onBackPressed();
        // At the root the first back press leaves the vault open, so it takes a second press to
        // leave.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        // The second press starts the calculator and finishes the vault.
        assertEquals(Mark_Rob_CalculatorActivity.class.getName(), next());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theCalculatorButtonReturnsToTheCalculator() {
        open();
        main.findViewById(R.id.rlCalc).performClick();
        assertEquals(Mark_Rob_CalculatorActivity.class.getName(), next());
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsAndAppLockButtonsOpenTheirScreens() {
        open();
        main.findViewById(R.id.rlSetting).performClick();
        // next() pops this start, so the following check sees the app-lock screen's start.
        assertEquals(Mark_Rob_SettingActivity.class.getName(), next());
        main.findViewById(R.id.btn_applock).performClick();
        assertEquals(Mark_Rob_ListApplicationActivity.class.getName(), next());
    }

    @Test
    public void gridAndListToggleAndTheChoiceIsKept() {
        open();
        // Switches to the grid, which hides the list and writes isGrid.
        main.findViewById(R.id.grid_style).performClick();
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.gridView1);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list().getVisibility());
        // Builds every grid cell so the grid adapter binds each item once.
        for (int i = 0; i < grid.getCount(); i++) {
            grid.getAdapter().getView(i, null, grid);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("isGrid", false));
        main.findViewById(R.id.list_style).performClick();
        assertEquals(View.VISIBLE, list().getVisibility());
        assertFalse(prefs.getBoolean("isGrid", true));
    }

    @Test
    public void sortPutsFilesFirstAndListsThemByDate() throws Exception {
        // One day is 86,400,000 ms. memo.txt ends up 9 days old, zebra.txt 5 days and cat.jpg 1
        // day, while Trip keeps the time it was created in setup.
        long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
        FileUtils.writeStringToFile(new File(root, "zebra.txt"), "z");
        new File(root, "memo.txt").setLastModified(now - 9 * day);
        new File(root, "zebra.txt").setLastModified(now - 5 * day);
        new File(root, "cat.jpg").setLastModified(now - day);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes at once, so the vault reads newest-first when it opens.
        prefs.edit().putBoolean("isNewFirst", true).commit();
        open();
        // Folders come first and files run newest to oldest: cat (1 day), zebra (5), memo (9).
        assertEquals(List.of("Trip", "cat.jpg", "zebra.txt", "memo.txt"), names());
        main.findViewById(R.id.rlSort).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.radioFiles).performClick();
        // The "files" choice puts the files ahead of the folder and keeps newest first.
        assertEquals(List.of("cat.jpg", "zebra.txt", "memo.txt", "Trip"), names());
        main.findViewById(R.id.rlSort).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.radioOld).performClick();
        // The "old" choice reverses the dates: memo (9 days), zebra (5), cat (1), with Trip still
        // last.
        assertEquals(List.of("memo.txt", "zebra.txt", "cat.jpg", "Trip"), names());
        // Both choices are saved, so the order is kept for the next time the vault opens.
        assertFalse(prefs.getBoolean("foldersFirst", true));
        assertFalse(prefs.getBoolean("isNewFirst", true));
    }

    @Test
    public void aSelectedFolderIsRestoredToTheAppFolderWithItsFiles() {
        open();
        longPress("Trip");
        // The long press put the header into edit mode, which shows the selection buttons.
        assertEquals(View.VISIBLE, main.findViewById(R.id.header_edit).getVisibility());
        main.findViewById(R.id.rlRestore).performClick();
        unhideToInternal();
        // The whole folder is restored with its file, and the vault copy is removed.
        assertTrue(new File(restored, "Trip/beach.jpg").isFile());
        assertFalse(new File(root, "Trip").exists());
        assertFalse(names().contains("Trip"));
        assertEquals("Files are restored", ShadowToast.getTextOfLatestToast());
    }

    /** Starts the move screen that the vault asked for last and taps {@code folder} in its list. */
    private Mark_Rob_MoveFileActivity moveScreenIn(String folder) {
        Mark_Rob_MoveFileActivity move = Robolectric.buildActivity(Mark_Rob_MoveFileActivity.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
        idle();
        AdapterView<?> dirs = (AdapterView<?>) move.findViewById(R.id.listView1);
        int pos = 0;
        // Scans the destination list for the folder; the scan runs past the end and throws if the
        // folder is not there.
        while (!((Mark_Rob_ImageModel) dirs.getItemAtPosition(pos)).fileName.equals(folder)) {
            pos++;
        }
        // Tapping the folder opens it as the move destination.
        dirs.performItemClick(null, pos, pos);
        idle();
        return move;
    }

    /** Hands the move screen's result back to the vault. */
    private void moved(Mark_Rob_MoveFileActivity move) {
        // receiveResult needs the original request intent to match the pending request; the move
        // screen's result code and data are passed back with it.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(move).getResultCode(), shadowOf(move).getResultIntent());
        // Lets the vault refresh its list from the delivered result.
        idle();
    }

    @Test
    public void aSelectionMovesIntoAnotherVaultFolder() {
        open();
        longPress("cat.jpg");
        main.findViewById(R.id.rlMove).performClick();
        Mark_Rob_MoveFileActivity move = moveScreenIn("Trip");
        // Move Here moves the selection into Trip and closes the move screen.
        move.findViewById(R.id.rlMove).performClick();
        assertTrue(move.isFinishing());
        assertTrue(new File(root, "Trip/cat.jpg").isFile());
        moved(move);
        assertFalse(names().contains("cat.jpg"));
    }

    @Test
    public void aFolderGoneFromDiskListsEmptyOnTheMoveScreen() throws Exception {
        // Day1 gives Trip a row that can still be tapped after Trip is deleted from disk.
        FileUtils.writeStringToFile(new File(root, "Trip/Day1/a.jpg"), "a");
        open();
        menu("memo.txt", R.id.item_move);
        Mark_Rob_MoveFileActivity move = moveScreenIn("Trip");
        FileUtils.deleteDirectory(new File(root, "Trip"));
        ((AdapterView<?>) move.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        idle();
        // The header still reads its default label for the empty destination.
        assertEquals("Move Here...", ((TextView) move.findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void aMoveReplacesNoFileOfTheSameNameInTheFolder() throws Exception {
        // Trip already holds a cat.jpg whose content is "t", so the move targets a taken name.
        FileUtils.writeStringToFile(new File(root, "Trip/cat.jpg"), "t");
        open();
        longPress("cat.jpg");
        main.findViewById(R.id.rlMove).performClick();
        Mark_Rob_MoveFileActivity move = moveScreenIn("Trip");
        move.findViewById(R.id.rlMove).performClick();
        // The file in Trip keeps its content "t"; the moved file did not replace it.
        assertEquals("t", FileUtils.readFileToString(new File(root, "Trip/cat.jpg")));
        moved(move);
        // cat.jpg is still listed in the vault because the first move left it in place.
        menu("cat.jpg", R.id.item_move);
        move = moveScreenIn("Trip");
        move.findViewById(R.id.rlMove).performClick();
        // On the row-menu path the move screen stays open when the name is taken.
        assertFalse(move.isFinishing());
        assertEquals("t", FileUtils.readFileToString(new File(root, "Trip/cat.jpg")));
        // Both copies remain: the original in the vault root and the other one in Trip.
        assertTrue(new File(root, "cat.jpg").isFile());
    }

    @Test
    public void aConfirmedSelectionIsDeleted() {
        open();
        longPress("Trip");
        main.findViewById(R.id.rlDelete).performClick();
        // The confirm button runs the delete; idle() then applies the list update.
        dialog(R.id.rlConfirm).performClick();
        idle();
        assertFalse(new File(root, "Trip").exists());
        assertFalse(names().contains("Trip"));
    }

    @Test
    public void shareCopiesOutsideTheVaultAndTheAlarmedServiceClearsTheCopy() {
        open();
        menu("cat.jpg", R.id.item_share);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The copy goes to the app's external data folder, in the ".noMedia" directory.
        File copy = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + app.getPackageName() + "/.noMedia/cat.jpg");
        assertTrue(copy.isFile());
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // The chooser wraps an ACTION_SEND intent for the copy.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The scheduled alarm's PendingIntent holds the intent that starts the cache-clearing
        // service.
        Intent service = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(Mark_Rob_ClearCacheService.class.getName(), service.getComponent().getClassName());
        // Runs the service's handler directly instead of waiting for the alarm to fire.
        Robolectric.buildIntentService(Mark_Rob_ClearCacheService.class, service).create().get()
                .onHandleIntent(service);
        assertFalse(copy.exists());
        // Clearing removes only the shared copy; the vault file stays.
        assertTrue(new File(root, "cat.jpg").isFile());
    }

    @Test
    public void renameKeepsTheExtensionRetriesAfterATakenNameAndKeepsAFoldersFiles() throws Exception {
        FileUtils.writeStringToFile(new File(root, "lock/x.jpg"), "x");
        FileUtils.writeStringToFile(new File(root, "readme"), "r");
        open();
        menu("cat.jpg", R.id.item_rename);
        EditText name = (EditText) dialog(R.id.editText1);
        // An empty name is rejected with a toast, and the file keeps its name.
        name.setText("");
        dialog(R.id.rlRename).performClick();
        assertEquals("Enter Some name first.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "cat.jpg").isFile());
        // Only the base name is typed; the old ".jpg" extension is added back.
        name.setText("kitty");
        dialog(R.id.rlRename).performClick();
        assertTrue(new File(root, "kitty.jpg").isFile());
        assertTrue(names().contains("kitty.jpg"));

        // a name without a dot is offered whole and gets no extension
        menu("readme", R.id.item_rename);
        name = (EditText) dialog(R.id.editText1);
        assertEquals("readme", name.getText().toString());
        name.setText("notes");
        dialog(R.id.rlRename).performClick();
        assertTrue(new File(root, "notes").isFile());

        // "lock" also stands in the vault's own path (locker1762)
        menu("lock", R.id.item_rename);
        name = (EditText) dialog(R.id.editText1);
        // Trip is already a name in the folder, so this attempt is refused.
        name.setText("Trip");
        dialog(R.id.rlRename).performClick();
        assertEquals("Name already exists. try another name", ShadowToast.getTextOfLatestToast());
        // The rename button is still clickable after the refusal, so the user can try again.
        assertTrue(dialog(R.id.rlRename).isClickable());
        name.setText("clips");
        dialog(R.id.rlRename).performClick();
        // Opens the renamed folder to check that its file came along.
        list().performItemClick(null, names().indexOf("clips"), 0);
        idle();
        assertEquals(List.of("x.jpg"), names());
    }

    @Test
    public void rowMenuMoveStartsTheMoveScreenForThatItem() {
        open();
        menu("memo.txt", R.id.item_move);
        // The move screen is requested for a result and gets the item's full path in the
        // "filePath" extra.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Mark_Rob_MoveFileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(new File(root, "memo.txt").getPath(), intent.getStringExtra("filePath"));
    }

    @Test
    public void rowMenuDeleteRemovesTheItem() {
        open();
        menu("memo.txt", R.id.item_delete);
        // The row menu goes through the same confirm dialog as the header delete.
        dialog(R.id.rlConfirm).performClick();
        idle();
        assertFalse(new File(root, "memo.txt").exists());
        assertFalse(names().contains("memo.txt"));
    }

    @Test
    public void rowMenuRestoreMovesOutAndScansTheRestoredFile() {
        // Registers RecordingMediaStore under the "media" authority so that media scans of
        // restored files are recorded.
        Robolectric.buildContentProvider(RecordingMediaStore.class).create("media");
        open();
        menu("cat.jpg", R.id.item_restore);
        unhideToInternal();
        File out = new File(restored, "cat.jpg");
        assertTrue(out.isFile());
        assertFalse(names().contains("cat.jpg"));
        // Exactly one scan is recorded, and it is for the restored file's path.
        assertEquals(List.of(out.getPath()), RecordingMediaStore.scanned);
    }

    @Test
    public void rowMenuRestoresAnEmptyFolderAndAFileOfUnknownType() throws Exception {
        // The empty folder and a file with the unknown ".bin" extension cover restore cases with
        // no contents and no known type.
        new File(root, "Empty").mkdirs();
        FileUtils.writeStringToFile(new File(root, "data.bin"), "d");
        open();
        menu("Empty", R.id.item_restore);
        unhideToInternal();
        // The empty folder leaves the vault when it is restored.
        assertFalse(new File(root, "Empty").exists());
        menu("data.bin", R.id.item_restore);
        unhideToInternal();
        assertTrue(new File(restored, "data.bin").isFile());
        // A single restored file shows "File restored", not the selection's "Files are restored".
        assertEquals("File restored", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoDialogOpensAndCloses() {
        open();
        main.findViewById(R.id.rlInfo).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The dialog's OK button dismisses it.
        info.findViewById(R.id.uninstall_okk).performClick();
        assertFalse(info.isShowing());
    }

    @Test
    public void theIntruderScreenOpensAndItsSelfieFolderJoinsTheList() {
        // With "isNew" set, opening the vault also starts the intruder screen, as the next line
        // checks.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isNew", true).commit();
        open();
        assertEquals(Mark_Rob_AppIntruderActivity.class.getName(), next());
        File selfies = new File(root, "IntruderSelfie");
        selfies.mkdir();
        // addSelfieDir adds the given folder to the vault list at once.
        main.addSelfieDir(selfies.getAbsolutePath());
        assertTrue(names().contains("IntruderSelfie"));
    }
}
