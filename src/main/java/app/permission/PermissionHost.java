package app.permission;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.Clock;

import r1.C0_2;
import r1.T1_2;
import r1.U_2;
import r1.c0_2;
import r1.n0_2;
import r1.t0_2;

/**
 * Methods that cast host to t0_2 throw ClassCastException when the instance was built from an
 * Activity.
 */
public abstract class PermissionHost implements C0_2 {

	/** Either a {@link t0_2} or an {@link Activity}, depending on the constructor used. */
	public final Object host;

	public PermissionHost(t0_2 host) {
		Preconditions.checkNotNull(host);
		this.host = host;
	}

	@Override
	public Context a() {
		return ((t0_2) host).n;
	}

	@Override
	public Clock c() {
		return ((t0_2) host).s;
	}

	@Override
	public U_2 f() {
		U_2 handlers = ((t0_2) host).v;
		t0_2.j(handlers);
		return handlers;
	}

	@Override
	public n0_2 g() {
		n0_2 registry = ((t0_2) host).w;
		t0_2.j(registry);
		return registry;
	}

	@Override
	public h1.a_2 h() {
		return ((t0_2) host).A;
	}

	public c0_2 getTaskQueue() {
		c0_2 queue = ((t0_2) host).u;
		t0_2.d(queue);
		return queue;
	}

	public T1_2 getFragmentHost() {
		T1_2 fragmentHost = ((t0_2) host).y;
		t0_2.d(fragmentHost);
		return fragmentHost;
	}

	public void release() {
		n0_2 registry = ((t0_2) host).w;
		t0_2.j(registry);
		registry.m();
	}

	/**
	 * The Activity constructor does none of the checks the t0_2 constructor performs.
	 */
	public PermissionHost(Activity host) {
		this.host = host;
	}

	public abstract void requestPermissions(int requestCode, String... permissions);

	public abstract Context getActivityContext();

	public abstract boolean shouldShowRationale(String permission);

	public abstract void showRationale(String msg, String positiveButton,
			String negativeButton, int theme, String... permissions);
}
