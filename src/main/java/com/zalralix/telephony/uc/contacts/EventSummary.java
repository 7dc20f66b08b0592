/*
 * Abstract event record exposing a contact, heading, description, alert flag and timestamp; its
 * natural order puts the newest events first.
 */
package com.zalralix.telephony.uc.contacts;

import com.zalralix.telephony.uc.cache.CacheableContext;

public abstract class EventSummary implements Comparable<EventSummary>, CacheableContext.Loadable {
	
	public abstract UnifiedContact getUnifiedContact();
	
	public abstract String getEventHeading();
	
	public abstract long getEventTimestamp();
	
	public abstract String getEventDescription();
	
	public abstract boolean shouldAlert();

	/**
	 * A later timestamp returns -1, e.g. 2000 against 1000 gives -1, so it sorts ahead.
	 */
	public int compareTo( EventSummary rhs ){

		if( getEventTimestamp() > rhs.getEventTimestamp() )
			return -1;
		else if( getEventTimestamp() < rhs.getEventTimestamp() )
			return 1;
		else
			return 0;
	}
}
