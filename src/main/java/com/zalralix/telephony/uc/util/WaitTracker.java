/*
 * Tracks which elements of a set have arrived, using a map from each element to an arrived flag.
 * An element added twice keeps only one entry.
 */
package com.zalralix.telephony.uc.util;

import java.util.HashMap;
import java.util.Map;

public class WaitTracker<T> {
    
    private Map<T, Boolean> waitMap = new HashMap<T, Boolean>();

    public WaitTracker() {
    } 
    
    public WaitTracker(T... elements) { 
        for (T e: elements) {
            addElementToWaitFor(e);
        }
    } 
    public void addElementToWaitFor(T element) {
        waitMap.put(element, false);
    }

    /**
     * An element that was never added is inserted as already arrived.
     */
    public void markArrival(T element) {
        waitMap.put(element, true);
    }

    /**
     * An empty tracker returns true.
     */
    public boolean areAllArrived() {
        for (Map.Entry<T, Boolean> entry : waitMap.entrySet()) {
            if (!entry.getValue())
                return false;
        }
        return true;
    }
    
    /**
     * Keeps every element but marks each one as waiting again.
     */
    public void reset() {
        for (T elmt : waitMap.keySet()) {
            waitMap.put(elmt, false); 
        }
    } 
}
