package selvevik.app.selvevikBox;

import android.os.AsyncTask;

import java.io.File;

/**
 * Downloads url into dest for SoundDataLoader.
 */
public class FileDownloader extends AsyncTask<Void, Integer, Boolean> {
	AppActivity activity;
	String url;
	File dest;
	private volatile float progress = 0;

	public FileDownloader(AppActivity activity, String url, File dest) {
		this.activity = activity;
		this.url = url;
		this.dest = dest;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return false;
	}

	/** 0 to 100. */
	public float getProgress() {
		return progress;
	}
}
