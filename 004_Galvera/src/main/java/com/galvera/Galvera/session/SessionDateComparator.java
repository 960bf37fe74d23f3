package com.galvera.Galvera.session;

import java.util.Comparator;

/**
 * Orders sessions oldest first by creation date. Equal dates compare as 0.
 */
final class SessionDateComparator implements Comparator
{
	@Override
	public int compare(final Object object1, final Object object2)
	{
		final RecordingSession session1 = (RecordingSession)object1;
		final RecordingSession session2 = (RecordingSession)object2;
		
		// compare sessions by date
		if(session1.getCreatedAt().before(session2.getCreatedAt()))
		{
			return -1;
		}
		else if(session2.getCreatedAt().before(session1.getCreatedAt()))
		{
			return 1;
		}
		return 0;
	}
};
