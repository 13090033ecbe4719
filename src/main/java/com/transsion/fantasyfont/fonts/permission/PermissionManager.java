/*
 * Wraps Android runtime permissions. isGranted checks a single permission against the application
 * context. requestPermissions asks the platform for the permissions that are still missing under a
 * new request code and keeps a PendingRequest holding the listener. The activity forwards the
 * platform's result to handleResult, which matches the request code, reduces the grant results to
 * 1 or 0 and calls the listener. init must be called first; until it is, checks report denied and
 * requests fail at once on Android M and above.
 */
package com.transsion.fantasyfont.fonts.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.transsion.fantasyfont.fonts.util.FontPrefs;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {

    private static PermissionManager instance;

    private final List<PendingRequest> requests = new ArrayList<>();

    /**
     * Holds the application context rather than an activity, so the singleton does not keep a
     * screen alive.
     */
    private Context context = null;

    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    public void init(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }

    /**
     * Below Android M, permissions are granted at install time, so this always answers true. On M
     * and above it answers false while init has not supplied a context.
     */
    public boolean isGranted(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        int state = PackageManager.PERMISSION_DENIED;
        if (context != null) {
            state = ContextCompat.checkSelfPermission(context, permission);
        }
        return state == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Mode 1 tells handleResult to turn the grant results into a pass or fail value. The return
     * value is true only when the result was delivered immediately, below Android M.
     */
    public boolean requestPermissions(Activity activity, String permissions[],
            PermissionResultListener listener) {
        return requestPermissionsInternal(activity, 1, permissions, listener);
    }

    /**
     * Shared between calls and overwritten by each request for more than one permission.
     */
    private String[] pendingPermissions;

    private boolean requestPermissionsInternal(Activity activity, int mode, String permissions[],
            PermissionResultListener listener) {

        // Below Android M, the listener gets a grant at once, with one PERMISSION_GRANTED entry,
        // however many permissions were asked for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (listener != null) {
                listener.onRequestPermissionsResult(1, permissions, new int[]{
                        PackageManager.PERMISSION_GRANTED
                });
            }
            return true;
        }
        if (context == null) {
            if (listener != null) {
                listener.onRequestPermissionsResult(0, null, null);
            }
            return false;
        }
        // Codes start at 100 and go up by one from the newest pending request. For example, two
        // overlapping requests get 100 and 101.
        int requestCode;
        if (requests.size() > 0) {
            requestCode = requests.get(requests.size() - 1).requestCode + 1;
        } else {
            requestCode = 100;
        }

        // For more than one permission, only the missing ones are asked for, so already granted
        // ones do not show a dialog again.
        if (permissions != null && permissions.length > 1) {
            ArrayList<String> notGranted = new ArrayList<>();
            for (String permission : permissions) {
                if (!isGranted(permission)) {
                    notGranted.add(permission);
                }
            }

            // With all of them granted already, all are requested, and the result grants them.
            pendingPermissions = permissions;
            if (notGranted.size() > 0) {
                pendingPermissions = new String[notGranted.size()];
                for (int i = 0; i < notGranted.size(); i++) {
                    pendingPermissions[i] = notGranted.get(i);
                }
            }
            ActivityCompat.requestPermissions(activity, pendingPermissions, requestCode);
        }else{
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }


        // The request stores the full permission array that was passed in, not only the filtered
        // list sent to the platform.
        PendingRequest request = new PendingRequest(requestCode, mode, permissions, listener);
        requests.add(request);
        return false;
    }

    /**
     * Must receive the activity's onRequestPermissionsResult arguments. A request code with no
     * pending request is ignored, and its listener is never called.
     */
    public void handleResult(Activity activity, int requestCode, String[] permissions,
            int[] grantResults) {

        int requestResult = 0;
        PendingRequest pendingRequest = null;
        for (int i = 0; i < requests.size(); i++) {
            if (requestCode == requests.get(i).requestCode) {
                pendingRequest = requests.get(i);
                requests.remove(i);
            }
        }
        if (pendingRequest != null) {
            // An interrupted request delivers empty arrays, which grant nothing.
            if (pendingRequest.mode == 1 && grantResults != null && grantResults.length > 0) {
                requestResult = 1;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // A denial for which Android no longer shows a rationale is remembered in
                        // preferences as isPermissionDeny.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                permissions[i])) {
                            FontPrefs.putBoolean(context, "isPermissionDeny", true);
                        }
                        requestResult = 0;
                        break;
                    }
                }
            }
            PermissionResultListener listener = pendingRequest.callback;
            if (listener != null) {
                listener.onRequestPermissionsResult(requestResult, permissions, grantResults);

            }
        }
    }

    /**
     * One outstanding request: its platform request code, its result mode, the permissions passed
     * in and the listener to call.
     */
    class PendingRequest {

        public PendingRequest(int requestCode,
                int mode, String[] permissions, PermissionResultListener callback) {
            this.requestCode = requestCode;
            this.mode = mode;
            this.permissions = permissions;
            this.callback = callback;
        }

        final int requestCode;

        final int mode;

        String[] permissions;

        final PermissionResultListener callback;
    }
}
