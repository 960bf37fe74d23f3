/*
 * Inspects the host app's signing certificates and install source. isReleaseSigned treats the app
 * as release-signed unless some certificate's subject equals the standard Android debug
 * certificate subject. isReleaseBuild reaches the same check without a Context by fetching the
 * current Application through reflection. isExpired uses that check so that only builds that are
 * not release-signed are compared against the EXPIRY_DATE cutoff. Other helpers return the
 * installer package name and a Base64 SHA digest of the signature, each null when the lookup
 * fails.
 */
package com.galvera.Galvera.model;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.device.GalveraLog;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

public final class SignatureUtils {
	
    private static final X500Principal DEBUG_CERT_PRINCIPAL =
        new X500Principal("CN=Android Debug,O=Android,C=US");
    public static final GregorianCalendar EXPIRY_DATE =
    	new GregorianCalendar(2018, 8, 12, 16, 00);

	public static boolean isReleaseBuild() {
		Object application = null;
		try {
			// android.app.ActivityThread.currentApplication is not public API, so it is reached
			// through reflection; any failure leaves application null and the method returns
			// false.
			Class<?> activityThreadClazz = Class.forName("android.app.ActivityThread");
			Method activityThreadCurrentApplicationMethod = activityThreadClazz.getMethod("currentApplication");
			application = activityThreadCurrentApplicationMethod.invoke(null, (Object[]) null);
		} catch (Exception e) {
			GalveraLog.warning("Weird error");
		}
		
		if (application != null) {
			Application app = (Application)application;
			Context context = app.getApplicationContext();
			return SignatureUtils.isReleaseSigned(context);
		} else {
			return false;
		}
	}
	
	public static String getInstallerPackage(Context context) {
		// get application package name
		String packageName = SignatureUtils.getPackageName2(context);
		String installerName = null;
		try {
			// The result is null when PackageManager has no installer recorded, and any exception
			// also gives null.
			installerName = context.getApplicationContext().getPackageManager().getInstallerPackageName(packageName);
		} catch (Exception e) {
		}
		return installerName;
	}
	
	public static String getSignatureHash(Context context) {
		String hash = null;
		try {
			String packageName = context.getApplicationContext().getPackageName();
			PackageInfo info = context.getApplicationContext().getPackageManager().getPackageInfo(
					packageName,
					PackageManager.GET_SIGNATURES);
	        // The hash is overwritten for each signature, so with several signers the result is
	        // the last one's digest. "SHA" selects SHA-1, and NO_WRAP keeps the Base64 output on
	        // one line.
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            hash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
	        }
		} catch (PackageManager.NameNotFoundException e) {
			GalveraLog.warning(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			GalveraLog.warning(e.getMessage());
		}
		return hash;
	}
	
	public static String getPackageName2(Context context) {
		String packageName = null;
		try {
			packageName = context.getApplicationContext().getPackageName();
		} catch (Exception e) {}
		return packageName;
	}
	
	public static boolean isReleaseSigned(Context context) {
		// The flag starts true, so a lookup or certificate error, or an app with no signatures,
		// counts as release-signed. A certificate with subject CN=Android Debug,O=Android,C=US
		// returns false at once, while any other subject lets the loop continue.
		boolean notDebugCert = true;
		try {
			String packageName = context.getApplicationContext().getPackageName();
			PackageInfo packageinfo = context.getApplicationContext().getPackageManager().getPackageInfo(
					packageName,
					PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageinfo.signatures;
			for (int i = 0; i < signatures.length; i++) {
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signatures[i].toByteArray()));
				if (cert.getSubjectX500Principal().equals(DEBUG_CERT_PRINCIPAL)) {
					notDebugCert = false;
				}
				if (notDebugCert == false) {
					return notDebugCert;
				}
			}
		} catch (PackageManager.NameNotFoundException nnfe) {
			GalveraLog.warning("Error resolving signature");
		} catch (CertificateException ce) {
			GalveraLog.warning("Error resolving signature");
		}
		return notDebugCert;
	}

	public static boolean isExpired() {
		// Release-signed builds never expire; any other build is expired once the current time is
		// after EXPIRY_DATE.
		if (!SignatureUtils.isReleaseSigned(GalveraActivityCallbacks.getCurrentActivity())) {
			// Check expiration for non-release signed builds
			GregorianCalendar nowCal = new GregorianCalendar();
			if (nowCal.after(EXPIRY_DATE)) {
				// Build has expired
				GalveraLog.warning("Build has expired");
				return true;
			}
		}
		return false;
	}

}
