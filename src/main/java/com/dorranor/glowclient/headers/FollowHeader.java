/*
 * Header keyed "follow" whose value is limited to the enum strings below.
 */
package com.dorranor.glowclient.headers;

public class FollowHeader extends Header {
	public static final String key = "follow";
	
	public static enum Value {
		/**
		 * NONE hands the header a null value, unlike the two named values.
		 */
		NONE(null),
		SNAPSHOT("snapshot"),
		STREAMING("streaming");
		
		private final String val;
		private Value(String val) {
			this.val = val;
		}
		
		public String val() {
			return this.val;
		}
	}
	
	
	private FollowHeader.Value value;
	
	public FollowHeader(FollowHeader.Value value) {
		super(FollowHeader.key, value.val());
		this.value = value;
	}
}
