/*
 * Lists the five states that a PlaylistTask can be in.
 */
package com.zentedor.aghaniclassic;

/**
 * The state of a PlaylistTask.
 */
public enum TaskState {
    PENDING,
    RUNNING,
    FINISHED,
    FAILED,
    CANCELLED
}
