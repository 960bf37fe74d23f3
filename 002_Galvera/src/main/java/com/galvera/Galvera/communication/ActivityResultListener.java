/*
 * Callback contract for delivering an activity result, its data Intent and an options Bundle.
 */
package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

public interface ActivityResultListener {
	public void onActivityResult(int requestCode, Intent data, Bundle opts);
}
