package org.welmetro.smblister.smblister;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PermissionsManager {

    /**
     * These codes key the pending handlers and come back in onRequestPermissionsResult. Any other
     * request using the same code would be delivered to the handler stored here.
     */
    public final static int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 0x9000;
    public final static int READ_EXTERNAL_STORAGE_REQUEST_CODE = 0x9001;

    /**
     * The default handler only logs; override it to act on the outcome.
     */
    public static class PermissionResultHandler {
        public void onGranted(String permission) {
            Log.d("Permissions", permission + " granted.");
        }

        public void onRefused(String permission) {
            Log.w("Permissions", permission + " refused!");
        }
    }

    /**
     * Static, so setJustification on any instance changes the text for every instance.
     */
    private final static Map<String, String> justifications = new HashMap<String, String>() {{
        put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "App needs your permission to write to device local storage," +
                " to copy files there.");
        put(Manifest.permission.READ_EXTERNAL_STORAGE, "App needs your permission to read from device local storage," +
                " to browse files there.");
    }};

    private final Map<Integer, PermissionResultHandler> pendingRequests = new LinkedHashMap<>();
    private final Activity activity;
    private View parentView;

    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    public PermissionsManager(Activity activity) {
        this.activity = activity;
    }

    public void setJustification(String permission, String justification) {
        justifications.put(permission, justification);
    }

    public boolean checkWriteExternalStoragePermission(PermissionResultHandler handler) {
        return checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE_REQUEST_CODE, handler);
    }

    public boolean checkReadExternalStoragePermission(PermissionResultHandler handler) {
        return checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE_REQUEST_CODE, handler);
    }

    public boolean checkPermission(String permission, int requestCode, PermissionResultHandler handler) {
        // When granted, the handler runs at once and is not stored. Otherwise it waits under
        // requestCode, and a second request with the same code replaces the earlier handler, which
        // is then never called.
        boolean result = checkPermission(activity, parentView, permission, justifications.get(permission), requestCode);
        if (result && handler != null) {
            handler.onGranted(permission);
        } else if (!result && handler != null) {
            // If refused, add handler to the map to inform when result come back
            pendingRequests.put(requestCode, handler);
        }
        return result;
    }

    /**
     * Checks permissions and asks for if refused.
     * @param activity Activity instance
     * @param view View instance to show Snackbar. If null, content is used.
     * @param permission Permission to check/ask for
     * @param explanation Text shown when the reason for the request should be explained
     * @param requestCode Request code. Used to indentify what we are asking for
     * @return true if permission granted, false if asking is in progress.
     */
    public static boolean checkPermission(final Activity activity, View view, final String permission, String explanation, final int requestCode) {
        // When a rationale is due, the system request is sent only after the user taps OK on the
        // indefinite Snackbar; otherwise it is sent at once. Either way, false is returned and the
        // answer arrives later in onRequestPermissionsResult.
        if ((ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)) {

            // Check if we should show why we ask for access
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                // 1: Explain what we are asking, and ask again.
                if (view == null) {
                    view = activity.findViewById(android.R.id.content);
                }
                Snackbar.make(view, explanation, Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Request the permission.
                                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                            }
                        })
                        .show();
            } else {
                // 2: Asking first time
                // Request the permission.
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }
        } else {
            // 3: Permission granted
            return true;
        }

        // Here come when permission not granted
        return false;
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request permissions result handler
        PermissionResultHandler handler = pendingRequests.remove(requestCode);
        if (handler == null) {
            Log.w("Permissions", "No handler for request code: " + requestCode);
            return false;
        }

        // Only the first permission and the first result are read, matching the single-permission
        // requests made here. Empty arrays, as when the request is interrupted, count as refused
        // with a null permission.
        String permission = permissions.length > 0 ? permissions[0] : null;

        // Send result to the handler
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            handler.onGranted(permission);
        } else {
            handler.onRefused(permission);
        }

        return true;
    }

}
