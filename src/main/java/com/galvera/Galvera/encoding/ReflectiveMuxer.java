/*
 * Wraps a media muxer that is reached only through reflection, so the same calls work against the
 * platform android.media.MediaMuxer or against a class of the same simple name in this package.
 * open picks the class and builds an instance for the stored path. stop, release and addTrack each
 * look up their public method on first use, cache it in a field and invoke it, logging rather than
 * throwing when something fails. TrackMuxer reads the package-visible muxerObject, startMethod and
 * writeSampleMethod directly to start the muxer and write samples, and it caches those two lookups
 * here as well.
 */
package com.galvera.Galvera.encoding;

import android.annotation.TargetApi;
import android.media.MediaFormat;

import com.galvera.Galvera.device.GalveraLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@TargetApi(16)
public final class ReflectiveMuxer {
    /**
     * The reflected muxer instance. It stays null until open succeeds, and TrackMuxer invokes
     * methods on it directly.
     */
    Object muxerObject;
    private String outputPath;
    private Class muxerClass;
    private Constructor constructor;
    /**
     * TrackMuxer fills this once every track's format has been added, and reuses it afterwards.
     */
    Method startMethod;
    private Method stopMethod;
    private Method releaseMethod;
    private Method addTrackMethod;
    /**
     * TrackMuxer fills this on the first sample write and reuses it for every later sample.
     */
    Method writeSampleMethod;

    /**
     * Only records the path; nothing is created until open is called.
     */
    public ReflectiveMuxer(String path) {
        this.muxerObject = null;
        this.outputPath = null;
        this.muxerClass = null;
        this.constructor = null;
        this.startMethod = null;
        this.stopMethod = null;
        this.releaseMethod = null;
        this.addTrackMethod = null;
        this.writeSampleMethod = null;
        this.outputPath = path;
    }

    /**
     * Returns true only when an instance was constructed. On a false result muxerObject stays
     * null, so later lookups in stop, release and addTrack fail and are logged.
     */
    public final boolean open(boolean useFallback) {
        // With useFallback true the platform class is never tried, which leaves the package class
        // as the only candidate.
        if (!useFallback) {
            try {
                // A failed lookup is swallowed and leaves muxerClass null, which sends control to
                // the package class below.
                this.muxerClass = Class.forName(new StringBuilder().append("android.")
                                                                   .append("media")
                                                                   .append(".")
                                                                   .append("MediaMuxer")
                                                                   .toString());
            }
            catch (Exception ex) {
            }
        }

        if (this.muxerClass == null) {
            try {
                this.muxerClass = Class.forName("com.galvera.Galvera.encoding.MediaMuxer");
            }
            catch (Exception ex) {
            }
        }

        if (this.muxerClass == null) {
            GalveraLog.warning("Could not find muxer");
            return false;
        }
        else {
            if (this.muxerClass != null) {
                try {
                    // Either candidate class must declare a (String, int) constructor.
                    // getDeclaredConstructor also finds non-public constructors, which is why
                    // setAccessible follows.
                    this.constructor = this.muxerClass.getDeclaredConstructor(new Class[]{String.class, Integer.TYPE});
                }
                catch (Exception ex) {
                    GalveraLog.error("Couldn\'t find proper constructor");
                    return false;
                }

                this.constructor.setAccessible(true);

                try {
                    // The int argument is fixed at 0; for the platform class that value selects
                    // the MPEG-4 output format.
                    this.muxerObject = this.constructor.newInstance(new Object[]{this.outputPath, Integer.valueOf(0)});
                }
                catch (Exception ex) {
                    GalveraLog.error(new StringBuilder().append("Couldn\'t instantiate muxer ")
                                                           .append(this.constructor.getName())
                                                           .toString());
                    return false;
                }
                if (this.muxerObject != null) {
                    return true;
                }
            }

            return false;
        }
    }


    /**
     * Returns true only when the invoke completed. A missing method and an exception thrown inside
     * stop both give false, and TrackMuxer.stopMuxer then removes the output item.
     */
    public final boolean stop() {
        boolean ok = false;
        if(this.stopMethod == null) {
            try {
                // The lookup is cached; a failed lookup leaves the field null, so the next call
                // tries again.
                this.stopMethod = this.muxerObject.getClass().getMethod("stop", new Class[0]);
            } catch (Exception ex) {
                GalveraLog.warning(new StringBuilder().append("Couldn\'t find method \'stop\': ").append(ex.getMessage()).toString());
            }
        }

        if(this.stopMethod != null) {
            try {
                this.stopMethod.invoke(this.muxerObject, new Object[0]);
                ok = true;
            } catch (IllegalArgumentException ex) {
                GalveraLog.error("IllegalArgumentException");
            } catch (IllegalAccessException ex) {
                GalveraLog.error("IllegalAccessException");
            } catch (InvocationTargetException ex) {
                GalveraLog.error(new StringBuilder().append("InvocationTargetException: ").append(ex.getCause().getMessage()).toString());
            }
        }

        return ok;
    }

    /**
     * Follows the same lookup, cache and invoke pattern as stop; a false result also makes
     * TrackMuxer.stopMuxer remove the output.
     */
    public final boolean release() {
        boolean ok = false;
        if(this.releaseMethod == null) {
            try {
                this.releaseMethod = this.muxerObject.getClass().getMethod("release", new Class[0]);
            } catch (Exception ex) {
                GalveraLog.warning(new StringBuilder().append("Couldn\'t find method \'release\': ").append(ex.getMessage()).toString());
            }
        }

        if(this.releaseMethod != null) {
            try {
                this.releaseMethod.invoke(this.muxerObject, new Object[0]);
                ok = true;
            } catch (IllegalArgumentException ex) {
                GalveraLog.error("IllegalArgumentException");
            } catch (IllegalAccessException ex) {
                GalveraLog.error("IllegalAccessException");
            } catch (InvocationTargetException ex) {
                GalveraLog.error(new StringBuilder().append("InvocationTargetException: ").append(ex.getCause().getMessage()).toString());
            }
        }

        return ok;
    }

    /**
     * Returns the track index reported by the muxer. When the method can't be found or the call
     * throws, the failure is logged and 0 is returned.
     */
    public final int addTrack(MediaFormat format) {
        if(this.addTrackMethod == null) {
            try {
                this.addTrackMethod = this.muxerObject.getClass().getMethod("addTrack", new Class[]{MediaFormat.class});
            } catch (Exception ex) {
                GalveraLog.warning(new StringBuilder().append("Couldn\'t find method \'addTrack\': ").append(ex.getMessage()).toString());
            }
        }

        if(this.addTrackMethod != null) {
            try {
                return ((Integer)this.addTrackMethod.invoke(this.muxerObject, new Object[]{format})).intValue();
            } catch (IllegalArgumentException ex) {
                GalveraLog.error("IllegalArgumentException");
            } catch (IllegalAccessException ex) {
                GalveraLog.error("IllegalAccessException");
            } catch (InvocationTargetException ex) {
                GalveraLog.error(new StringBuilder().append("InvocationTargetException: ").append(ex.getCause().getMessage()).toString());
            }
        }

        return 0;
    }
}
