/*
 * Calls File.delete on each given path on the AsyncTask background thread, then hands the combined
 * result to the listener on the main thread.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports on the main thread whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteTaskListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteTaskListener listener;

    public FileDeleteTask(DeleteTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // The &= does not short-circuit, so every path is tried even after a failure; one false
        // makes the result false, and no paths gives true.
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener is optional; with null the result is dropped.
        if (listener != null)
            listener.onDeleteResult(success);
    }
}
