/*
 * Runnable that invokes the stored method with a null receiver and the single argument true,
 * printing any exception instead of letting it propagate.
 */
package com.galvera.Galvera;

import java.lang.reflect.Method;

final class MethodInvoker implements Runnable {
	final Object host;
	final Method method;
	final boolean enabled;
	MethodInvoker (Object host, Method m) {
		this.host = host;
		this.method = m;
		this.enabled = true;
	}
	@Override
    public void run() {
        try {
			method.invoke(null, enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
