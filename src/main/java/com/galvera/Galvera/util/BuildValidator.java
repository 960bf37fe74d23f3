/*
 * Decides whether the running app is signed with the standard Android debug certificate and, for
 * such builds, whether a fixed expiry instant has passed. The signature check reads the package's
 * certificates through PackageManager and compares each certificate's subject with debugPrincipal.
 * isReleaseSigned reaches that check without a caller Context by fetching the Application
 * reflectively, and isBuildExpired uses the current activity from GalveraActivityCallbacks. Other
 * helpers report the installer package and a Base64 digest of the signing certificate, and
 * showExpiredDialog only schedules ExpiredDialog on the main looper.
 */
package com.galvera.Galvera.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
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

public final class BuildValidator
{
	/**
	 * Subject that the Android SDK tools give their debug signing certificate; a certificate
	 * counts as debug only when its subject equals this exactly.
	 */
	private static final X500Principal debugPrincipal;
	public static final GregorianCalendar expiryDate;
	
	static 
	{
        debugPrincipal = new X500Principal("CN=Android Debug,O=Android,C=US");
        expiryDate = new GregorianCalendar(2015, 8, 14, 16, 0);
    }
	
    /**
     * Returns false whenever the Application cannot be obtained, whereas hasReleaseSignature
     * answers true when its own lookup fails.
     */
    public static boolean isReleaseSigned()
    {
    	Application application = null;
		try 
		{
			// Obtain the current Application through the hidden ActivityThread API
			Class activityThreadClass = Class.forName("android.app.ActivityThread");
			
			// currentApplication is static, so it is invoked with a null receiver; any failure on
			// this reflective path is caught and leaves application null.
			Method method = activityThreadClass.getMethod("currentApplication");
			application = (Application) method.invoke(null, (Object[]) null); 
		} 
		catch (Exception e)
		{
			GalveraLog.error("Weird error");
		} 
		
		if(application != null)
		{
			new StringBuilder("Application is: ").append(application).toString();
			
			return hasReleaseSignature(application.getApplicationContext());
		}
		
		return false;
	}
    
    /**
     * Returns the installer recorded by PackageManager, or null when none is recorded or any step
     * throws.
     */
    public static String getInstallerPackage(Context context)
    {
		String callerPackage = getPackageName2(context);
		
		String installerPackage = null;
	 	try
	 	{
	 		installerPackage = context.getApplicationContext().getPackageManager().getInstallerPackageName(callerPackage);
		}
	 	catch(Exception e)
	 	{
	 		
	 	}
	 	
 		return installerPackage;
    }
    
    public static String getSignatureDigest(Context context)
    {
    	String digest = null;
    	try 
    	{
    		String packageName = context.getApplicationContext().getPackageName();
    		PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    		
    		// digest is overwritten on each pass, so with several signers the result belongs to
    		// the last one. It is null when there are none or when the package or algorithm lookup
    		// fails.
    		for (Signature signature : packageInfo.signatures)
    		{
    			MessageDigest md = MessageDigest.getInstance("SHA");
    			md.update(signature.toByteArray());
    			// NO_WRAP keeps the Base64 text on one line with no trailing newline.
    			digest = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
    			
    			new StringBuilder("Digest: ").append(digest).toString();
    		}
    	} 
    	catch (PackageManager.NameNotFoundException e) 
    	{			
    		GalveraLog.error(e.getMessage());	
    	}
    	catch (NoSuchAlgorithmException e) 
    	{						
    		GalveraLog.error(e.getMessage());
    	}
    	
    	return digest;
    }
    
    public static String getPackageName2(Context context)
    {
    	String packageName = null;
 	 	try
 	 	{
 	 		packageName = context.getApplicationContext().getPackageName();
 		}
 	 	catch(Exception e)
 	 	{
 	 		
 	 	}
 	 	
  		return packageName;
    }
    
    /**
     * Starts at true, and only a certificate whose subject equals debugPrincipal turns it false.
     * An empty signature list, a failed package lookup or a certificate that won't parse is
     * therefore treated as release-signed.
     */
    public static boolean hasReleaseSignature(Context context)
    {
    	boolean releaseSignature = true;
    	try 
    	{
    		String packageName = context.getApplicationContext().getPackageName();
    		PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    		
    		X509Certificate x509; 
    		for (int i = 0; i < packageInfo.signatures.length; i++)
    		{
    			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
    			x509 = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(packageInfo.signatures[i].toByteArray()));
    			
    			if (x509.getSubjectX500Principal().equals(debugPrincipal)) 
    			{
    				releaseSignature = false;
    			}
    			
    			if(!releaseSignature) break;
    		}
    	} 
    	catch (PackageManager.NameNotFoundException e) 
    	{
    		releaseSignature = true;
    		GalveraLog.error("Error resolving signature");
    	} 
    	catch (CertificateException e) 
    	{
    		releaseSignature = true;
    		GalveraLog.error("Error resolving signature");
    	} 

    	return releaseSignature;
    }
    
    /**
     * True only for a debug-signed app when the current time is after expiryDate; because of the
     * short-circuit, release-signed builds never reach the date comparison.
     */
    public static boolean isBuildExpired()
    {
    	if(!hasReleaseSignature(GalveraActivityCallbacks.getCurrentActivity()) && new GregorianCalendar().after(expiryDate))
    	{
    		GalveraLog.error("Build has expired");
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }

	public static void showExpiredDialog() 
	{
		// Posting to the main looper lets any thread call this; the dialog appears later, after
		// this method has returned.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new ExpiredDialog());
	}

}
