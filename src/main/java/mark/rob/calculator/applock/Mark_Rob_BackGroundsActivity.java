/*
 * Shows a grid of lock-screen backgrounds and saves the tapped one as the app's lock background.
 * onCreate gathers the bundled images under assets/bg and any files already in the private
 * BackGround folder into list, which the adapter displays directly. Tapping a tile decodes it to
 * screen size, and saveBg writes it as lock_bg.jpg and then closes the activity. Outside the lock
 * flow, a gallery button lets the user pick a photo, which goes to the crop activity. The two
 * listener classes change list in place: one marks a downloaded item available, the other appends
 * loaded items while skipping files already stored.
 */
package mark.rob.calculator.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import mark.rob.broadcast.reciever.Mark_Rob_DownloadFile;
import mark.rob.broadcast.reciever.Mark_Rob_onListLoaded;
import mark.rob.customAdapters.Mark_Rob_BgImageModel;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_CropBgActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

public class Mark_Rob_BackGroundsActivity extends Activity implements AdapterView.OnItemClickListener {

    Mark_Rob_BgLazyAdapter adapter;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    String asset_folder;
    /**
     * Shared with the adapter by reference, so changes here appear in the grid after
     * notifyDataSetChanged.
     */
    ArrayList<Mark_Rob_BgImageModel> list = new ArrayList<Mark_Rob_BgImageModel>();
    String filesDirPath;
    /**
     * True when started with the fromLock extra; the gallery button is then hidden and saving
     * returns RESULT_OK to the caller.
     */
    boolean fromLock;
    /**
     * Request code for the crop activity; the gallery pick uses 1001.
     */
    private static final int REQ_CROP = 5565;

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mark_rob_back_grounds);
        AdView banAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading the ad.
        banAdView.loadAd(adRequest);

        // keep the screen on and hide the status bar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        edit = prefs.edit();
        fromLock = getIntent().getBooleanExtra("fromLock", false);

        //set view night mode
        Mark_Rob_Utils.setViewNightMode(findViewById(R.id.viewNightMode));

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Shared statics: the adapter reads screenHeight for tile height and onItemClick decodes
        // to both, so they must be set before the grid is built.
        Mark_Rob_Utils.screenWidth = outMetrics.widthPixels;
        Mark_Rob_Utils.screenHeight = outMetrics.heightPixels;

        asset_folder = "bg";

        TextView view = (TextView) findViewById(R.id.textView1);
        GridView gv = (GridView) findViewById(R.id.gridView1);
        try {
            for (String st_path : getAssets().list(asset_folder)) {
                list.add(new Mark_Rob_BgImageModel("file:///android_asset/bg/" + st_path, null, true));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        filesDirPath = getFilesDir().getAbsolutePath() + "/BackGround";
        File offline = new File(filesDirPath);
        // Created if missing, because the loop below lists this folder and downloads are written
        // into it.
        if (!offline.exists())
            offline.mkdirs();
        for (File f : offline.listFiles()) {
            // tmpList records each stored file so that gotList can skip remote items already
            // downloaded.
            tmpList.add(f.getAbsolutePath());
            list.add(new Mark_Rob_BgImageModel(f.getAbsolutePath(), null, true));
        }

        adapter = new Mark_Rob_BgLazyAdapter(this, list, asset_folder);

        gv.setAdapter(adapter);
        gv.setOnItemClickListener(this);

        findViewById(R.id.rlBack).setOnClickListener(new BackButtonClickListener());

        if (fromLock) {
            findViewById(R.id.rlBtnGallery).setVisibility(View.GONE);
        } else {
            findViewById(R.id.rlBtnGallery).setOnClickListener(new PickImageClickListener());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Mark_Rob_BgImageModel model = list.get(position);
        if (model.imageUrl.contains("android_asset")) {
            saveBg(Mark_Rob_Utils.decodeSampledBitmapFromAsset(getApplicationContext(),
                    list.get(position).imageUrl.replace("file:///android_asset/", ""),
                    Mark_Rob_Utils.screenWidth, Mark_Rob_Utils.screenHeight - 100));
        } else
            saveBg(Mark_Rob_Utils.decodeBitmapFromFile(model.imageUrl, Mark_Rob_Utils.screenWidth, Mark_Rob_Utils.screenHeight - 100));
    }

    /**
     * On success it switches the item at lastSelected to its local file.
     */
    private Mark_Rob_DownloadFile.FileDownloadListener mDownloadListener = new DownloadCompleteListener();
    /**
     * Index into list that onFileDownloadComplete updates.
     */
    private int lastSelected;

    class DownloadCompleteListener implements Mark_Rob_DownloadFile.FileDownloadListener {

        @Override
        public void onFileDownloadComplete() {
            Mark_Rob_BgImageModel model = list.get(lastSelected);
            model.isAvailable = true;
            // Points the item at its copy in BackGround, named by the last segment of the old URL,
            // which matches the name the download task saved it under. thumbUrl is cleared because
            // the adapter now loads imageUrl.
            model.imageUrl = filesDirPath + "/" + new File(model.imageUrl).getName();
            model.thumbUrl = null;
            adapter.notifyDataSetChanged();
            // Applying needs another tap, which goes through onItemClick with the local path.
            Toast.makeText(getApplicationContext(), "Select again to apply background", 2000).show();

        }

        @Override
        public void onConnectionError() {

        }

    }

    @Override
    protected void onPause() {
        overridePendingTransition(android.R.anim.fade_in, R.anim.slideout);
        super.onPause();
    }

    public void saveBg(final Bitmap bmp) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                Toast.makeText(Mark_Rob_BackGroundsActivity.this, "Saving..", 2000).show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Always the same file, so each save replaces the previous background; quality
                    // 100 is the highest JPEG setting.
                    File f = new File(getFilesDir() + "/lock_bg.jpg");
                    FileOutputStream out = new FileOutputStream(f);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }


            protected void onPostExecute(Void result) {
                Toast.makeText(Mark_Rob_BackGroundsActivity.this, "Lock Background has been set", 2000).show();
                // In the lock flow the caller gets RESULT_OK with an empty intent; otherwise a
                // second toast is shown. Either way the activity closes.
                if (fromLock) {
                    setResult(RESULT_OK, new Intent());
                } else {
                    Toast.makeText(getApplicationContext(), "Applock background changed", 2000).show();
                }
                finish();
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored and the activity stays open.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1001 && data != null) {
                try {
                    // Resolves the picked content URI to a file path for the crop activity; any
                    // exception shows an error toast and closes this activity.
                    String path = getPath(data.getData());
                    Intent itCrop = new Intent(getApplicationContext(), Mark_Rob_CropBgActivity.class);
                    itCrop.putExtra("path", path);
                    startActivityForResult(itCrop, REQ_CROP);
                } catch (Exception e) {
                    Toast.makeText(this, "Error setting gallry background\n try again", 2000).show();
                    finish();
                }
            } else if (requestCode == REQ_CROP) {
                Toast.makeText(this, "Lock Background has been set", 2000).show();
                finish();
            }
        }
    }

    public String getPath(Uri uri) {
        String path = null;
        if (uri != null) {
            String[] projection = {MediaStore.Images.Media.DATA};
            // managedQuery ties the cursor to this activity's lifecycle; a null cursor falls back
            // to the URI's own path.
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            if (cursor == null)
                path = uri.getPath();
            else {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Only the first row is read.
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            }
        }
        return path;
    }

    class BackButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

    class PickImageClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, 1001);
        }
    }

    private Mark_Rob_onListLoaded mImageLoadListener = new ImageListLoadListener();

    /**
     * Absolute paths of the files found in BackGround during onCreate.
     */
    ArrayList<String> tmpList = new ArrayList<String>();

    class ImageListLoadListener implements Mark_Rob_onListLoaded {

        @Override
        public void loadFailed() {

        }

        @Override
        public void gotList(ArrayList<?> apList) {
            Log.d("main", "size:" + list.size() + " aplist size: " + apList.size());
            for (Object obj : apList) {
                Mark_Rob_BgImageModel im = (Mark_Rob_BgImageModel) obj;
                // Matches by file name inside BackGround, so a remote item whose URL ends in the
                // name of a stored file is skipped and no duplicate tile appears.
                if (!tmpList.contains(filesDirPath + "/" + new File(im.imageUrl).getName()))
                    list.add(im);
            }
            Log.d("main", "size1:" + list.size());
            adapter.notifyDataSetChanged();
        }
    }
}
