/*
 * Receives the results array once a prefetch pass ends, or the error that stopped it.
 */
package com.galvera.Galvera.communication.prefetch;

import org.json.JSONArray;

public abstract interface PrefetchCallback {

	public abstract void onSuccess(JSONArray results);

	public abstract void onFailure(Exception exception);

}
