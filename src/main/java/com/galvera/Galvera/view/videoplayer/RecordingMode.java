/*
 * Enumerates three recording modes, in declaration order.
 */
package com.galvera.Galvera.view.videoplayer;

enum RecordingMode {
    none,
    facecam,
    microphone
}
