/*
 * Reads facts about the running app from the Android package manager: its package name, its
 * installer, a digest of its signature, and whether it is signed with the Android debug
 * certificate. isBuildExpired combines that signing check with a fixed calendar cutoff, so only
 * debug-signed builds can expire. runOnMainThread hands the expiry dialog to the UI thread. The
 * lookups log or swallow the failures they catch and return null or a default.
 */
package com.galvera.Galvera.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.util.ExpiredDialog;
/**
 * All members are static and most take a Context, whose application context is used for package
 * lookups.
 */
public final class AppInfo {

	/**
	 * Holds the principal of the debug certificate
	 */
	private static final X500Principal DEBUG_PRINCIPAL = new X500Principal("CN=Android Debug,O=Android,C=US");

	
	
	/**
	 * Build expiry date
	 */
	public static final GregorianCalendar BUILD_EXPIRY_DATE = new GregorianCalendar(2015, 0, 31, 16, 0);

	/**
	 * Any exception during the lookup is swallowed and leaves the result null.
	 */
	public static String getInstallerPackage(Context context) {
		String installerName = null;
		String packageName = getPackageName2(context);
		try {
			installerName = context.getApplicationContext().getPackageManager().getInstallerPackageName(packageName);
		} catch (Exception ex) {

		}
		return installerName;
	}

	public static String getSignatureDigest(Context context) {
		String digest = null;
		try {
			String packageName = context.getApplicationContext().getPackageName();
			PackageInfo info = context.getApplicationContext().getPackageManager()
			        .getPackageInfo(packageName, 0x00000040);
			Signature[] arrayOfSignatures;
			// Every signature is hashed in turn and each result overwrites the previous one, so
			// the returned digest belongs to the last signature in the array.
			int j = (arrayOfSignatures = info.signatures).length;
			for (int i = 0; i < j; i++) {
				Signature sig = arrayOfSignatures[i];

				// SHA digest of the raw certificate bytes, Base64 encoded without line breaks.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(sig.toByteArray());
				digest = Base64.encodeToString(md.digest(), Base64.NO_WRAP);

			}

		} catch (NameNotFoundException e) {
			// On a failed lookup the digest stays null.
			GalveraLog.error(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			GalveraLog.error(e.getMessage());
		}
		return digest;
	}

	public static String getPackageName2(Context context) {
		String packageName = null;
		try {
			packageName = context.getApplicationContext().getPackageName();
		} catch (Exception ex) {

		}
		return packageName;
	}

	public static boolean isReleaseSigned(Context context) {
		// Defaults to release, so the method reports release-signed when there are no signatures
		// or when the lookup or certificate parsing fails.
		boolean release = true;
		try {
			String packageName = context.getApplicationContext().getPackageName();
			PackageInfo info = context.getApplicationContext().getPackageManager()
			        .getPackageInfo(packageName, 0x00000040);
			Signature[] signatures = info.signatures;

			for (int i = 0; i < signatures.length; i++) {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");

				ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
				X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
				X500Principal principal = cert.getSubjectX500Principal();

				// The first signature whose subject equals the debug principal makes the result
				// false and ends the loop; signatures [release, debug] end false, [release] ends
				// true.
				release = !principal.equals(DEBUG_PRINCIPAL);
				if (!release) {
					break;
				}
			}
		} catch (NameNotFoundException e) {
			GalveraLog.error("Error resolving signature");

		} catch (CertificateException e) {
			GalveraLog.error("Error resolving signature");

		}

		return release;
	}
	
	public static boolean isBuildExpired() {
	    boolean expired = false;
        // Uses the current activity as context; a release-signed build never counts as expired,
        // whatever the date.
        if (!isReleaseSigned(DeviceInfo.getCurrentActivity())) {
            // after() is strict, so at the exact cutoff moment the build is not yet expired.
            if (new GregorianCalendar().after(BUILD_EXPIRY_DATE)) {
                GalveraLog.error("Build has expired");
                expired = true;
            }
        }
        return expired;
	}

	/**
	 * Posts the expired-build dialog to the main looper's queue and returns at once; it shows later on the UI
	 * thread.
	 */
	public static void runOnMainThread() {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new ExpiredDialog());
	}
}
