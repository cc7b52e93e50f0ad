/*
 * Adds items to the folder in Mark_Rob_Utils.TMP_DIRECTORY from one menu, whose taps onClick
 * routes. Photos and videos go out to a picker started for a result. onActivityResult takes the
 * returned "paths" list and hands it, with the matching media store table, to HideFilesTask, which
 * moves the files on a worker thread and closes the screen with RESULT_OK once at least one has
 * moved. A note goes out to the note screen, and a folder is made in place from a dialog. Stopping
 * the screen schedules one lock check a second later on a timer thread, which reads the two system
 * services fetched in onCreate.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import mark.rob.albumwisegallary.Mark_Rob_Utils;
import mark.rob.calculator.applock.Mark_Rob_ToastUtils;
import mark.rob.test.multiImage.Mark_Rob_NewImageAlbumActivity;
import mark.rob.test.multiVideo.Mark_Rob_NewVideoAlbumActivity;

/**
 * The vault's add screen, started by Mark_Rob_MainActivity for ADD_NEW. It adds photos or videos picked from the
 * gallery, a new note or a new folder to the vault folder shown now (Mark_Rob_Utils.TMP_DIRECTORY), then returns
 * RESULT_OK so the vault reloads.
 */
public class Mark_Rob_ImportActivity extends Activity implements View.OnClickListener {
    /** Finished by the pickers' and the note screen's leave checks. */
    public static Activity act;
    /**
     * Request codes tell the three child screens apart in onActivityResult; there, REQ_VIDEOS also
     * selects the video media table over the image one.
     */
    private static final int REQ_IMAGES = 901;
    private static final int REQ_VIDEOS = 801;
    private static final int REQ_NOTE = 424;
    /**
     * Fetched in onCreate and read later by LockCheckTask on the timer thread; onStop schedules
     * that task only when tmanager is set.
     */
    PowerManager manager;
    TelephonyManager tmanager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is kept on while this activity lives; onDestroy clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mark_rob_import);
        // Each new instance overwrites the static, so it holds the most recent one.
        act = this;
        mark.rob.calculator.applock.Mark_Rob_Utils.setViewNightMode(findViewById(R.id.viewNightMode));
        manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // All six views are cast to TextView and get the shared typeface. The title also gets this
        // listener but falls to the default branch, so a tap on it does nothing.
        int[] ids = { R.id.import_title, R.id.import_back, R.id.import_images, R.id.import_videos, R.id.import_note,
                R.id.import_folder };
        for (int id : ids) {
            TextView tv = (TextView) findViewById(id);
            tv.setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
            tv.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.import_back:
            onBackPressed();
            break;
        case R.id.import_images:
            // The static sizes are filled in just before each picker starts, so they follow the
            // display as it is at that moment.
            setScreenSize();
            startActivityForResult(new Intent(getApplicationContext(), Mark_Rob_NewImageAlbumActivity.class),
                    REQ_IMAGES);
            break;
        case R.id.import_videos:
            setScreenSize();
            startActivityForResult(new Intent(getApplicationContext(), Mark_Rob_NewVideoAlbumActivity.class),
                    REQ_VIDEOS);
            break;
        case R.id.import_note:
            // The note screen creates the file and, as it is new, deletes it again on cancel or back.
            Intent it = new Intent(getApplicationContext(), Mark_Rob_ViewNoteActivity.class);
            // The note's name comes from the clock in milliseconds, so a reading of 5000 gives
            // 5000.txt in the vault folder shown now.
            it.putExtra("filePath", new File(Mark_Rob_Utils.TMP_DIRECTORY, System.currentTimeMillis() + ".txt")
                    .getAbsolutePath());
            it.putExtra("isnew", true);
            startActivityForResult(it, REQ_NOTE);
            break;
        case R.id.import_folder:
            showCreateFolderDialog();
            break;
        default:
            break;
        }
    }

    /** The picker grids size their tiles from these. */
    private void setScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Mark_Rob_Utils.screenWidth = dm.widthPixels;
        Mark_Rob_Utils.screenHeight = dm.heightPixels;
    }

    private void showCreateFolderDialog() {
        final Dialog di = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.mark_rob_custom_dialog, null);
        TextView tv = (TextView) view.findViewById(R.id.textView1);
        tv.setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
        tv.setText("New Folder");
        view.findViewById(R.id.rlRename).setVisibility(View.GONE);
        view.findViewById(R.id.rlCreate).setVisibility(View.VISIBLE);
        RelativeLayout cancel = (RelativeLayout) view.findViewById(R.id.rlCancel);
        final EditText name = (EditText) view.findViewById(R.id.editText1);
        name.setHint("Enter folder name");
        name.setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
        view.findViewById(R.id.rlCreate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String gotName = name.getText().toString();
                // Only an empty field is refused. The text is not trimmed, so a name made only of
                // spaces passes on to the exists check.
                if (gotName.length() < 1) {
                    Mark_Rob_ToastUtils.show(Mark_Rob_ImportActivity.this, "Enter Some name first.");
                    return;
                }
                File dir = new File(Mark_Rob_Utils.TMP_DIRECTORY, gotName);
                // exists() is true for a file as well as a folder of that name. On this refusal or
                // a failed mkdirs the dialog stays open, so another name can be tried.
                if (dir.exists()) {
                    Mark_Rob_ToastUtils.show(Mark_Rob_ImportActivity.this, "Name already exists. try another name");
                } else if (dir.mkdirs()) {
                    // The dialog is dismissed before finish so its window does not outlive the
                    // activity.
                    di.dismiss();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Mark_Rob_ToastUtils.show(Mark_Rob_ImportActivity.this, "Folder could not be created");
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di.dismiss();
            }
        });
        di.setContentView(view);
        di.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel from any child leaves this screen open with no result set, so another option
        // can be chosen.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == REQ_NOTE) {
            setResult(RESULT_OK);
            finish();
        } else if ((requestCode == REQ_IMAGES || requestCode == REQ_VIDEOS) && data != null) {
            ArrayList<String> paths = data.getStringArrayListExtra("paths");
            if (paths != null && !paths.isEmpty())
                new HideFilesTask(requestCode == REQ_VIDEOS ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths).execute();
        }
    }

    /**
     * Moves each picked file into the vault folder and deletes its media store row, so it leaves the gallery. A
     * file that cannot be moved (for example, one of that name is already there) stays where it was.
     */
    class HideFilesTask extends AsyncTask<Void, Void, Integer> {
        /**
         * pd is made in onPreExecute and dismissed in onPostExecute, both on the main thread.
         */
        Uri mediaUri;
        ArrayList<String> paths;
        ProgressDialog pd;

        HideFilesTask(Uri mediaUri, ArrayList<String> paths) {
            this.mediaUri = mediaUri;
            this.paths = paths;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(Mark_Rob_ImportActivity.this);
            pd.setMessage("Adding files...");
            // Back and outside taps cannot close the dialog, so the screen stays put until the
            // moves end.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int moved = 0;
            for (String path : paths) {
                try {
                    File from = new File(path);
                    // The target keeps the source's file name. The media row is deleted only after
                    // the move has succeeded. If moveFile throws, the delete and the count are
                    // skipped for that file and the loop goes on, so three paths, one of whose
                    // names is already in the vault, give moved = 2.
                    FileUtils.moveFile(from, new File(Mark_Rob_Utils.TMP_DIRECTORY, from.getName()));
                    getContentResolver().delete(mediaUri, MediaStore.MediaColumns.DATA + "=?",
                            new String[] { path });
                    moved++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return moved;
        }

        @Override
        protected void onPostExecute(Integer moved) {
            // A failure while dismissing the dialog is ignored, so the result step below still
            // runs.
            try {
                pd.dismiss();
            } catch (Exception e) {
            }
            // One moved file is enough: moved = 2 of 3 still returns RESULT_OK, and only moved = 0
            // keeps the screen open with a toast.
            if (moved > 0) {
                setResult(RESULT_OK);
                finish();
            } else {
                Mark_Rob_ToastUtils.show(Mark_Rob_ImportActivity.this, "Files could not be added");
            }
        }
    }

    /** Like the other vault screens: leaving the app or turning the screen off closes the vault. */
    class LockCheckTask extends TimerTask {
        @Override
        public void run() {
            try {
                // Runs on the timer thread. A ringing call, or a value from getInActivityProcess
                // that differs from this package name, finishes this screen and the vault. A
                // screen that is off also opens the calculator. Both branches can fire in one run,
                // and any exception ends the run quietly.
                if (mark.rob.calculator.applock.Mark_Rob_Utils.isRinging(tmanager)
                        || !mark.rob.calculator.applock.Mark_Rob_Utils.getInActivityProcess(getApplicationContext())
                                .equals(getPackageName())) {
                    finish();
                    Mark_Rob_MainActivity.main.finish();
                }
                if (!mark.rob.calculator.applock.Mark_Rob_Utils.isScreenOn(manager)) {
                    startActivity(new Intent(getApplicationContext(), Mark_Rob_CalculatorActivity.class));
                    finish();
                    Mark_Rob_MainActivity.main.finish();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onStop() {
        // Each stop schedules a single run on a new Timer, so the check reads the state one second
        // after the stop rather than at the moment of it.
        if (tmanager != null)
            new Timer().schedule(new LockCheckTask(), 1000);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Undoes the keep-screen-on flag added in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }
}
