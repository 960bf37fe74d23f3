/*
 * Receives the permissions granted by a request, or its error.
 */
package com.galvera.Galvera.communication.socialnetworks;

import java.util.List;

public interface PermissionsListener {
    public void onSuccess(List accepted);
    public void onError(Exception e);
}
