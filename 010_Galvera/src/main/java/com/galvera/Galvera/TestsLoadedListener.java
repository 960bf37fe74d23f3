/*
 * When test configuration finishes loading, walks every key of TestConfig.getTests() and formats
 * each one as " - key = value".
 */
package com.galvera.Galvera;

import com.galvera.Galvera.communication.testing.TestConfig;
import com.galvera.Galvera.communication.testing.TestsListener;

import java.util.Iterator;
import java.util.Set;

final class TestsLoadedListener implements TestsListener {
	final GalveraCore host;
	TestsLoadedListener (GalveraCore host) {
		this.host = host;
	}
	@Override
	public void onTestsLoaded() {
		Set<String> keys = TestConfig.getTests().keySet();
		// getTests() is called again for each key, and a value that is not a String makes the cast
		// throw ClassCastException.
		for (Iterator<String> i = keys.iterator(); i.hasNext();) {
			String key = i.next();
			// message is built but not logged
			new StringBuilder(" - ").append(key).append(" = ").append((String) TestConfig.getTests().get(key)).toString();
		}
	}
};
