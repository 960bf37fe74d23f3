package com.galvera.Galvera.communication.abtest;

/**
 * A listener that AbTestManager tells when the tests have loaded.
 */
public interface TestsListener extends AbTestListener {
}
