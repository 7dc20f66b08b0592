/*
 * Header keyed "baseVer" whose value is the given version string.
 */
package com.dorranor.glowclient.headers;

public class BaseVerHeader extends Header {
	public static final String key = "baseVer";
	
	
	public BaseVerHeader(String ver) {
		super(BaseVerHeader.key, ver);
	}
}
