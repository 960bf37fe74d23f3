/*
 * Orders EditSession objects oldest first by createdAt. Equal dates compare as 0, and any other
 * object type fails the cast.
 */
package com.galvera.Galvera.session;

import java.util.Comparator;

final class SessionDateComparator implements Comparator
{
	@Override
	public int compare(final Object object1, final Object object2)
	{
		final EditSession session1 = (EditSession)object1;
		final EditSession session2 = (EditSession)object2;
		
		// compare sessions by date
		if(session1.createdAt.before(session2.createdAt))
		{
			return -1;
		}
		else if(session2.createdAt.before(session1.createdAt))
		{
			return 1;
		}
		return 0;
	}
};
