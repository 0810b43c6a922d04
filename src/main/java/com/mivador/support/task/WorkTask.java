/*
 * Wraps AsyncTask so that subclasses supply only workInBackground and any hooks they need. The
 * outcome travels from the worker thread to onPostExecute as a two-slot array holding the result,
 * then the exception. Tasks run on the thread pool executor, so several can run at once.
 */
package com.mivador.support.task;

import android.os.AsyncTask;

/**
 * Runs workInBackground off the main thread. onPrepareStart, then onSuccess or onFailure, and
 * last onCompleted run on the main thread.
 */
public abstract class WorkTask<Params, Progress, Result> {

	public abstract Result workInBackground(Params... params) throws TaskException;

	protected void onPrepareStart() {
	}

	protected void onSuccess(Result result) {
	}

	protected void onFailure(TaskException exception) {
	}

	protected void onCompleted() {
	}

	@SuppressWarnings("unchecked")
	public final void execute(final Params... params) {
		new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected void onPreExecute() {
				onPrepareStart();
			}

			@Override
			protected Object[] doInBackground(Void... unused) {
				try {
					return new Object[] { workInBackground(params), null };
				} catch (TaskException e) {
					return new Object[] { null, e };
				}
			}

			@Override
			protected void onPostExecute(Object[] outcome) {
				// A non-null exception slot leads to onFailure. Otherwise onSuccess gets the
				// result, which may itself be null.
				if (outcome[1] != null) {
					onFailure((TaskException) outcome[1]);
				} else {
					onSuccess((Result) outcome[0]);
				}
				onCompleted();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
