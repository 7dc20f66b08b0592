/*
 * Header keyed "feed" with a value from the enum below; a value of "continuous" puts DoGetRequest
 * into streaming mode.
 */
package com.dorranor.glowclient.headers;

public class FeedHeader extends Header {
	public static final String key = "feed";
	
	public static enum Value {
		/**
		 * NONE hands the header a null value.
		 */
		NONE(null),
		LONGPOLL("longpoll"),
		CONTINUOUS("continuous");
		
		private final String val;
		private Value(String val) {
			this.val = val;
		}
		
		public String val() {
			return this.val;
		}
	}
	
	
	private FeedHeader.Value value;
	
	public FeedHeader(FeedHeader.Value value) {
		super(FeedHeader.key, value.val());
		this.value = value;
	}
}
