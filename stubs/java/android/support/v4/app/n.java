package android.support.v4.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's FragmentTransaction (obfuscated name n): a(fragment, tag)
 * adds (shows) a dialog fragment, a(fragment) removes (dismisses) it, c() commits; like commit(),
 * the steps run on the main thread's next turn.
 */
public class n {
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private final Activity activity;
	private final List<Runnable> steps = new ArrayList<Runnable>();

	n(Activity activity) {
		this.activity = activity;
	}

	public n a(final f fragment, String tag) {
		steps.add(new Runnable() {
			public void run() {
				fragment.show(activity);
			}
		});
		return this;
	}

	public n a(final f fragment) {
		steps.add(new Runnable() {
			public void run() {
				fragment.dismiss();
			}
		});
		return this;
	}

	public int c() {
		final List<Runnable> commit = new ArrayList<Runnable>(steps);
		handler.post(new Runnable() {
			public void run() {
				for (Runnable step : commit) step.run();
			}
		});
		return 0;
	}
}
