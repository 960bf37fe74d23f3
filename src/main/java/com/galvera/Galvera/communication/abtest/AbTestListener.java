/*
 * Callback that AbTestStore notifies each time a test list loads successfully.
 */
package com.galvera.Galvera.communication.abtest;

public interface AbTestListener {
    public void onTestsLoaded();
}
