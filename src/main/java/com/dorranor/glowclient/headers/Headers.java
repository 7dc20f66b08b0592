/*
 * Keeps request headers in a map keyed by each header's key, so adding a second header with the
 * same key replaces the first; toString joins them with ampersands.
 */
package com.dorranor.glowclient.headers;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Headers {
	private Map<String, Header> headers;
	
	public Headers() {
		headers = new HashMap<String, Header>();
	}
	
	
	public Headers(Headers other) {
		// New map holding the same Header objects, so later adds to either side don't show in the
		// other.
		headers = new HashMap<String, Header>(other.headers);
	}
	
	
	public void addHeader(Header header) {
		headers.put(header.getKey(), header);
	}
	
	
	public void addHeader(String key, String val) {
		headers.put(key, new Header(key, val));
	}
	
	
	public void addHeaders(Headers h) {
		headers.putAll(h.headers);
	}
	
	
	public boolean contains(String key) {
		return headers.containsKey(key);
	}
	
	
	public Collection<Header> getHeaders() {
		return headers.values();
	}
	
	
	public Header getHeader(String key) {
		return headers.get(key);
	}
	
	
	public Set<String> getKeys() {
		return headers.keySet();
	}
	
	
	public boolean isEmpty() {
		return headers.isEmpty();
	}
	
	
	public String toString() {
		String str = "";
		// The first header gets no leading ampersand; order follows HashMap iteration and isn't
		// fixed.
		if (headers.size() != 0) {
			Iterator<Map.Entry<String, Header>> it = headers.entrySet().iterator();
			str += it.next().getValue().toString();
			while(it.hasNext()) {
				str += "&" + it.next().getValue().toString();
			}
		}
		return str;
	}
}
