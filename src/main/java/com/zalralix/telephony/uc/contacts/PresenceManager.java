package com.zalralix.telephony.uc.contacts;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.logging.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PresenceManager class is a singleton used to manage contact (user)
 * presence status notifications throughout the application. The presence
 * data is loaded from the content provider using a CursorLoader.
 * This manager is an intermediary which keeps an up-to-date cache
 * of this presence information as well as notifies others about changes.
 */
public class PresenceManager implements Loader.OnLoadCompleteListener<Cursor>{
	private static final String LOG_TAG = "PresenceManager";
	private static PresenceManager instance;
	private static final int PRESENCE_MANAGER_ID = 1;
	// keep a cache of contact ids mapped to last seen (long) by status (ON/OFF)	
	private Map<String, PresenceInfo> mContactIdsToPresence = 
		new ConcurrentHashMap<String, PresenceInfo>();
	// list conversions require locking, but gets/puts/removes don't
	// listener lists will have weakreferences to listeners 
	// so they don't prevent garbage collection
	private Map<String, ArrayList<WeakReference<OnPresenceUpdateListener>>> mContactIdsToListeners = 
		new ConcurrentHashMap<String, ArrayList<WeakReference<OnPresenceUpdateListener>>>();
	// global listeners also have a weak reference
	private List<WeakReference<OnPresenceUpdateListener>> mGlobalListeners = 
		new ArrayList<WeakReference<OnPresenceUpdateListener>>();
	
	private CursorLoader mCursorLoader;

	/**
	 * An interface listeners need to implement in order to get updates
	 * as to the presence status of contacts in their contact lists.
	 */
	public static interface OnPresenceUpdateListener {		
		/** Called whenever a user's presence status changes. */
		void onPresenceChanged(String contactId, 
				UnifiedContact.Presence presence);
	}

	/** This class represents all of a users presence information. */
	private class PresenceInfo {
		/**
		 * -1 means the seen time is unknown, matching getLastSeenTime.
		 */
		public long lastSeen = -1;
		public UnifiedContact.Presence presence;
		@Override
		public int hashCode() {
			// Built from the same fields as equals, so equal objects hash alike. For example,
			// lastSeen 1000 with ordinal 0 hashes "p1000-0". presence must be set first;
			// onLoadComplete always sets it.
			return ("p"+lastSeen+"-"+presence.ordinal()).hashCode();
		}
		@Override
		public boolean equals(Object o) {
			if(o instanceof PresenceInfo) {
				PresenceInfo other = (PresenceInfo)o;
				return presence.equals(other.presence) && lastSeen == other.lastSeen;
			}
			return false;
		}
		@Override
		public String toString() {
			return "p"+lastSeen+"-"+presence;
		}
	}

	/** Get access to the global instance of this manager. */
	public static synchronized PresenceManager getInstance() {
		// The method is synchronized, so concurrent first calls still create only one instance.
		if(instance == null) {
			instance = new PresenceManager();
		}
		return instance;
	}

	/**
	 * Protected constructor used internally by this singleton class.
	 * Always use the static getInstance() method.
	 */
	protected PresenceManager() {
		
	}

	/** 
	 * Register a listener which needs to be notified anytime any contact's
	 * presence status changes. 
	 */
	public void registerListener(OnPresenceUpdateListener listener) {
		// ArrayList is not thread-safe, so every read or change of the global list holds the
		// list's own lock.
		synchronized(mGlobalListeners) {
			mGlobalListeners.add(new WeakReference<OnPresenceUpdateListener>(listener));
		}
	}
	
	/** 
	 * Request a listener to be notified about changes to a 
	 * specific contact's presence status.  
	 */
	public void registerListener(String contactId, OnPresenceUpdateListener listener) {
		// The same listener can be registered more than once; it then gets one callback per
		// registration.
		syncAddListener(contactId, listener);
	}

	/** Remove a contact-specific presence listener. */
	public void unregisterListener(String contactId, OnPresenceUpdateListener listener) {
		syncRemoveListener(contactId, listener);
	}

	/** 
	 * Get the last known presence information for a given contact.
	 * This may return null if no presence data exists.
	 */
	public UnifiedContact.Presence getPresence(String contactId) {
		PresenceInfo info = mContactIdsToPresence.get(contactId);
		return info != null ? info.presence : null;
	}
	
	/** 
	 * Get the last know "seen" time for a user.
	 * If the seen time is unknown, -1 will be returned
	 */
	public long getLastSeenTime(String contactId) {
		PresenceInfo info = mContactIdsToPresence.get(contactId);
		return info != null ? info.lastSeen : -1L ;
	}

	/**
	 * Handle the complete loading of cached users from the content provider.
	 * This action will check the loaded cursor for presence data about
	 * all of the currently cached users.
	 */
	public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
		// These names must match the projection given in startup, or the lookup throws.
		int idxContactId = cursor.getColumnIndexOrThrow("users_contact_id");
		int idxPresence = cursor.getColumnIndexOrThrow("presence");
		int idxLastSeen = cursor.getColumnIndexOrThrow("presence_last_seen");
		Log.v(LOG_TAG, "onLoadComplete with "+ cursor.getCount() + " results.");
		while(cursor.moveToNext()) {
			String contactId = cursor.getString(idxContactId);
			long lastSeenTime = cursor.getLong(idxLastSeen);
			UnifiedContact.Presence newPresence = 
				cursor.getInt(idxPresence) == 1 ? UnifiedContact.Presence.ONLINE : UnifiedContact.Presence.OFFLINE;
			PresenceInfo presence = new PresenceInfo();
			presence.lastSeen = lastSeenTime;
			presence.presence = newPresence;
			PresenceInfo cachedPresence = mContactIdsToPresence.get(contactId);
			// Listeners hear only about real changes. Equality covers both presence and lastSeen,
			// so a new lastSeen alone still notifies.
			if(cachedPresence != null && cachedPresence.equals(presence)) {
				continue;
			} else if(cachedPresence != null) {
				// Only changes to an existing entry are logged. A contact's first row is cached
				// and notified without this log.
				Log.d(LOG_TAG, "Changed presence for CID=" + contactId + " Info=" + presence);
			}
			// cache the update
			mContactIdsToPresence.put(contactId, presence);
			// tell the listeners
			notifyListeners(contactId, presence);
		}
		// cursor is empty, clear all cached presence data
		if(cursor.getCount() == 0) {
			// Cached entries are dropped only when the whole result is empty, and listeners are
			// not told. A contact missing from a non-empty result keeps its last cached value.
			mContactIdsToPresence.clear();
		}
	}

	/**
	 * Begin listening for presence notifications.
	 * This manager keeps its presence cache up to date through a
	 * CursorLoader on the users content.
	 * Call this method once to turn on presence notifications.
	 */
	public void startup(Context context) {
		// already started
		if(mCursorLoader != null) {
			// Later calls change nothing, even with another context; the first loader stays in
			// use.
			Log.d(LOG_TAG, "Already started.");
		} else {
			// initialize the CursorLoader
			mCursorLoader = new CursorLoader(context, UCContentProvider.CONTENT_URI_USERS, 
					new String[]{"users_contact_id", "presence", "presence_last_seen"}, null, null, null);
			// Without this, loaded cursors never reach onLoadComplete.
			mCursorLoader.registerListener(PRESENCE_MANAGER_ID, this);
			mCursorLoader.startLoading();
			Log.v(LOG_TAG, "CursorLoader started");
		}
	}

	/**
	 * SYNCHRONIZED remove the listener from a contact's list.
	 */
	private void syncRemoveListener(String contactId, OnPresenceUpdateListener listener) {
		ArrayList<WeakReference<OnPresenceUpdateListener>> listeners = mContactIdsToListeners.get(contactId);
		if( listeners != null && listeners.size() != 0) {
			synchronized(listeners) {
				for(int i = 0; i < listeners.size(); i++) {
					WeakReference<OnPresenceUpdateListener> ref = listeners.get(i);
					OnPresenceUpdateListener l = ref.get();
					// Every reference to this listener is removed, so duplicate registrations all
					// go at once. References that were already cleared are pruned on the way.
					if(l != null && l.equals(listener)) {
						listeners.remove(i);
						// removed element N now contains N+1 elements,
						// go back and inspect N again.
						i--;
						Log.v(LOG_TAG, "Removed listener for CID="+contactId);
					} else if(l == null) {
						Log.v(LOG_TAG, "[r] Cleaning up weakref for CID="+contactId);
						// Stepping back keeps the index on the element that shifted down into slot
						// i.
						listeners.remove(i);
						i--;
					}
				}
			}
		}
	}

	/**
	 * SYNCHRONIZED add a listener to the list of listeners for a contact.
	 */
	private void syncAddListener(String contactId, OnPresenceUpdateListener listener) {
		Log.d(LOG_TAG, "add user "+contactId);
		ArrayList<WeakReference<OnPresenceUpdateListener>> listeners = mContactIdsToListeners.get(contactId);
		if(listeners == null) {
			// first listener for this contact
			listeners = new ArrayList<WeakReference<OnPresenceUpdateListener>>();
			// use a weak reference! otherwise the listeners will be locked in memory
			listeners.add(new WeakReference<OnPresenceUpdateListener>(listener));
			// The new list is filled before it is put in the map, so later adders find it and lock
			// it.
			mContactIdsToListeners.put(contactId, listeners);
		} else {
			synchronized(listeners) {
				listeners.add(new WeakReference<OnPresenceUpdateListener>(listener));
				Log.v(LOG_TAG, "Added listener for CID="+contactId);
			}
		}
	}


	/**
	 * Notify all listeners of a presence cache update.
	 */
	private void notifyListeners(String contactId, PresenceInfo presence) {
		ArrayList<WeakReference<OnPresenceUpdateListener>> listeners = 
			mContactIdsToListeners.get(contactId);
		if(listeners != null) {
			// Callbacks run while this list's lock is held. Other threads adding or removing for
			// this contact wait until every callback returns.
			synchronized (listeners) {
				for(int i = 0; i < listeners.size(); i++) {
					WeakReference<OnPresenceUpdateListener> ref = 
						listeners.get(i);
					OnPresenceUpdateListener l = ref.get();
					if(l != null) {
						l.onPresenceChanged(contactId, presence.presence);
					} else {
						// For example, removing index 2 moves the old index 3 to 2, so i is
						// decremented to visit it.
						listeners.remove(i);
						i--;
					}
				}
			}
		}
		// Global listeners are called after the contact-specific ones, once for every changed
		// contact.
		synchronized(mGlobalListeners) {
			for(int i = 0; i < mGlobalListeners.size(); i++) {
				WeakReference<OnPresenceUpdateListener> ref = 
					mGlobalListeners.get(i);
				OnPresenceUpdateListener l = ref.get();
				// check to see that the reference is still valid
				if(l != null) {
					l.onPresenceChanged(contactId, presence.presence);
				} else {
					// no reference, remove it from the list
					mGlobalListeners.remove(i);
					// reinterate
					i--;
				}				
			}
		}
	}
}
