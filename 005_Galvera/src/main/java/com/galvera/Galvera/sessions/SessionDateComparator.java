package com.galvera.Galvera.sessions;

import java.util.Comparator;

/**
 * Orders sessions by date, oldest first; equal dates compare as 0.
 */
final class SessionDateComparator implements Comparator {
    public final int compare(Object arg0, Object arg1) {
        Session obj1;
        if ((obj1 = (Session) arg0).getDate().before(((Session) arg1).getDate())) {
            return -1;
        } else {
            return ((Session) arg1).getDate().before(obj1.getDate()) ? 1 : 0;
        }
    }
}
