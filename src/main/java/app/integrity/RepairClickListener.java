/*
 * On a dialog click, starts a repair unless one is already running. It shows a progress dialog and
 * runs a RepairTask on SecurityDialogs' executor.
 */
package app.integrity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

public final class RepairClickListener implements DialogInterface.OnClickListener {
	public final Activity activity;
	public final ArrayList files;
	public final boolean removeStale;

	public RepairClickListener(ArrayList files, Activity activity, boolean removeStale) {
		this.activity = activity;
		this.files = files;
		this.removeStale = removeStale;
	}

	@Override public final void onClick(DialogInterface dialogInterface, int i) {
		// The atomic compare-and-set lets only one repair run at a time, so a second tap while a
		// repair runs does nothing. PostDialogTask sets the flag back to false.
		if (!SecurityDialogs.repairRunning.compareAndSet(false, true)) return;
		Activity activity = this.activity;
		AlertDialog progress = SecurityDialogs.showProgressDialog(activity, "Quitando los archivos y revisando de nuevo…");
		Context appContext = activity.getApplicationContext();
		// removeStale becomes RepairTask's notify flag and finally reaches handleResult as its
		// third argument.
		RepairTask task = new RepairTask(appContext, files, activity, progress, removeStale);
		SecurityDialogs.executor.execute(task);
	}
}
