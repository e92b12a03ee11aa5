package app.permission;

import C.i_2;

import Z3.f_2;
import Z3.g;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.J_2;

import f.j_2;

/**
 * kind 0 uses the platform fragment manager. Any other value uses the support manager, which needs
 * the host to be a j_2.
 */
public final class ActivityPermissionHost extends PermissionHost {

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
				i_2.h((Activity) host, permissions, requestCode);
				break;
			case 0:
				i_2.h((Activity) host, permissions, requestCode);
				break;
		}
	}

	@Override
	public boolean hasPermission(String permission) {
		switch (this.kind) {
			default:
				return i_2.i((Activity) host, permission);
		}
	}

	/**
	 * No second dialog is shown while one with the same tag exists. The arguments always carry
	 * request code 1337, whatever code started the request.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void showRationale(String msg, String positiveButton, String negativeButton,
			int theme, String... permissions) {
		switch (this.kind) {
			case 0:
				FragmentManager fm =
					((Activity) host).getFragmentManager();
				if (!(fm.findFragmentByTag("RationaleDialogFragment") instanceof f_2)) {
					f_2 frag = new f_2();
					Bundle args = new Bundle();
					args.putString("positiveButton", positiveButton);
					args.putString("negativeButton", negativeButton);
					args.putString("rationaleMsg", msg);
					args.putInt("theme", theme);
					args.putInt("requestCode", 1337);
					args.putStringArray("permissions", permissions);
					frag.setArguments(args);

					// isStateSaved exists only from API 26. Before that the state check is
					// skipped. Showing a dialog after state is saved throws IllegalStateException.
					if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !fm.isStateSaved()) && !frag.o) {
						frag.show(fm, "RationaleDialogFragment");
					}
				}
				break;
			default:
				// Throws ClassCastException when the activity is not a j_2.
				J_2 sp = ((j_2) ((Activity) host)).getSupportFragmentManager();
				if (!(sp.A("RationaleDialogFragmentCompat") instanceof g)) {
					g frg = new g();
					Bundle arg = new Bundle();
					arg.putString("positiveButton", positiveButton);
					arg.putString("negativeButton", negativeButton);
					arg.putString("rationaleMsg", msg);
					arg.putInt("theme", theme);
					arg.putInt("requestCode", 1337);
					arg.putStringArray("permissions", permissions);
					frg.G(arg);

					// Only commit while the manager's state has not been saved yet.
					if (!sp.J()) {
						frg.r0 = false;
						frg.s0 = true;
						androidx.fragment.app.a_2 f = new androidx.fragment.app.a_2(sp);
						f.q = true;
						f.e(0, frg, "RationaleDialogFragmentCompat", 1);
						f.d(false);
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
				return (Activity) host;
			case 0:
				return (Activity) host;
		}
	}
}
