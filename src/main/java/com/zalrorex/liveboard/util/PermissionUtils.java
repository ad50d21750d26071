/*
 * Checks and requests runtime permissions, and treats every permission as granted below API 23,
 * where no runtime grant exists. The ensure methods return whether the permission is held now.
 * When it is not, they start a request whose answer arrives later in the caller's
 * onRequestPermissionsResult with the given requestCode.
 */
package com.zalrorex.liveboard.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zalrorex.liveboard.persistence.GeneralPreferences;

public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int isPermissionGranted = ContextCompat.checkSelfPermission(context, permission);
            return checkPermissionGranted(isPermissionGranted);
        } else {
            return true;
        }
    }

    private static boolean requestPermission(Activity activity, String permission, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{permission}, requestCode);
            return true;
        }
        return false;
    }

    public static boolean ensurePermission(Fragment fragment, String permission, int requestCode) {
        // Returns false without a request when the fragment has no context, so false means either
        // that a request was started or that the fragment is detached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        Context context = fragment.getContext();
        if (context == null) {
            return false;
        }

        boolean hasPermission = hasPermission(context, permission);
        if (!hasPermission) {
            fragment.requestPermissions(new String[]{permission}, requestCode);
        }
        return hasPermission;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean ensurePermission(Activity activity, String permission, int requestCode) {
        // Below API 23 hasPermission returns true, so requestPermission is reached only on 23 and
        // above.
        boolean hasPermission = hasPermission(activity, permission);
        if (!hasPermission) {
            requestPermission(activity, permission, requestCode);
        }
        return hasPermission;
    }

    public static boolean askRecordAudioPermission(Activity activity, int permissionRequestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The stored flag is false until the first call. The first call sets it and always
            // requests. Later calls request only while the system says a rationale should be
            // shown, which stops once the user has chosen not to be asked again. Returns true only
            // when a request was started.
            boolean neverAskAgain =
                    GeneralPreferences.INSTANCE.getRECORD_AUDIO_PERMISSION_ASKED().get(activity);
            if (!neverAskAgain) {
                GeneralPreferences.INSTANCE.getRECORD_AUDIO_PERMISSION_ASKED().set(activity, true);
            }
            if (!neverAskAgain || activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, permissionRequestCode);
                return true;
            }
        }
        return false;
    }

    public static boolean checkPermissionGranted(int isPermissionGranted) {
        return  isPermissionGranted == PackageManager.PERMISSION_GRANTED;
    }
}
