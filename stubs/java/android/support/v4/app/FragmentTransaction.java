package android.support.v4.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's FragmentTransaction: add shows a dialog fragment, remove
 * dismisses it; as with the library's commit(), the steps run on the main thread's next turn.
 */
public class FragmentTransaction {
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private final Activity activity;
	private final List<Runnable> steps = new ArrayList<Runnable>();

	FragmentTransaction(Activity activity) {
		this.activity = activity;
	}

	public FragmentTransaction add(final DialogFragment fragment, String tag) {
		steps.add(new Runnable() {
			public void run() {
				fragment.show(activity);
			}
		});
		return this;
	}

	public FragmentTransaction remove(final DialogFragment fragment) {
		steps.add(new Runnable() {
			public void run() {
				fragment.dismiss();
			}
		});
		return this;
	}

	public int commit() {
		final List<Runnable> commit = new ArrayList<Runnable>(steps);
		handler.post(new Runnable() {
			public void run() {
				for (Runnable step : commit) step.run();
			}
		});
		return 0;
	}
}
