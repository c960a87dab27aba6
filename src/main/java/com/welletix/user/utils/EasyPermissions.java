package com.welletix.user.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.welletix.user.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks for runtime permissions for an activity or a fragment and reports the answer to its
 * PermissionCallbacks. A permission group (Manifest.permission_group) is asked as the
 * permissions it holds. The screen forwards its onRequestPermissionsResult here.
 */
public class EasyPermissions {

    /**
     * The answer to a request: all granted, some denied, or some denied with "don't ask again".
     */
    public interface PermissionCallbacks {
        /**
         * Also called at once, with no system prompt, when everything is already granted. perms
         * then holds the expanded list.
         */
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);

        /**
         * Gets only the permissions whose rationale the system no longer shows.
         */
        void onPermissionsPermanentlyDeclined(int requestCode, List<String> perms);
    }

    /**
     * Filled once by the static block. A name that is not a key here is passed on unchanged.
     */
    private static final Map<String, String[]> GROUPS = new HashMap<>();

    static {
        GROUPS.put(Manifest.permission_group.LOCATION, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        GROUPS.put(Manifest.permission_group.STORAGE, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    /** The requests waiting for their result, by request code. */
    private static final Map<Integer, Request> PENDING = new HashMap<>();

    /**
     * Keeps the activity for the rationale check when the result comes, and the callbacks to
     * report to. Both are held until that happens or Cancel is pressed.
     */
    private static class Request {
        final Activity activity;
        final PermissionCallbacks callbacks;

        Request(Activity activity, PermissionCallbacks callbacks) {
            this.activity = activity;
            this.callbacks = callbacks;
        }
    }

    public static void requestPermissions(Activity activity, PermissionCallbacks callbacks,
                                          String rationale, int requestCode, String... perms) {
        request(activity, null, callbacks, rationale, requestCode, perms);
    }

    public static void requestPermissions(Fragment fragment, PermissionCallbacks callbacks,
                                          String rationale, int requestCode, String... perms) {
        // requireActivity throws if the fragment is not attached.
        request(fragment.requireActivity(), fragment, callbacks, rationale, requestCode, perms);
    }

    /**
     * Reports the granted permissions, or else the ones declined for good, or else the denied
     * ones, to the callbacks of the request with this code.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Removed before reporting, so a repeated result for the same code is ignored. A code that
        // was never asked through here is ignored too.
        Request request = PENDING.remove(requestCode);
        if (request == null) return;
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // Stops at the shorter array. An interrupted request comes back with both arrays empty and
        // is reported as denied with an empty list.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        // Counts as granted only with at least one granted permission and none denied.
        if (denied.isEmpty() && !granted.isEmpty()) {
            request.callbacks.onPermissionsGranted(requestCode, granted);
            return;
        }
        // A denied permission whose rationale the system no longer shows was declined with
        // "don't ask again": only the app settings can grant it now.
        List<String> declined = new ArrayList<>();
        for (String perm : denied) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(request.activity, perm)) declined.add(perm);
        }
        if (!declined.isEmpty()) {
            request.callbacks.onPermissionsPermanentlyDeclined(requestCode, declined);
        } else {
            request.callbacks.onPermissionsDenied(requestCode, denied);
        }
    }

    private static void request(Activity activity, Fragment fragment, PermissionCallbacks callbacks,
                                String rationale, int requestCode, String[] perms) {
        String[] wanted = expand(perms);
        // Everything is already granted: no prompt is shown, and nothing is put into PENDING.
        if (hasPermissions(activity, wanted)) {
            callbacks.onPermissionsGranted(requestCode, Arrays.asList(wanted));
            return;
        }
        // A second request with the same code replaces the first, whose callbacks are then never
        // called.
        PENDING.put(requestCode, new Request(activity, callbacks));
        boolean explain = false;
        for (String perm : wanted) {
            // The rationale is shown if any one of the permissions asks for it.
            explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
        }
        if (!explain) {
            ask(activity, fragment, requestCode, wanted);
            return;
        }
        // Asked before and denied: the rationale is shown first, and Cancel counts as a denial.
        new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                .setTitle(R.string.app_name)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> ask(activity, fragment, requestCode, wanted))
                .setNegativeButton(R.string.lbl_cancel, (dialog, which) -> {
                    // Removed here because no system result will follow for this code.
                    PENDING.remove(requestCode);
                    callbacks.onPermissionsDenied(requestCode, Arrays.asList(wanted));
                })
                .show();
    }

    /**
     * A fragment asks through its own requestPermissions, so the result goes to that fragment's
     * onRequestPermissionsResult.
     */
    private static void ask(Activity activity, Fragment fragment, int requestCode, String[] perms) {
        if (fragment != null) {
            fragment.requestPermissions(perms, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, perms, requestCode);
        }
    }

    /** The permissions asked for, with each group replaced by its permissions. */
    private static String[] expand(String[] perms) {
        List<String> all = new ArrayList<>();
        for (String perm : perms) {
            // Only exact keys of GROUPS are expanded. The request order is kept, and duplicates
            // are not removed.
            String[] members = GROUPS.get(perm);
            all.addAll(members != null ? Arrays.asList(members) : Arrays.asList(perm));
        }
        return all.toArray(new String[0]);
    }

    private static boolean hasPermissions(Activity activity, String[] perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }
}
