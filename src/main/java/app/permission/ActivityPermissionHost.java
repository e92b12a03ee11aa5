/*
 * Permission helper bound to an Activity. It requests permissions and checks rationale through
 * ActivityCompat, and shows a rationale dialog through the platform or the support fragment
 * manager depending on kind. Each dialog is added under a fixed tag, so a second call while one is
 * present adds nothing.
 */
package app.permission;

import androidx.core.app.ActivityCompat;

import app.update.PermissionRationaleDialog;
import app.update.PermissionRationaleSupportDialog;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * kind 0 uses the platform fragment manager. Any other value uses the support manager, which needs
 * the host to be an AppCompatActivity.
 */
public final class ActivityPermissionHost extends PermissionHost {

	/**
	 * Set at construction; only showRationale behaves differently for each value.
	 */
	public final int kind;

	/**
	 * @param activity the activity to control
	 */
	public ActivityPermissionHost(Activity activity, int v) {
		super(activity);
		this.kind = v;
	}

	@Override
	public void requestPermissions(int requestCode, String... permissions) {
		switch (this.kind) {
			default:
				// Both kinds request through ActivityCompat with the caller's request code.
				ActivityCompat.requestPermissions((Activity) host, permissions, requestCode);
				break;
			case 0:
				ActivityCompat.requestPermissions((Activity) host, permissions, requestCode);
				break;
		}
	}

	@Override
	public boolean shouldShowRationale(String permission) {
		switch (this.kind) {
			default:
				// The single default branch serves every kind.
				return ActivityCompat.shouldShowRequestPermissionRationale((Activity) host, permission);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void showRationale(String msg, String positiveButton, String negativeButton,
			int theme, String... permissions) {
		switch (this.kind) {
			case 0:
				FragmentManager fm =
					((Activity) host).getFragmentManager();
				// A dialog already present under this tag blocks a new one, so repeated calls show
				// at most one.
				if (!(fm.findFragmentByTag("RationaleDialogFragment") instanceof PermissionRationaleDialog)) {
					PermissionRationaleDialog frag = new PermissionRationaleDialog();
					Bundle args = new Bundle();
					args.putString("positiveButton", positiveButton);
					args.putString("negativeButton", negativeButton);
					args.putString("rationaleMsg", msg);
					args.putInt("theme", theme);
					// The dialog always receives request code 1337, not a value chosen by the
					// caller.
					args.putInt("requestCode", 1337);
					args.putStringArray("permissions", permissions);
					frag.setArguments(args);

					// isStateSaved exists only from API 26, so older versions skip that check;
					// showing after state is saved would make the fragment commit throw
					// IllegalStateException.
					if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !fm.isStateSaved()) && !frag.stateSaved) {
						frag.show(fm, "RationaleDialogFragment");
					}
				}
				break;
			default:
				// Throws ClassCastException when the activity is not an AppCompatActivity.
				androidx.fragment.app.FragmentManager sp = ((AppCompatActivity) ((Activity) host)).getSupportFragmentManager();
				// Same duplicate guard, under the support tag.
				if (!(sp.findFragmentByTag("RationaleDialogFragmentCompat") instanceof PermissionRationaleSupportDialog)) {
					PermissionRationaleSupportDialog frg = new PermissionRationaleSupportDialog();
					Bundle arg = new Bundle();
					arg.putString("positiveButton", positiveButton);
					arg.putString("negativeButton", negativeButton);
					arg.putString("rationaleMsg", msg);
					arg.putInt("theme", theme);
					arg.putInt("requestCode", 1337);
					arg.putStringArray("permissions", permissions);
					frg.setArguments(arg);

					// Only commit while the manager's state has not been saved yet.
					if (!sp.isStateSaved()) {
						frg.show(sp, "RationaleDialogFragmentCompat");
					}
				}
				break;
		}
	}

	/**
	 * Returns the wrapped activity.
	 * @return the activity
	 */
	@Override
	public Context getActivityContext() {
		switch (this.kind) {
			default:
				// host is always an Activity here, because the only constructor passes one to the
				// Activity constructor of the base class.
				return (Activity) host;
			case 0:
				return (Activity) host;
		}
	}
}
