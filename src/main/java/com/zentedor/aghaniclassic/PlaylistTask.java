/*
 * setState moves the state of a running task but never leaves CANCELLED, so only a direct write to
 * state, as PlaylistExpander.cancel does, changes a cancelled task.
 */
package com.zentedor.aghaniclassic;

/**
 * The state of a PlaylistFileStore or a PlaylistExpander. A playlist manager may set CANCELLED
 * from the main thread while the task runs on its worker thread, and then it stays.
 */
public abstract class PlaylistTask {
    /**
     * volatile so that a cancel written on the main thread is seen at the worker's next check.
     */
    public volatile TaskState state = TaskState.PENDING;

    void setState(TaskState newState) {
        if (state != TaskState.CANCELLED) {
            state = newState;
        }
    }

    public boolean isFailed() {
        return state == TaskState.FAILED;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }
}
