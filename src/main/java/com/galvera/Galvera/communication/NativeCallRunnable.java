/*
 * Runs one deferred native static method call, passing methodName and args to GalveraNativeBridge
 * only while the SDK state is INITIALIZED; otherwise it logs the blocked call along with the
 * queued flag.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.config.RuntimeState;

final class NativeCallRunnable implements Runnable
{
	final String methodName;
	final Object args[];
	final boolean queued;

	NativeCallRunnable(String methodName, Object args[], boolean queued)
	{
		this.methodName = methodName;
		this.args = args;
		this.queued = queued;
	}

	public final void run()
	{
		// The state is checked when run executes, not when the runnable is built.
		if(DeviceInfo.sdkState == RuntimeState.INITIALIZED) {
			GalveraNativeBridge.callStaticVoidMethodNative(methodName, args);
		} else {
			GalveraNativeBridge.logBlockedCall(queued, methodName);
		}
		return;
	}
}
