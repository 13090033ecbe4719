/*
 * Receives a request's outcome: requestResult is 1 when granted, otherwise 0.
 */
package com.transsion.fantasyfont.fonts.permission;

public interface PermissionResultListener {

    public void onRequestPermissionsResult(int requestResult, String[] permissions,
            int[] grantResults);
}
