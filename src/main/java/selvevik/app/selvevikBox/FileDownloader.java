/*
 * Downloads one URL into a destination file on a background thread and keeps a percentage that
 * other threads read through getProgress. A status other than 200 or any I/O error cancels the
 * task, so the framework calls onCancelled instead of onPostExecute. A successful download hands
 * control back to the activity's sound data loader.
 */
package selvevik.app.selvevikBox;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * サウンドデータのファイルを1つダウンロードします。
 * 
 * <p>成功するとSoundDataLoader.onLoadDataEndで次に進みます。
 * 失敗するとタスクを取り消し、SoundDataLoaderの進捗ハンドラがエラーを表示します。</p>
 * 
 */
public class FileDownloader extends AsyncTask<Void, Integer, Boolean>
{
	AppActivity				activity;
	String					url;
	File					dest;

	/**
	 * 進捗(0-100)。
	 */
	private volatile float	progress	= 0;

	public FileDownloader(AppActivity activity, String url, File dest)
	{
		this.activity = activity;
		this.url = url;
		this.dest = dest;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(url + " " + connection.getResponseCode());
			int length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			long total = 0;
			// read returns -1 at the end of the stream, and a zero-length read also ends the loop.
			for (int n; (n = in.read(buffer)) > 0;)
			{
				out.write(buffer, 0, n);
				total += n;
				// Without a Content-Length, getContentLength gives -1 and progress stays 0 until
				// it is set to 100 after the loop. With 8192 bytes expected and 4096 read,
				// progress is 4096 * 100 / 8192 = 50.
				if (length > 0)
					progress = total * 100f / length;
			}
			out.close();
			in.close();
			progress = 100;
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// cancel(false) marks the task cancelled without interrupting the thread, so
			// onPostExecute is skipped for this run.
			cancel(false);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		activity.soundDataLoader.onLoadDataEnd();
	}

	/**
	 * 進捗ハンドラはファイルのダウンロードが始まってから動くので、それより前(soundData_a.txt)の失敗はここから知らせます。
	 */
	@Override
	protected void onCancelled()
	{
		if (!activity.soundDataLoader.progressShown)
			activity.soundDataLoader.handler.sendEmptyMessage(0);
	}

	public float getProgress()
	{
		return progress;
	}
}
