package com.telvero.me2;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Hierarchy Viewer debug server, a host tool that is not had here: it takes the
 * windows MainActivity registers and serves nothing.
 */
public class ViewServer {

	private static final ViewServer instance = new ViewServer();

	public static ViewServer get(Context context) {
		return instance;
	}

	/**
	 * Empty body: no window is kept for later calls.
	 */
	public void addWindow(Activity activity) {
	}

	public void removeWindow(Activity activity) {
	}

	public void setFocusedWindow(Activity activity) {
	}

}
