package com.zentedor.aghaniclassic;

/**
 * The state of a PlaylistFileStore or a PlaylistExpander. CANCELLED may be set from the main
 * thread while the task runs on a worker thread, and then stays.
 */
public enum TaskState {
    PENDING,
    RUNNING,
    FINISHED,
    FAILED,
    CANCELLED
}
