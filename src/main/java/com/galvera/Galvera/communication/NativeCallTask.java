/*
 * Runnable that forwards a named call and its arguments to native code. It checks the SDK state
 * when it runs, not when it was created. Before initialization no native call is made, and the
 * bridge's logBlockedCall receives the deferred flag and method name instead.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.config.RuntimeState;

final class NativeCallTask implements Runnable {
	final String nativeMethodName;
	final Object[] args;
	final boolean deferred;
	
	NativeCallTask(String methodName, Object[] args, boolean deferred) {
		this.nativeMethodName = methodName;
		this.args = args;
		this.deferred = deferred;
	}
	
	public void run() {
		// Calls native code once initialized, otherwise hands the call back to the bridge
		if (DeviceInfo.sdkState == RuntimeState.INITIALIZED)
			GalveraNativeBridge.callStaticVoidMethodNative(nativeMethodName, args);
		else
			GalveraNativeBridge.logBlockedCall(deferred, nativeMethodName);
	}
}
