/*
 * Lifecycle flags a base activity exposes: resumed now, or destroyed.
 */
package com.zalralix.telephony.tools.activities;

public interface MXActivityState
{
	public boolean isActive();
	public boolean isDestroyed();
}
