/*
 * Reacts to the A/B test manager finishing its load by walking the current selections map key by
 * key and reading each key's selected value.
 */
package com.galvera.Galvera;

import com.galvera.Galvera.communication.abtest.AbTestManager;
import com.galvera.Galvera.communication.abtest.TestsListener;

import java.util.Set;

final class TestsLoadedListener implements TestsListener {
	final Object galvera;

	TestsLoadedListener(Object galveraCore) {
		galvera = galveraCore;
	}

	@Override
	public final void onTestsLoaded() {
		for (String key : (Set<String>) AbTestManager.getSelections().keySet())
			new StringBuilder(" - ").append(key).append(" = ")
				.append((String) AbTestManager.getSelections().get(key)).toString();
	}
}
