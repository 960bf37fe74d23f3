package com.galvera.Galvera.communication;

/**
 * Delivers a queued recording state to the listener as READY_FOR_RECORDING, on the thread it is
 * posted to.
 */
final class EventDeliveryRunnable implements Runnable
{
	private final int event;

	EventDeliveryRunnable(int event)
	{
		this.event = event;
	}

	public void run()
	{
		GalveraActivityCallbacks.dispatchEvent(GalveraEvent.READY_FOR_RECORDING, event);
	}
}
