package com.galvera.Galvera.communication;

/**
 * Where AnalyticsDispatcher delivers a flushed queue: posted to the analytics server, or saved to
 * the device file that AnalyticsEventQueue reloads on the next start.
 */
public enum AnalyticsTarget {
    WEB, DEVICE
}
