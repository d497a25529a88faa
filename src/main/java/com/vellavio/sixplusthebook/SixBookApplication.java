/*
 * Keeps the Application in a static field set in onCreate; getInstance returns null before then.
 */
package com.vellavio.sixplusthebook;

import android.app.Application;
import android.content.Context;

public class SixBookApplication extends Application {
	private static SixBookApplication instance;

	public static Context getInstance() {

		return instance;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		instance = this;
	}
}
