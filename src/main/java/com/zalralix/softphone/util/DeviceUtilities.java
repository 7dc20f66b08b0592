/*
 * Static helpers that report device identity and platform details and answer per-model questions.
 * getDeviceUniqueIdentifier resolves an id once per process and caches it in a static field. The
 * model checks all go through modelStartsWith, which prefix-matches Build.MODEL, and
 * shouldUseOpenSlForPlayback and useLargePlaybackBuffer combine those checks into playback
 * decisions. getCpuInfo reads /proc/cpuinfo afresh on every call.
 */
package com.zalralix.softphone.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

/**
 * Device information and per-model quirks used by the SDK.
 */
public class DeviceUtilities {
	private static final String PREFS_NAME = "com.zalralix.softphone.device";
	private static final String PREF_DEVICE_ID = "device_id";

	/**
	 * Process-wide cache of the resolved id; once it is set, later calls return it without
	 * touching settings or preferences.
	 */
	private static String sDeviceId = null;

	/**
	 * A device identifier that stays the same across runs: ANDROID_ID where the platform gives
	 * one, otherwise a random id kept in the SDK's shared preferences.
	 */
	public static synchronized String getDeviceUniqueIdentifier(Context context) {
		// Because the method is synchronized, two threads making the first call at once cannot
		// generate two different ids.
		if (sDeviceId != null) {
			return sDeviceId;
		}

		// An empty ANDROID_ID counts as missing and falls through to the stored random id.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId != null && androidId.length() > 0) {
			sDeviceId = androidId;
		} else {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			sDeviceId = prefs.getString(PREF_DEVICE_ID, null);
			// Only the first run without an ANDROID_ID creates an id; commit writes it
			// synchronously, so later runs read the same value back.
			if (sDeviceId == null) {
				// A random UUID with its dashes removed leaves 32 hexadecimal characters.
				sDeviceId = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString(PREF_DEVICE_ID, sDeviceId).commit();
			}
		}
		return sDeviceId;
	}

	public static String getDeviceOSRelease() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModelName() {
		return Build.MODEL;
	}

	/**
	 * The "key : value" lines of /proc/cpuinfo. Empty when the file can't be read.
	 */
	public static HashMap<String, String> getCpuInfo() {
		HashMap<String, String> info = new HashMap<String, String>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Only lines with a colon after position 0 are kept, so blank lines and lines
				// without a colon are skipped. /proc/cpuinfo repeats its keys for each processor,
				// so later entries overwrite earlier ones and the last block's values remain.
				int colon = line.indexOf(':');
				if (colon > 0) {
					info.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
		} catch (IOException e) {
			// No cpu information on this device.
		} finally {
			// A failure while closing is ignored, so the entries collected so far are still
			// returned.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return info;
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/**
	 * Playback goes through the native OpenSL path from Gingerbread on, except on devices
	 * known to have a broken OpenSL implementation.
	 */
	public static boolean shouldUseOpenSlForPlayback() {
		// Requires API level 9 or later and excludes the Galaxy S and Galaxy Ace model prefixes.
		return Build.VERSION.SDK_INT >= 9 && !isGalaxyS() && !isGalaxyAce();
	}

	public static boolean useLargePlaybackBuffer() {
		return isGalaxyS() || isGalaxyTab();
	}

	/**
	 * Returns true when Build.MODEL starts with any of the given prefixes, and false when MODEL is
	 * null. Because matching is by prefix, "HTC One X" also matches an "HTC One XL" model, so
	 * isHtcOneX returns true on that model.
	 */
	private static boolean modelStartsWith(String... prefixes) {
		String model = Build.MODEL;
		if (model == null) {
			return false;
		}
		for (String prefix : prefixes) {
			if (model.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isGalaxyAce() {
		return modelStartsWith("GT-S5830");
	}

	public static boolean isGalaxyS() {
		return modelStartsWith("GT-I9000", "GT-I9003", "SGH-T959", "SCH-I500");
	}

	public static boolean isGalaxyS3() {
		return modelStartsWith("GT-I9300", "GT-I9305", "SGH-I747", "SGH-T999");
	}

	public static boolean isGalaxyS4() {
		return modelStartsWith("GT-I9500", "GT-I9505", "SGH-I337", "SGH-M919");
	}

	public static boolean isGalaxyTab() {
		return modelStartsWith("GT-P1000", "GT-P7500", "GT-P7510", "SGH-T849");
	}

	public static boolean isHtcOneX() {
		return modelStartsWith("HTC One X");
	}

	public static boolean isHtcOneXL() {
		return modelStartsWith("HTC One XL");
	}

	public static boolean isHtcDesire() {
		return modelStartsWith("HTC Desire");
	}

	public static boolean isHtcGlacier() {
		return modelStartsWith("HTC Glacier");
	}

	public static boolean isHtcEvo4G() {
		return modelStartsWith("PC36100", "HTC Evo 4G");
	}

	public static boolean isPulseMini() {
		return modelStartsWith("U8110");
	}
}
