/*
 * Keeps a stack of screen loaders so the UI can go back by re-running the loader pushed before the
 * current one.
 */
package com.zalralix.telephony.uc.util;

import java.util.EmptyStackException;
import java.util.Stack;

public class ScreenHistoryManager {
	
	private static final String LOG_TAG = "ScreenHistoryManager";
	
	private Stack<ScreenLoader> mScreenLoaderList = new Stack<ScreenLoader>();
	
	public interface ScreenLoader {
		public void load();
	}
	
	public void addHistory(ScreenLoader screenLoader) {
		mScreenLoaderList.push(screenLoader);
	}
	
	/**
	 * Discards the top entry and loads the one below it. With fewer than two entries it returns
	 * false, and the stack is left empty.
	 */
	public boolean back() {
		try {
			mScreenLoaderList.pop();
			ScreenLoader loader = mScreenLoaderList.pop();
			loader.load();
			
			return true;
		} catch (EmptyStackException e) {
			return false;
		}
	}
}
