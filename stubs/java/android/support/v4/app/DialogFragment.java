package android.support.v4.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Stand-in for the support library's DialogFragment: shows the framework Dialog that
 * onCreateDialog makes over the activity it is added to, and passes a cancel to onCancel. Written
 * on the framework's Dialog rather than android.app.DialogFragment because the framework refuses
 * to add anonymous fragment classes (targetSdk > 25), as SystemHelper does.
 */
public class DialogFragment {
	private Activity activity;
	private Dialog dialog;

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(activity);
	}

	public void onCancel(DialogInterface dialogInterface) {}

	public final Activity getActivity() {
		return activity;
	}

	void show(Activity host) {
		activity = host;
		dialog = onCreateDialog(null);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				DialogFragment.this.onCancel(dialogInterface);
			}
		});
		dialog.show();
	}

	void dismiss() {
		if (dialog != null) dialog.dismiss();
		dialog = null;
		activity = null;
	}
}
