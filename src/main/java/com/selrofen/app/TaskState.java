/*
 * Shared by PlaylistStorage and PlaylistExpander: PENDING until started, then RUNNING, then
 * FINISHED, FAILED or CANCELLED.
 */
package com.selrofen.app;

/**
 * State of a playlist storage job.
 */
public enum TaskState {
    PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
