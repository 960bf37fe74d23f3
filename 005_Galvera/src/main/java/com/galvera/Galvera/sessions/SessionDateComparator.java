package com.galvera.Galvera.sessions;

import com.galvera.Galvera.session.EditSession;
import java.util.Comparator;

/**
 * Orders sessions by date, oldest first; equal dates compare as 0.
 */
final class SessionDateComparator implements Comparator {
    public final int compare(Object arg0, Object arg1) {
        EditSession obj1;
        if ((obj1 = (EditSession) arg0).getCreatedAt().before(((EditSession) arg1).getCreatedAt())) {
            return -1;
        } else {
            return ((EditSession) arg1).getCreatedAt().before(obj1.getCreatedAt()) ? 1 : 0;
        }
    }
}
