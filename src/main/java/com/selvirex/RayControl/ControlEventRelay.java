package com.selvirex.RayControl;

/**
 * Relays callback events to the GUI thread, so that the UI can be updated correctly.
 */
public final class ControlEventRelay implements com.google.android.vending.licensing.LicenseCheckerCallback
{
	final MainActivity activity;
	
	public ControlEventRelay(MainActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Each callback only posts a runnable and returns at once; the runnables run later on the
	 * handler's thread, in posting order.
	 */
	@Override
	public final void a(final int event)
	{
		// Relay the status update to UI thread.
		activity.handler.post(new WifiCheckRunnable(this, event));
	}

	@Override
	public final void b(final int event)
	{
		// Relay the status update to UI thread.
		activity.handler.post(new LicenseErrorRunnable(this, event));
	}

	@Override
	public final void c(final int event
		)
	{
		// Relay the status update to UI thread.
		activity.handler.post(new UnknownLicenseErrorRunnable(this, event));
	}
}
