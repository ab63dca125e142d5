package com.briravex.utilities;

import android.os.AsyncTask;

public class AsyncTaskUtilities {
	/**
	 * Runs a task that takes no parameters on the thread pool, so tasks started together don't wait
	 * for each other.
	 */
	@SuppressWarnings("unchecked")
	public static void execute(AsyncTask task) {
		// (Object[]) null passes a null array, so doInBackground receives null rather than an
		// empty array.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
	}
}
