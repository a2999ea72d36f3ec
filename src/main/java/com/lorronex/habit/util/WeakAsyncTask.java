/*
 * Wraps AsyncTask so subclasses get their target passed into each step instead of storing it, and
 * every step first checks that the target is still reachable. attachTarget swaps the reference, so
 * later steps reach the new target.
 */
package com.lorronex.habit.util;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

// AsyncTask that holds its target only weakly and skips the callbacks once the target is gone.
abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget> extends AsyncTask<Params, Progress, Result> {

	private WeakReference<WeakTarget> targetRef;

	protected abstract Result runInBackground(WeakTarget target, Params... params);

	protected void onPreExecuteTarget(WeakTarget target) {
	}

	protected void onPostExecuteTarget(WeakTarget target, Result result) {
	}

	WeakAsyncTask(WeakTarget target) {
		targetRef = new WeakReference<WeakTarget>(target);
	}

	public void attachTarget(WeakTarget target) {
		targetRef = new WeakReference<WeakTarget>(target);
	}

	@Override
	final protected Result doInBackground(Params... params) {
		Result result = null;
		// If the target was collected before the work starts, runInBackground is skipped and null
		// goes on to onPostExecute.
		WeakTarget target = targetRef.get();

		if (target != null) {
			result = runInBackground(target, params);
		}

		return result;
	}

	@Override
	final protected void onPostExecute(Result result) {
		WeakTarget target = targetRef.get();

		if (target != null) {
			onPostExecuteTarget(target, result);
		}
	}

	@Override
	final protected void onPreExecute() {
		WeakTarget target = targetRef.get();

		if (target != null) {
			onPreExecuteTarget(target);
		}
	}
}
