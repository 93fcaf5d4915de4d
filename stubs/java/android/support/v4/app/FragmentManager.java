package android.support.v4.app;

import android.app.Activity;

/** Stand-in for the support library's FragmentManager (the app never names this type). */
public class FragmentManager {
	private final Activity activity;

	FragmentManager(Activity activity) {
		this.activity = activity;
	}

	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(activity);
	}
}
