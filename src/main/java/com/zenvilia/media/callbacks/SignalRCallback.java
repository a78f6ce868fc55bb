/*
 * Callback with two hooks: one with no arguments, one receiving a status string.
 */
package com.zenvilia.media.callbacks;

public interface SignalRCallback {
    void updateRoutine();
    void signalRStatus(String conectStatus);
}
