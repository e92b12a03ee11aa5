/*
 * Base for permission helpers that wraps either a measurement component or an Activity in one host
 * field. The MeasurementServices getters read that component's fields. Handlers and registry go
 * through checkInitialized, and the task queue and fragment host go through checkCreated, before
 * they are returned. Subclasses supply the Activity-based permission methods.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.Clock;
import com.google.android.gms.measurement.internal.ComponentConfig;
import com.google.android.gms.measurement.internal.FragmentHost;
import com.google.android.gms.measurement.internal.Handlers;
import com.google.android.gms.measurement.internal.MeasurementComponent;
import com.google.android.gms.measurement.internal.MeasurementQueue;
import com.google.android.gms.measurement.internal.MeasurementServices;
import com.google.android.gms.measurement.internal.ServiceRegistry;

/**
 * Methods that cast host to MeasurementComponent throw ClassCastException when the instance was
 * built from an Activity.
 */
public abstract class PermissionHost implements MeasurementServices {

	/** Either a {@link MeasurementComponent} or an {@link Activity}, depending on the constructor used. */
	public final Object host;

	public PermissionHost(MeasurementComponent host) {
		// Rejects a null component up front, so an instance built here never holds a null host.
		Preconditions.checkNotNull(host);
		this.host = host;
	}

	@Override
	public Context getContext() {
		return ((MeasurementComponent) host).context;
	}

	@Override
	public Clock getClock() {
		return ((MeasurementComponent) host).clock;
	}

	@Override
	public Handlers getHandlers() {
		Handlers handlers = ((MeasurementComponent) host).handlers;
		MeasurementComponent.checkInitialized(handlers);
		return handlers;
	}

	@Override
	public ServiceRegistry getRegistry() {
		ServiceRegistry registry = ((MeasurementComponent) host).registry;
		MeasurementComponent.checkInitialized(registry);
		return registry;
	}

	@Override
	public ComponentConfig getConfig() {
		return ((MeasurementComponent) host).config;
	}

	public MeasurementQueue getTaskQueue() {
		MeasurementQueue queue = ((MeasurementComponent) host).taskQueue;
		MeasurementComponent.checkCreated(queue);
		return queue;
	}

	public FragmentHost getFragmentHost() {
		FragmentHost fragmentHost = ((MeasurementComponent) host).fragmentHost;
		MeasurementComponent.checkCreated(fragmentHost);
		return fragmentHost;
	}

	/**
	 * Goes through the same check as getRegistry before releasing the registry.
	 */
	public void release() {
		ServiceRegistry registry = ((MeasurementComponent) host).registry;
		MeasurementComponent.checkInitialized(registry);
		registry.release();
	}

	/**
	 * The Activity constructor does none of the checks the MeasurementComponent constructor performs.
	 */
	public PermissionHost(Activity host) {
		// No null check is made here, so a null activity is stored as is.
		this.host = host;
	}

	/**
	 * Implemented by subclasses such as ActivityPermissionHost against an Activity host.
	 */
	public abstract void requestPermissions(int requestCode, String... permissions);

	public abstract Context getActivityContext();

	public abstract boolean shouldShowRationale(String permission);

	public abstract void showRationale(String msg, String positiveButton,
			String negativeButton, int theme, String... permissions);
}
