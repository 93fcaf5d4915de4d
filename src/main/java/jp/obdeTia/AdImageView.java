/*
 * An ImageView that shows an ad either as a static drawable stretched to fit or as a Movie
 * animated frame by frame, and opens path as a VIEW intent when touched. Both constructors install
 * the same touch listener, and setClickEnabled detaches or reattaches it. The clicked flag lets
 * only the first touch act until clicked is cleared again. When game is set, a successful open is
 * also stored through prefStore and sent through GameEngine.sendEvent.
 */
package jp.obdeTia;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

class AdImageView extends ImageView {

	boolean clicked = false;
	public GameEngine game = null;
	public String appName = "";
	public String slot = "";
	public String imagePath = "";
	private OnTouchListener touchListener = null;

	private int gifWidth = -1, gifHeight = -1;
	private Movie movie;
	private long lastFrameTime;

	public AdImageView(final Context context, Movie gifIn, String path) {
		super(context);
		this.movie = gifIn;
		this.imagePath = path;
		setupClickHandler(context, imagePath);
		this.setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public AdImageView(final Context context, Drawable drawable,
			String path) {
		super(context);
		this.setImageDrawable(drawable);
		this.setScaleType(ScaleType.FIT_XY);
		this.imagePath = path;
		setupClickHandler(context, imagePath);
	}

	public void setClickEnabled(boolean enabled) {
		DebugLog.log("isClickable", enabled);
		this.setClickable(enabled);
		if (enabled) {
			if (touchListener != null) {
				this.setOnTouchListener(touchListener);
			}
		} else {
			this.setOnTouchListener(null);
		}
	}

	public void setGifSize(int width, int height) {
		gifWidth = width;
		gifHeight = height;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (movie == null)
			return;

		// The frame is chosen from the time elapsed since the first draw, modulo the GIF length:
		// with a duration of 1000 ms and 2500 ms elapsed, relTime is 500. A zero duration pins it
		// to 0 so the modulo never divides by zero.
		long now = SystemClock.uptimeMillis();
		// gifアニメーションの1周期を0フレームとする
		if (lastFrameTime == 0)
			lastFrameTime = now;
		// gifアニメーション1周期の中の現在のフレームを計算
		int relTime = movie.duration() == 0 ? 0 : (int) ((now - lastFrameTime) % movie
				.duration());
		// gifアニメーション1周期の中の計算されたフレームに設定
		movie.setTime(relTime);

		// GIFアニメーションの描画実行
		if (gifWidth != -1 && movie.width() != 0 && movie.height() != 0)
			canvas.scale(gifWidth * 1.0f / movie.width(), gifHeight * 1.0f
					/ movie.height());
		// If setGifSize was called, the canvas is scaled first so the Movie's natural size maps
		// onto gifWidth x gifHeight; a 100 px wide GIF shown 200 px wide gets a factor of 2.
		movie.draw(canvas, 0, 0);

		// Asks for another draw, so onDraw keeps looping for as long as the view is drawn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			postInvalidateOnAnimation();
		else
			invalidate();

		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
	}

	private void setupClickHandler(final Context context, final String url) {
		setClickable(true);
		if (touchListener == null) {
			touchListener = new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Later touches are consumed without reopening the link.
					if (clicked)
						return true;
					clicked = true;

					PackageManager pm = context.getPackageManager();
					Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					List<ResolveInfo> browserInfos = pm
							.queryIntentActivities(in, 0);
					// The intent is started and the tap logged only when some activity resolves
					// the URI. Otherwise the touch is consumed with no effect, yet clicked stays
					// true.
					if (browserInfos.size() > 0) {
						context.startActivity(in);
						if (game != null) {
							game.prefStore.setIntPref("AppData_Month_Tap", url,
									AdServerRequest.currentTag());
							GameEngine.sendEvent(game.activity,
									"UA-00000000-0", "AdClickData", appName,
									slot + "_a");
							DebugLog.logAll("AdClickData", appName, slot
									+ "_a");
						}
					}
					return true;
				}
			};
		}
		setOnTouchListener(touchListener);
	}
}
