package com.telvero.me2;

import android.content.Context;

import com.telvero.me2.utils.DownloadManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the latest download state per order key so screens can ask for progress.
 */
public class GlobalDM extends DownloadManager {

	private Map<Object,Progress> progress = new HashMap<Object,Progress>();
	
	public Progress getProgress(Object key) {
		return progress.get(key);
	}
	
	public class Progress {
		int state;
		Object arg;
		Object extra;
	}
	
	private class InternalStateListener extends DownloadManager.InternalStateListener {
		@Override
		public void onStateChanged(int state, Order order, Object arg) {
			// DONE drops the entry, so getProgress then returns null. Every other state stores
			// state and arg. Both paths still reach the base listener.
			if (state == State.DONE) {
				progress.remove(order.getKey());
			} else {
				Progress p = progress.get(order.getKey());
				if (p == null) {
					p = new Progress();
					progress.put(order.getKey(), p);
				}
				p.state = state;
				p.arg = arg;
			}
			super.onStateChanged(state, order, arg);
		}
	}

	public GlobalDM(Context context, int attempts) {
		super(context, attempts);
	}

	@Override
	protected StateListener createListener() {
		return new InternalStateListener();
	}
	
}
