/*
 * Header keyed "format"; for a non-raw, non-streaming GET, "array" makes DoGetRequest parse the
 * body as one JSON array.
 */
package com.dorranor.glowclient.headers;

public class FormatHeader extends Header {
	public static final String key = "format";
	
	public static enum Value {
		/**
		 * NONE hands the header a null value.
		 */
		NONE(null),
		STREAM("stream"),
		ARRAY("array");
		
		private final String val;
		private Value(String val) {
			this.val = val;
		}
		
		public String val() {
			return this.val;
		}
	}
	
	
	private FormatHeader.Value value;
	
	public FormatHeader(FormatHeader.Value value) {
		super(FormatHeader.key, value.val());
		this.value = value;
	}
}
