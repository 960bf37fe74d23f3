/*
 * Drives a muxer chosen at runtime through reflection, so callers never link against its class
 * directly. open must succeed first: it resolves the class, builds an instance for the output path
 * and stores it in muxerObject. stop, release and addTrack then call methods on that instance.
 * Each looks up its Method on the instance's runtime class at first use and keeps it in a field,
 * and failures are logged and turned into a false or 0 result rather than thrown.
 */
package com.galvera.Galvera.encoding;

import android.annotation.TargetApi;
import android.media.MediaFormat;

import com.galvera.Galvera.device.GalveraLog;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wraps a muxer reached only by reflection, either the platform MediaMuxer or the bundled one with
 * the same method names. Method lookups are cached after first use.
 */
@TargetApi(16)
public final class Muxer {
	Object muxerObject = null;
	/**
	 * Set only by the constructor and handed to the muxer's constructor in open.
	 */
	private String outputPath = null;
	
	private Class muxerClass = null;
	
	private Constructor constructor = null;
	Method startMethod = null;
	private Method stopMethod = null;
	private Method releaseMethod = null;
	private Method addTrackMethod = null;
	Method writeSampleMethod = null;

	public Muxer(String path) {
		this.outputPath = path;
	}

	/**
	 * Unless custom is requested, the platform class is tried first, with the bundled class as
	 * fallback. Both need a (String, int) constructor, called here with format 0.
	 */
	public final boolean open(boolean custom) {
		// Find the muxer class
		if (!custom) {
			try {
				this.muxerClass = Class.forName("android.media.MediaMuxer");
			} catch (Exception e) {
			}
		}
		
		// Still null here when custom is true or the platform class failed to load, so the bundled
		// class serves as the fallback in both cases.
		if (this.muxerClass == null) {
			try {
				this.muxerClass = Class.forName("com.galvera.Galvera.encoding.MediaMuxer");
			} catch (Exception e) {
			}
		}
		
		if (this.muxerClass == null) {
			GalveraLog.warning("Could not find muxer");
			return false;
		}
		
		// Find proper constructor
		if (this.muxerClass != null) {
			try {
				this.constructor = this.muxerClass.getDeclaredConstructor(new Class[]{String.class, int.class});
			} catch (Exception e) {
				GalveraLog.error("Couldn't find proper constructor");
				return false;
			}
			
			// getDeclaredConstructor can return a non-public constructor; without setAccessible,
			// newInstance on one fails with IllegalAccessException and open returns false.
			this.constructor.setAccessible(true);
			
			// Try to use proper contructor
			try {
				// The 0 is autoboxed into the varargs array. An exception thrown by the muxer's
				// own constructor arrives wrapped in InvocationTargetException and is also caught
				// here.
				this.muxerObject = this.constructor.newInstance(this.outputPath, 0);
			} catch (Exception e) {
				GalveraLog.error("Couldn't instantiate muxer " + this.constructor.getName());
				return false;
			}
			
			if (this.muxerObject != null) return true;
		}
		
		return false;
	}
	

	public final boolean stop() { 
		boolean retval = false; 
		
		// Before a successful open, muxerObject is null, so getClass throws NullPointerException;
		// the catch below logs it and the method returns false.
		if (this.stopMethod == null) {
			try {
				// getMethod sees only public methods, inherited ones included. A failed lookup
				// leaves the field null, so the next call tries the lookup again.
				this.stopMethod = this.muxerObject.getClass().getMethod("stop");
			} catch (Exception e) {
				GalveraLog.warning("Couldn't find method 'stop': " + e.getMessage());
			}
		}

		if (this.stopMethod != null) {
			try {
				this.stopMethod.invoke(this.muxerObject);
				retval = true;
			} catch (IllegalArgumentException e) {
				GalveraLog.error("IllegalArgumentException");
			} catch (IllegalAccessException e) {
				GalveraLog.error("IllegalAccessException");
			} catch (InvocationTargetException e) {
				// getCause holds the exception thrown inside the muxer's own stop, so that message
				// is what gets logged.
				GalveraLog.error("InvocationTargetException: " + e.getCause().getMessage());
			}
		}
		
		return retval; 
	}
	
	public final boolean release() { 
		boolean retval = false;
		
		if (this.releaseMethod == null) {
			try {
				// Same lookup-and-cache steps as stop; true is returned only when the invoke
				// completes without one of the three caught exceptions.
				this.releaseMethod = this.muxerObject.getClass().getMethod("release");
			} catch (Exception e) {
				GalveraLog.warning("Couldn't find method 'release': " + e.getMessage());
			}
		}
		
		if (this.releaseMethod != null) {
			try {
				this.releaseMethod.invoke(this.muxerObject);
				retval = true;
			} catch (IllegalArgumentException e) {
				GalveraLog.error("IllegalArgumentException");
			} catch (IllegalAccessException e) {
				GalveraLog.error("IllegalAccessException");
			} catch (InvocationTargetException e) {
				GalveraLog.error("InvocationTargetException: " + e.getCause().getMessage());
			}
		}
		
		return retval; 
	}

	public final int addTrack(MediaFormat format) {
		if (this.addTrackMethod == null) {
			try {
				this.addTrackMethod = this.muxerObject.getClass().getMethod("addTrack", new Class[]{MediaFormat.class});
			} catch (Exception e) {
				GalveraLog.warning("Couldn't find method 'addTrack': " + e.getMessage());
			}
		}
		
		if (this.addTrackMethod != null) {
			try {
				// The reflective call returns the muxer's track index as a boxed Integer, which is
				// unboxed here.
				return ((Integer) this.addTrackMethod.invoke(this.muxerObject, new Object[]{format})).intValue();
			} catch (IllegalArgumentException e) {
				GalveraLog.error("IllegalArgumentException");
			} catch (IllegalAccessException e) {
				GalveraLog.error("IllegalAccessException");
			} catch (InvocationTargetException e) {
				GalveraLog.error("InvocationTargetException: " + e.getCause().getMessage());
			}
		}

		// 0 is also returned when the call fails, so a failure cannot be told apart from track
		// index 0.
		return 0; 
	}
}
