package com.zalralix.telephony.uc.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class StringUtilities
{
	private static String sDeviceId = null;

	private StringUtilities() {
		// private constructor to prevent creation of an instance of this class
	}
	
    /**
     * Calculates the MD5 sum of a given string.
     * @param s The string to be md5 summed.
     * @param md MessageDigest
     */
    public static String md5Sum(final String s, MessageDigest md) {
        // A supplied digest is reset first, so leftover state does not affect the result. Returns
        // null when s is null or MD5 is unavailable.
        final MessageDigest digest;
    	String hashText = null;
    	
    	if (md == null) {
    		try {
				digest = java.security.MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				return hashText;
			}
		} else {
			digest = md;
		}
    	
    	if (s != null) {
			digest.reset();
			// Uses the platform default charset.
			byte[] messageDigest = digest.digest(s.getBytes());
			BigInteger bigInt = new BigInteger(1,messageDigest);
			hashText = bigInt.toString(16);

			// Now we need to zero pad it if you actually want the full 32 chars.
			while (hashText.length() < 32) {
				hashText = "0" + hashText;
			}
		}
    	
    	return hashText;
    }
	/**
	 * This overload does not pad, so the result can be shorter than 32 characters.
	 */
	public static String md5Sum(final byte[] b) {
		final MessageDigest digest;
		try {
			digest = java.security.MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		digest.reset();
		byte[] messageDigest = digest.digest(b);
		BigInteger bigInt = new BigInteger(1,messageDigest);
		String hashText = bigInt.toString(16);
		return hashText;
	}

	public static String getSanitisedNumber(String number) {
		if (number == null) return null;

		// Keep only digits, '+', '*' and '#'
		String sanitised = number.replaceAll("[^0-9\\+\\*#]", "");
		return sanitised;
	}

    public static void setCachedDeviceId(String deviceId)
    {
    	sDeviceId = deviceId;
    }

    /**
     * Cached in a static field for the whole process. setCachedDeviceId can preset or replace it.
     */
    public static String getDeviceUniqueIdentifier(Context context) {

		if (sDeviceId != null) 
			return sDeviceId;
		
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String imei_device_id = null;
		try {
			// From API 29 apps may not read the IMEI; the id then rests on ANDROID_ID alone.
			imei_device_id = telephonyManager.getDeviceId();
		} catch (SecurityException e) {
		}

		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		String build_serial = "";
		try {
			// Read by reflection. On any failure, SERIAL stays "".
			build_serial = (String) Build.class.getField("SERIAL").get(null);
		} catch (SecurityException e) {
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}

		// For these models the IMEI is replaced with a fixed string before hashing.
		if (Build.MODEL.startsWith("LG-E4")) {
			imei_device_id = "cannot-be-trusted";
		}

		// The null parts become "null". The hash is padded to 32 hex characters, and the last 16
		// are kept.
		sDeviceId = md5Sum(imei_device_id + android_id + build_serial + "power through sip!", null).substring(16);

		return sDeviceId;
	}

    public static String getMimetypeFromFileExtension(String extension_url)
    {
        String ext = null;
        String mimetype = null;
        String[] segs;

        // if we could not split the url on '.' then we cannot determine the type of the
        // file by its extension!
        if(!extension_url.contains(".")){
        	mimetype = null;
        } else {

        	// grab the file extension.
        	segs = extension_url.split("\\.");
        	ext = segs[segs.length-1];

        	// check the common cases that may not be routable via the mime type map
        	// otherwise fall back to using the system file type associations
        	if(ext.equals("amr")){
        		mimetype = "audio/amr";  // TODO:make an enum of these?
        	} else if (ext.equals("m4a")) {
        		mimetype = "audio/mp4";
        	} else if (ext.equals("mp4")) {
        		mimetype = "video/mp4";
        	} else {
        		MimeTypeMap mime = MimeTypeMap.getSingleton();
        		mimetype = mime.getMimeTypeFromExtension(ext);
        	}
        }

        // TODO: we could go one step further here and open the file up and sniff the file headers for magic string
        // and use those to route the mime type.

        // TODO: we could go one step further still and cross-reference response headers from a get request to the server
        // to validate if possible.

        return mimetype;
    }

    public static String getFileExtensionFromMimetype(String mimetype)
    {
    	String extension;
    	if (mimetype == null) {
    		extension = "";
    	} else {
    		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
    		// For example, "image/png" typically gives ".png".
    		String ext = mimeTypeMap.getExtensionFromMimeType(mimetype); // Don't include "."
    		if (ext != null) { // Treat failure the same as null mimetype 
    			extension = "." + ext;  // Include the "."
    		} else {
    			extension = "";
    		}
    	}
    	return extension;
    }

    /**
     * Returns the largest power of two not above the ratio, and at least 1. For example, 5.7 gives
     * 4, and 0.5 gives 1.
     */
    public static int getPowerOfTwoForSampleRatio(double ratio)
    {
        int k = Integer.highestOneBit((int)Math.floor(ratio));
        if(k==0) return 1;
        else return k;
    }

    /**
     * Picks uniformly from 62 letters and digits using java.util.Random. A negative length throws.
     */
    public static String generateRandomString(int length) {

		String allCharsString = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		Random random = new Random();
		char[] randomChars = new char[length];
		for (int i = 0; i < length; i++) {
			randomChars[i] = allCharsString.charAt(random.nextInt(allCharsString.length()));
		}
		
		return new String(randomChars);
		
	}
    
    public static String cleanUriForLogs(String uriString) {
    	
    	// Only the first token is masked. \w+ stops at "&", so "?access_token=ab12&x=1" becomes
    	// "?access_token=XXX&x=1".
    	return uriString.replaceFirst("access_token=\\w+", "access_token=XXX");
    	
    }

}
