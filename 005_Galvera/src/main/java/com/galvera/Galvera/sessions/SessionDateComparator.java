/*
 * Raw comparator that orders sessions by creation time, oldest first, returning -1, 1, or 0 for
 * equal times; both arguments must be EditSession instances.
 */
package com.galvera.Galvera.sessions;

import com.galvera.Galvera.session.EditSession;
import java.util.Comparator;

final class SessionDateComparator implements Comparator {
    public final int compare(Object first, Object second) {
        EditSession firstSession;
        if ((firstSession = (EditSession) first).getCreatedAt().before(((EditSession) second).getCreatedAt())) {
            return -1;
        } else {
            return ((EditSession) second).getCreatedAt().before(firstSession.getCreatedAt()) ? 1 : 0;
        }
    }
}
