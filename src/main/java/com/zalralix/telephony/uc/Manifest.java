/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.zalralix.telephony.uc;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.zalralix.telephony.ucclient.permission.C2D_MESSAGE";
	}
}
