/*
 * Header keyed "raw"; its presence alone makes DoGetRequest return the body unparsed.
 */
package com.dorranor.glowclient.headers;

public class RawHeader extends Header {
	public static final String key = "raw";
	
	
	public RawHeader() {
		super(RawHeader.key);
	}
}
