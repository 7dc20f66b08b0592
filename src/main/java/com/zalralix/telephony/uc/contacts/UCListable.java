package com.zalralix.telephony.uc.contacts;

import com.zalralix.telephony.uc.cache.CacheableContext;

/**
 * Implemented by models and entites which can be displayed in a contact list.
 */
public interface UCListable extends CacheableContext.Loadable {
	public String getFullName();
	
	public String getPictureURL();

	public CacheableContext.Loadable.ResourceType getResourceType();
}
