/*
 * Downloads one URL into the app's private BackGround folder on a background thread, while a
 * translucent dialog that cannot be cancelled shows the percentage done. doDownloadFile starts an
 * AsyncTask. onPreExecute builds the dialog on the UI thread. doInBackground copies the stream in
 * 1 KB chunks and publishes progress. onPostExecute closes the dialog and reports to the
 * FileDownloadListener given to the constructor. The saved file is named after the last path
 * segment of the URL.
 */
package mark.rob.broadcast.reciever;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

public class Mark_Rob_DownloadFile {
    /**
     * Gets exactly one callback, success or error, at the end of each download, called on the UI
     * thread from onPostExecute.
     */
    FileDownloadListener mListener;
    Activity act;

    public Mark_Rob_DownloadFile(final Activity act, FileDownloadListener mListener) {
        super();
        this.act = act;
        this.mListener = mListener;
    }

    /**
     * Each call creates and runs a new task with its own dialog and returns at once.
     */
    public void doDownloadFile(final String imageUrl) {
        new AsyncTask<Void, String, Boolean>() {
            Dialog pdDownload;
            TextView tvDownloading;

            @Override
            protected void onPreExecute() {
                pdDownload = new Dialog(act, android.R.style.Theme_Translucent_NoTitleBar);
                View view = act.getLayoutInflater().inflate(R.layout.mark_rob_download_progress_dialog, null);
                tvDownloading = (TextView) view.findViewById(R.id.tvDownloading);
                pdDownload.setContentView(view);
                // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
                pdDownload.setCancelable(false);
                pdDownload.show();

                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // The folder is not created here; if it is missing, opening the output file throws
                // and the task returns false.
                String fDirBackground = act.getFilesDir() + "/BackGround";

                try {
                    URL url = new URL(imageUrl);
                    URLConnection conection = url.openConnection();
                    conection.connect();
                    // getting file length
                    int lenghtOfFile = conection.getContentLength();

                    // input stream to read file - with 8k buffer
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);

                    // Output stream to write file
                    OutputStream output = new FileOutputStream(new File(fDirBackground + "/" + new File(imageUrl).getName()));

                    byte data[] = new byte[1024];

                    long total = 0;
                    int count;

                    while ((count = input.read(data)) != -1) {
                        total += count;

                        // the length is unknown (-1) or zero for some responses
                        if (lenghtOfFile > 0) {
                            // Example: 512 bytes read out of 2048 gives 512*100/2048 = 25. total
                            // is a long, so total*100 does not overflow on large files.
                            int currentProgress = (int) ((total * 100) / lenghtOfFile);
                            // publishing the progress....
                            publishProgress(String.valueOf(currentProgress));
                        }

                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();
                    // closing streams
                    output.close();
                    input.close();

                    return true;
                } catch (Exception e) {
                }
                // Reached only after an exception was caught above, so any failure in connecting,
                // reading or writing reports false.
                return false;
            }

            /**
             * Updating progress text
             */
            protected void onProgressUpdate(String... progress) {
                Log.d("donna", progress[0]);
                // Runs on the UI thread, so the dialog text can be set directly.
                tvDownloading.setText(progress[0] + "%");
                super.onProgressUpdate(progress);
            }

            /**
             * After completing background task Dismiss the progress dialog
             **/
            protected void onPostExecute(Boolean success) {
                // Exceptions from dismissing the dialog or from the listener are swallowed, so
                // super still runs. A failed dismiss still lets the listener be told.
                try {
                    pdDownload.dismiss();
                } catch (Exception e) {
                }
                try {
                    // The result maps to exactly one listener call.
                    if (success)
                        mListener.onFileDownloadComplete();
                    else {
                        mListener.onConnectionError();
                    }
                } catch (Exception e) {
                }
                super.onPostExecute(success);
            }
        }.execute();
    }

    public interface FileDownloadListener {
        void onFileDownloadComplete();

        void onConnectionError();
    }

}
