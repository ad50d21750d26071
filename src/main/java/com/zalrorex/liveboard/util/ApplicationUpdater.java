/*
 * Checks a fixed update server for a newer build of the app, downloads it and hands it to the
 * system package installer. check requests the update file on a background AsyncTask and, when the
 * server answers 200, calls start. start clears earlier downloads, streams the file into the app's
 * external storage while updating a progress dialog, and verifies the package name and signing
 * certificates before opening it. shouldCheck allows at most one automatic check per calendar day,
 * but only while isEnabled returns true. Dialog changes driven by the background work happen in
 * onProgressUpdate and onPostExecute, which AsyncTask runs on the UI thread.
 */
package com.zalrorex.liveboard.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;

import com.zalrorex.liveboard.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Application updater.
 */
public class ApplicationUpdater {
    /**
     * Local directory.
     */
    private static final String LOCAL_DIRECTORY = "app_updates";
    /**
     * Server url.
     */
    private static final String SERVER_URL = String.format("http://updates.example/%s/", "liveboard");

    /**
     * Checks whether update checking is enabled.
     * @return True if update checking is enabled, otherwise - false.
     */
    public static boolean isEnabled() {
        // Returns a constant false, so shouldCheck always returns false; check and start do not
        // consult this flag.
        return false;
    }

    /**
     * Checks whether update should be checked.
     * @param lastCheckTime Last update check time.
     * @return True if update should be checked, otherwise - false.
     */
    public static boolean shouldCheck(Calendar lastCheckTime) {
        boolean shouldCheck = false;

        if (isEnabled()) {
            // Truncates the current time to midnight at the start of today in the default time
            // zone, so a last check at any earlier instant makes a check due. For example, a last
            // check yesterday at 23:00 gives true, and one today at 00:30 gives false.
            Calendar todayDate = Calendar.getInstance();
            todayDate.set(Calendar.HOUR_OF_DAY, 0);
            todayDate.set(Calendar.MINUTE, 0);
            todayDate.set(Calendar.SECOND, 0);
            todayDate.set(Calendar.MILLISECOND, 0);

            shouldCheck = lastCheckTime.before(todayDate);
        }

        return shouldCheck;
    }

    /**
     * Checks for update.
     * @param activity Activity to perform check for.
     * @param showProgress Indicates whether progress should be shown.
     */
    public static void check(final Activity activity, boolean showProgress) {
        // The dialog exists only when progress is requested; otherwise it stays null and every
        // later use is null-guarded.
        final ProgressDialog dialog = showProgress
                ? createProgressDialog(activity, activity.getString(R.string.app_update_check_progress_title), activity.getString(R.string.app_update_check_progress_message))
                : null;
        if (dialog != null) {
            dialog.show();
        }

        // Interactive checks, those with progress, also report a missing update, while silent
        // checks stay quiet when nothing is found.
        final boolean showNoUpdateMsg = showProgress;

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean isAvailable;

                try {
                    // Availability is tested by requesting the same fixed file name that start
                    // later downloads, so both methods must build the name identically.
                    String fileName = String.format("%s-%s-update.apk", "liveboard", 64);
                    URL url = new URL(SERVER_URL + fileName);

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    // Only an HTTP 200 counts as available; any other status, or any exception
                    // from the URL, the connection or the response, yields false.
                    isAvailable = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                } catch (Exception e) {
                    isAvailable = false;

                    Log.e(ApplicationUpdater.class.getName(), "No update available", e);
                }

                return isAvailable;
            }

            @Override
            protected void onPostExecute(Boolean isAvailable) {
                // Runs on the UI thread, so the dialog can be dismissed and the download started
                // directly from here.
                if (dialog != null) {
                    dialog.dismiss();
                }

                if (isAvailable) {
                    // The download begins immediately, without asking the user first.
                    start(activity);
                } else if (showNoUpdateMsg) {
                    View rootView = activity.findViewById(android.R.id.content);
                    Snackbar.make(rootView, R.string.app_update_not_available, Snackbar.LENGTH_LONG).show();
                }
            }
        };
        task.execute();
    }

    /**
     * Starts update process.
     * @param activity Activity to start update for.
     */
    public static void start(final Activity activity) {
        // The message starts at "0" and is replaced with the formatted byte count as chunks
        // arrive.
        final ProgressDialog progressDialog = createProgressDialog(activity,
                activity.getString(R.string.app_update_download_progress_title),
                activity.getString(R.string.app_update_download_progress_message, "0"));
        progressDialog.show();

        // Deletes earlier downloads on the calling thread before the new file is written into the
        // same directory.
        cleanUpdatesDir(activity);

        AsyncTask<Void, Long, File> task = new AsyncTask<Void, Long, File>() {
            @Override
            protected File doInBackground(Void... voids) {
                // Downloads go into the app_updates subdirectory of the app's external "storage"
                // files directory; mkdirs does nothing when it already exists.
                File updateDir = new File(activity.getExternalFilesDir("storage"), LOCAL_DIRECTORY);
                updateDir.mkdirs();

                String fileName = String.format("%s-%s-update.apk", "liveboard", 64);
                File updateFile = new File(updateDir, fileName);
                InputStream inputStream = null;
                OutputStream outputStream = null;

                try {
                    URL url = new URL(SERVER_URL + fileName);
                    URLConnection connection = url.openConnection();
                    connection.connect();

                    // The body is read through a second stream opened from the URL, not from the
                    // connection object above.
                    inputStream = url.openStream();
                    outputStream = new FileOutputStream(updateFile);

                    int count;
                    long total = 0L;
                    byte data[] = new byte[4096];

                    // Copies in 4096-byte chunks and publishes the running total after each one,
                    // so the dialog shows bytes received so far rather than a percentage; the
                    // total size is never read.
                    while ((count = inputStream.read(data)) != -1) {
                        total += count;
                        outputStream.write(data, 0, count);

                        publishProgress(total);
                    }
                } catch (Exception e) {
                    // A null file marks failure; a partly written file may stay on disk until the
                    // next cleanUpdatesDir.
                    updateFile = null;

                    Log.e(ApplicationUpdater.class.getName(), "Failed to download update", e);
                } finally {
                    // Both streams are handed to IOUtils.close before the signature check below
                    // reads the file.
                    IOUtils.close(outputStream);
                    IOUtils.close(inputStream);
                }

                // The archive is rejected unless isSignedLikeApp confirms it is this app's package
                // signed with the installed certificates; on rejection the task returns null and
                // the user sees the download error.
                if (updateFile != null && !isSignedLikeApp(activity, updateFile)) {
                    Log.e(ApplicationUpdater.class.getName(), "Downloaded update does not match the application signature");
                    updateFile = null;
                }

                return updateFile;
            }

            @Override
            protected void onProgressUpdate(Long... progress) {
                super.onProgressUpdate(progress);

                // progress[0] is the cumulative byte count, which Formatter.formatFileSize renders
                // in readable units such as kB or MB.
                String loadedMegaBytesPrettyString = Formatter.formatFileSize(activity, progress[0]);
                progressDialog.setMessage(activity.getString(R.string.app_update_download_progress_message, loadedMegaBytesPrettyString));
            }

            @Override
            protected void onPostExecute(File updateFile) {
                progressDialog.dismiss();

                // Only a downloaded and verified file reaches the installer; a null result from
                // any failure shows the same download error snackbar.
                if (updateFile != null) {
                    openApk(updateFile, activity);
                } else {
                    View rootView = activity.findViewById(android.R.id.content);
                    Snackbar.make(rootView, R.string.app_update_download_error, Snackbar.LENGTH_LONG).show();
                }
            }
        };
        task.execute();
    }

    /**
     * Cleans up updates directory.
     * @param context Context.
     */
    private static void cleanUpdatesDir(Context context) {
        // Looks under the same "storage" directory used for downloads; a null directory means
        // external storage is unavailable, and nothing is deleted.
        File downloadsDir = context.getExternalFilesDir("storage");

        if (downloadsDir != null) {
            // Only the entry named app_updates is wanted, so at most one match is expected and
            // dirFiles[0] is used.
            File[] dirFiles = downloadsDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String filename) {
                    return filename.equals(LOCAL_DIRECTORY);
                }
            });
            if (dirFiles != null && dirFiles.length > 0) {
                File[] oldUpdates = dirFiles[0].listFiles();
                if (oldUpdates != null) {
                    // Deletes only the direct children; File.delete returns false for a non-empty
                    // subdirectory, and that result is ignored.
                    for (File file : oldUpdates) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Creates progress dialog.
     * @param context Context.
     * @param title Title.
     * @param message Message.
     * @return Progress dialog.
     */
    public static ProgressDialog createProgressDialog(Activity context, String title, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Both touch-outside and back-button cancellation are disabled, so the dialog stays until
        // the owning task dismisses it in onPostExecute.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Opens apk file.
     * @param file File to open.
     * @param activity Activity to be used for launching apk.
     */
    private static void openApk(File file, Context activity) {
        // ACTION_VIEW with the Android package archive MIME type asks the system to open its
        // install screen for the file, which is passed as a file Uri.
        Intent install = new Intent();
        install.setAction(Intent.ACTION_VIEW);
        install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        activity.startActivity(install);
    }

    /**
     * Checks that an apk file belongs to this application and is signed with its certificates.
     * @param context Context.
     * @param file Apk file.
     * @return True if package name and signatures match the installed application, otherwise - false.
     */
    private static boolean isSignedLikeApp(Context context, File file) {
        PackageManager pm = context.getPackageManager();
        // Reads the package name and signatures from the archive without installing it; null means
        // the file could not be parsed as a package.
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Requires a non-empty signature set equal, element by element and in the same order,
            // to the installed app's, so an archive without signatures never passes.
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // If the installed package cannot be looked up, the archive is rejected.
            return false;
        }
    }
}
