/*
 * Built with a FileDeleteListener and run with one path; only paths[0] is used. File.delete
 * returns false both for a missing file and for a failed delete, so the listener gets false in
 * both cases.
 */
package com.zentedor.aghaniclassic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, then hands the outcome to
 * its listener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleted(deleted);
    }
}
