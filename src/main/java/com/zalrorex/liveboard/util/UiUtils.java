/*
 * Static helpers that build and launch Android intents for sharing images, videos and drawing
 * files, picking a drawing file, cropping an image and inviting others to a broadcast session. The
 * three share methods go through getShareIntent, which sets an ACTION_SEND type and puts the Uri
 * under EXTRA_STREAM. Only shareDrawing and pickFile start for a result, tagged with
 * REQUEST_SEND_FILE and REQUEST_PICK_FILE so the calling Activity can tell the replies apart in
 * onActivityResult.
 */
package com.zalrorex.liveboard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.pages.CustomFilePickerActivity;

import java.io.File;
import java.util.regex.Pattern;

public class UiUtils {
    public static final int REQUEST_SEND_FILE = 20;
    public static final int REQUEST_PICK_FILE = 30;

    public static void shareImage(Context context, Uri uri) {
        Intent intent = getShareIntent(uri, "image/*");
        context.startActivity(intent);
    }

    public static void shareVideo(Context context, Uri uri) {
        Intent intent = getShareIntent(uri, "video/*");
        context.startActivity(intent);
    }

    public static void shareDrawing(Activity source, Uri uri) {
        Intent intent = getShareIntent(uri, "text/plain");
        source.startActivityForResult(intent, REQUEST_SEND_FILE);
    }

    public static void pickFile(Activity source) {
        // The backslash escapes the first character of the extension string, so a leading dot
        // matches literally; for a value of .xyz the pattern is .*\.xyz$, which accepts any name
        // ending in that extension.
        String suffix = String.format(".*\\%s$", source.getString(R.string.drawing_file_extension));
        Intent pickFileIntent = new Intent(source, CustomFilePickerActivity.class);
        pickFileIntent.putExtra("arg_file_filter", Pattern.compile(suffix));
        source.startActivityForResult(pickFileIntent, REQUEST_PICK_FILE);
    }

    private static Intent getShareIntent(Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        return intent;
    }

    public static Intent getImageCropIntent(Context context, Uri imageUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        File tempFile = new File(FileUtility.getInstance().getRootDir(FileUtility.FilePathType.BACKGROUND), "tmp.png");
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", true);
        intent.putExtra("return-data", true);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("output", Uri.fromFile(tempFile));
        // Returns null when no installed activity handles the crop action, so callers must check
        // the result before starting it.
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }

    public static void inviteToSession(Context context, String lbSessionId) {
        String invitationUrl = "http://" + context.getResources().getString(R.string.app_website) + context.getResources().getString(R.string.broadcast_invitation_path);
        AnalyticsUtils.logEvent("Invite");
        String url = invitationUrl + "/" + lbSessionId;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.invite_join_broadcasting));
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");
        context.startActivity(sendIntent);
    }
}
