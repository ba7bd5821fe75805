package com.sellevex.omnipost;

import android.os.AsyncTask;

/**
 * An AsyncTask that names the thread priority its work should run at.
 */
public abstract class PriorityAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected abstract int getPriority();
}
