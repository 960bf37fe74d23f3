package com.galvera.Galvera.data;

/**
 * 
 * @see com.galvera.Galvera.data.BaseModel#addListener(ChangeListener)
 * 
 */
public interface ChangeListener {
    /**
     * Gets called when the model notifies its listeners about changed keys.
     * 
     * @param caller
     *            The model object that is calling this
     * @param changedKeys
     *            Keys of the properties that changed.
     */
    public void onChanged(BaseModel caller, String[] changedKeys);
}
