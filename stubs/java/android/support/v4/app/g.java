package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's FragmentActivity (obfuscated name g): the framework's
 * Activity, with f() in place of getSupportFragmentManager().
 */
public class g extends Activity {
	public FragmentManager f() {
		return new FragmentManager(this);
	}
}
