package com.galvera.Galvera.model;

/**
 * Hears the changes that a {@link JsonModel} reports through notifyListeners.
 */
public interface JsonListener {
	/**
	 * @param model the model that changed
	 * @param changes keys of the values that changed
	 */
	public void onModelChanged(JsonModel model, String[] changes);
}
