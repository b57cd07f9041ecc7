/*
 * Works in three steps. onPreExecute shows a non-cancelable progress dialog. doInBackground
 * downloads the file into memory and writes it to update.apk in the app's external downloads
 * folder. onPostExecute closes the dialog and hands the file to the installer through a content
 * URI. A failed download gives a null result, and a message is shown instead of the installer.
 */
package com.garmenix.likegram.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.garmenix.likegram.app.ViewGadgets.Toaster;
import com.garmenix.likegram.app.core.Logger;
import com.garmenix.likegram.app.network.request.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads the app's update to external storage and opens the package installer with it.
 */
public class ApkUpdateTask extends AsyncTask<Void, Void, File> {

    private final Activity activity;
    private final String url;

    public ApkUpdateTask(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        Toaster.showProgress("Downloading the update...", activity, false);
    }

    @Override
    protected File doInBackground(Void... voids) {
        // The name is the same every time, so a new download overwrites the previous file.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        try {
            // The whole response is held in memory as one byte array before anything is written.
            byte[] apk = new HttpClient().get(url).getBytes();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(apk);
            } finally {
                // Closes the stream even when write throws; that IOException still reaches the
                // catch below.
                out.close();
            }
            return file;
        } catch (IOException e) {
            Logger.logError(ApkUpdateTask.class, "Downloading the update", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        Toaster.dismissProgress();
        if (file == null) {
            Toaster.showMessage("No connection available", activity);
            return;
        }
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", file);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // Lets the installer read this one URI without any storage permission of its own.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(install);
    }
}
