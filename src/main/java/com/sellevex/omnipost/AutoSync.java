/*
 * Each time this activity resumes, it runs its sync routine after ScanIntentActivity's own resume
 * work. GetTransactionFiles lists the files in the app root's transactions folder, and UploadFile
 * records a failure in AutoSyncState when it is given a missing file.
 */
package com.sellevex.omnipost;

import android.os.SystemClock;

import java.io.File;

public class AutoSync extends ScanIntentActivity {

    private boolean IsAutoSyncAlive = false;
    /**
     * Starts at 0; UploadFile sets it to 2 to mark a failure.
     */
    private int AutoSyncState = 0;

    @Override
    protected void onResume() {
        super.onResume();
        RunAutoSync();
    }

    /**
     * Blocks the calling thread, and SystemClock.sleep throws no InterruptedException, so callers
     * need no try block.
     */
    private void Wait(long milliseconds) {
        SystemClock.sleep(milliseconds);
    }

    private void RunAutoSync() {
    }

    /**
     * With no service URL set, or if creating or listing the folder throws, the result is an empty
     * array; otherwise it is whatever listFiles returns.
     */
    public File[] GetTransactionFiles() {
        // Do we have a Service URL given?
        if (!MainActivity.GetServiceURL(this).equalsIgnoreCase("")) {
            try {
                // Gather up transaction files
                File transdirectory = new File(Paths.Root(this) + "/transactions/");
                // Creates the folder on first use so that listFiles is listing a real directory.
                transdirectory.mkdirs();
                File[] files = transdirectory.listFiles();
                return files;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return new File[0];
    }

    public void UploadFile(File file) {
        if (!file.exists()) {
            // Did not find the file, bail!
            AutoSyncState = 2; // Flag a failure.
            return;
        }
    }

    public void ReduceFilesPending() {
        return;
    }

}
