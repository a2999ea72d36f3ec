/*
 * Runs a WeakAsyncTask while showing a ProgressDialog built from a DialogConfig, opened before the
 * background work and dismissed after it. The dialog is held only weakly and is reopened on a new
 * target while the task is still running. Cancelling the dialog cancels the task.
 */
package com.lorronex.habit.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.lang.ref.WeakReference;

public abstract class ProgressDialogTask<Params, Progress, Result, WeakTarget extends Context>
		extends WeakAsyncTask<Params, Progress, Result, WeakTarget> implements DialogInterface.OnCancelListener {

	public static class DialogConfig {
		public final String title;
		public final String message;
		final boolean indeterminate;
		final boolean cancelable;

		public DialogConfig(String title, String message, boolean indeterminate, boolean cancelable) {
			this.title = title;
			this.message = message;
			this.indeterminate = indeterminate;
			this.cancelable = cancelable;
		}

		ProgressDialog show(Context context, DialogInterface.OnCancelListener listener) {
			return ProgressDialog.show(context, title, message, indeterminate, cancelable, listener);
		}
	}

	protected DialogConfig config;
	protected WeakReference<ProgressDialog> dialogRef;

	public ProgressDialogTask(WeakTarget target, DialogConfig config) {
		super(target);
		this.config = config;
	}

	/**
	 * Without a config no dialog is shown and dialogRef is left unchanged.
	 */
	private void showDialog(WeakTarget target) {
		if (config != null) {
			ProgressDialog dialog = config.show(target, this);
			dialogRef = new WeakReference<ProgressDialog>(dialog);
		}
	}

	public void dismissDialog() {
		if (dialogRef != null) {
			ProgressDialog dialog = dialogRef.get();
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

	@Override
	protected void onPreExecuteTarget(WeakTarget target) {
		showDialog(target);
	}

	@Override
	protected void onPostExecuteTarget(WeakTarget target, Result result) {
		dismissDialog();
	}

	@Override
	public void attachTarget(WeakTarget target) {
		super.attachTarget(target);

		// A reattached target gets a fresh dialog only while the task runs; a pending or finished
		// task dismisses any old one instead.
		if (getStatus() == Status.RUNNING) {
			showDialog(target);
		} else {
			dismissDialog();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (getStatus() == Status.RUNNING) {
			// true allows the running background thread to be interrupted.
			cancel(true);
		}
	}
}
