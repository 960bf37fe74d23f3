/*
 * Receives PermissionActivity's result: the launch-time calling-function tag, and grant results
 * parallel to the permissions.
 */
package com.galvera.Galvera.device;

public interface PermissionCallback {
    void onPermissionResult(String callingFunction, String[] permissions, int[] accepted);
}
