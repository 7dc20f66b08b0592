/*
 * Holds a query key and an optional value; toString form-encodes only the value as UTF-8, so key
 * "q" with value "a b" renders as "q=a+b".
 */
package com.dorranor.glowclient.headers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A query parameter of a request; toString() gives "key=value", or "key" when there is no value.
 */
public class Header {
	private final String key;
	private final String value;
	
	public Header(String key) {
		this(key, null);
	}
	
	
	public Header(String key, String value) {
		this.key = key;
		this.value = value;
	}
	
	
	public String getKey() {
		return key;
	}
	
	
	public String getValue() {
		return value;
	}
	
	
	public String toString() {
		if (value == null) {
			return key;
		}
		try {
			return key + "=" + URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this unencoded fallback exists only to
			// satisfy the checked exception.
			return key + "=" + value;
		}
	}
}
