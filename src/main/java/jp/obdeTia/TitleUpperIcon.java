/*
 * Runs two title-screen ad surfaces from repeated show() calls. The top banner is fed by loadIcon,
 * which picks a ResourceEntry through ServerReporter and hands its drawable to setIcon, either
 * from drawableCache or after a request. setIcon builds the views and resets the counters that
 * show() uses to decide when the banner slides in, and the close button's slide-out starts the
 * next loadIcon. The eye-catch icon is rebuilt on each show(): setupAdIcons gives network entries
 * a view, chooseIconNetwork draws one by priority into iconFrame, and showIconView flies it in
 * from the offset given to setIconOffset.
 */
package jp.obdeTia;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.imobile.sdkads.android.ImobileIconParams;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.tjkapp.adfurikunsdk.AdfurikunLayout;

/**
 * Drives two ad surfaces: the sliding banner across the top of the title screen, and the single
 * eye-catch icon that is drawn by weight from game.selfAdIcons.
 */
class TitleUpperIcon {

	private GameEngine game;

	/**
	 * Counts completed banner slide-ins since the last setIcon. Closing the banner loads a new
	 * icon only once this is above zero.
	 */
	public int displayCount = 0;
	public FrameLayout topLayout = null;
	public AdImageView iconView = null;
	private String lastAppName = "";
	private TextView titleText = null;
	private TextView descText = null;
	private TextView closeText = null;
	/**
	 * Set when the close button starts its slide-out and cleared when show() starts a slide-in, so
	 * repeated touches close the banner once.
	 */
	private boolean touchLocked = false;
	private boolean iconRequested = false;
	private boolean readyToLoad = true;
	/**
	 * Rotation index passed to ServerReporter.pickIcon. It is persisted as "adSycleCount" and
	 * incremented by each setIcon.
	 */
	private int adCycleCount = 0;
	private String iconPath = "";
	/**
	 * showCount counts show() calls since the last slide-in. The banner appears when showCount
	 * reaches countMax, which grows by one per display up to limitCount.
	 */
	private int showCount, countMax, limitCount;
	/**
	 * App names already offered in the popup dialog, so that each one is offered at most once per
	 * instance.
	 */
	private ArrayList<String> shownAppNames = new ArrayList<String>();

	public TitleUpperIcon(GameEngine game) {
		this.game = game;
		// Restores the rotation index saved by setIcon, so picks continue across runs unless the
		// random reset below fires.
		adCycleCount = this.game.prefStore.getIntPref("TitleUpperView",
				"adSycleCount", 0);
		if (this.game.prefStore.randomInt(3) == 0) // 1/3で0にする
			this.adCycleCount = 0;
	}

	/**
	 * Does nothing while a request is outstanding. readyToLoad stays false until reset(), or until
	 * setIcon runs with no "SELVEVIK" entry, so show() will not retry on its own.
	 */
	public void loadIcon() {
		DebugLog.log("TitleUpperView load", iconRequested);
		if (iconRequested)
			return; // 取得リクエスト中なら何もしない

		readyToLoad = false;

		// アイコン選択
		ResourceEntry adEntry = ServerReporter.pickIcon(game,
				game.selfAds, adCycleCount, 1, "icon", null);
		if (adEntry != null) {

			// setIcon caches drawables under the entry name plus "Icon". An entry that was shown
			// before therefore skips the request, and setIcon runs synchronously.
			if (game.adManager.drawableCache.containsKey(adEntry.name
					+ "Icon")) {

				// すでにキャッシュに画像があれば使う
				setIcon(game.adManager.drawableCache.get(adEntry.name
						+ "Icon"), adEntry);
			} else {

				// アイコンリクエスト
				ServerReporter reporter = new ServerReporter(game);
				reporter.requestIcon(adEntry.name);
				// In this class, only setIcon and reset() clear this flag.
				iconRequested = true;
			}
		}
	}

	public void reset() {
		iconRequested = false;
		readyToLoad = true;
	}

	/**
	 * Builds the banner only when selfAdIcons holds an "SELVEVIK" entry. drawable must be
	 * non-null whenever entry and that entry are both non-null.
	 */
	public void setIcon(Drawable drawable, ResourceEntry entry) {
		// Cleared first, so even a null entry or a missing "SELVEVIK" entry ends the pending
		// request.
		iconRequested = false;

		// いずれかのアイコンが出さなければならなかった場合のみ表示
		AdIcon info = AdIcon.find(game.selfAdIcons, "SELVEVIK");
		DebugLog.log("TitleUpperView set", entry, info);
		if (info == null)
			readyToLoad = true;
		if (entry == null || info == null)
			return;
		DebugLog.log("appName", entry.name);

		// リンク
		AdImageView view = new AdImageView(game.activity,
				drawable.mutate(), game.storeUrlPrefix + entry.path);
		view.game = game;
		view.appName = entry.name;
		view.slot = "icon";
		// Giving the "SELVEVIK" entry a view makes it eligible in chooseIconNetwork, which skips
		// entries without one.
		info.view = view;

		// ローテーション
		game.prefStore.setIntPref("TitleUpperView", "adSycleCount",
				++adCycleCount);

		// 表示回数リセット
		countMax = game.prefStore
				.getIntPref("TitleUpperView", "countMax", entry.repeat);
		// When randomInt(3) returns 0, the persisted countMax is replaced by entry.repeat, not by
		// 0.
		if (game.prefStore.randomInt(3) == 0) // 1/3で0にする
			countMax = entry.repeat;
		// A new entry starts with no completed display. Closing its banner before the first
		// slide-in ends therefore does not trigger loadIcon.
		displayCount = 0;

		showCount = 0;
		// Caps the growth of countMax. With repeat 3 and a start of 3, successive displays need 3,
		// 4, 5, 5 and so on show() calls.
		limitCount = entry.repeat + 2;

		// アイコンをキャッシュに保存
		game.adManager.drawableCache
				.put(entry.name + "Icon", drawable);

		// 上部広告のアイコン
		iconPath = game.storeUrlPrefix + entry.path;
		iconView = new AdImageView(game.activity, drawable, iconPath);
		iconView.game = game;
		iconView.appName = entry.name;
		iconView.slot = "upper";
		iconView.setVisibility(View.INVISIBLE);

		// 上部広告のテキスト
		final int lang = GameEngine.isJapanese ? 0 : 1;
		Typeface tf = game.viewTransform.getTypeface((String) null);
		if (game.debugFlags.boldTitle)
			tf = Typeface.DEFAULT_BOLD;

		this.titleText = new TextView(game.activity);
		titleText.setText("[" + entry.params[lang][0] + "]");
		System.out.println("タイトルテキスト" + "  " + titleText.getText());
		titleText.setTextColor(Color.rgb(255, 255, 0));
		titleText.setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				((game.isLandscape ? 24 : 16) * game.viewTransform.scale));
		titleText.setTypeface(tf);

		this.descText = new TextView(game.activity);
		descText.setText(entry.params[lang][1] + "\n" + entry.params[lang][2]);
		descText.setTextColor(Color.rgb(255, 255, 255));
		descText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				(game.isLandscape ? 14 : 12) * game.viewTransform.scale);
		descText.setTypeface(tf);

		this.closeText = new TextView(game.activity);
		closeText.setText(GameEngine.isJapanese ? "とじる" : "CLOSE");
		closeText.setTextColor(Color.rgb(150, 150, 150));
		closeText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				(20 * game.viewTransform.scale));
		closeText.setTypeface(tf);

		// The eight 3 px radii round every corner, and the 2 px inset makes RoundRectShape draw a
		// grey ring around the text rather than a filled box.
		float[] fArr = new float[] { 3, 3, 3, 3, 3, 3, 3, 3 };
		ShapeDrawable drawableButton = new ShapeDrawable(new RoundRectShape(fArr,
				new RectF(2, 2, 2, 2), fArr));
		drawableButton.getPaint().setColor(Color.rgb(150, 150, 150));
		drawableButton.setPadding(7, 5, 7, 5);
		GameEngine.setBackground(closeText, drawableButton);
		closeText.setClickable(true);
		closeText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				game.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (touchLocked)
							return;
						touchLocked = true;
						// Slides the whole banner up by 100 (landscape) or 150 (portrait) scaled
						// px over 500 ms, mirroring the slide-in in show().
						TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
								(((game.isLandscape ? -100 : -150) * game.viewTransform.scale)));
						anim.setDuration(500);
						anim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// The next entry is loaded only after at least one full slide-in.
								// A different app then replaces this banner on a later show().
								if (displayCount > 0)
									loadIcon();
							}
						});
						// closeText sits in a RelativeLayout row inside topLayout. Either parent
						// may already be gone if the banner was torn down meanwhile.
						RelativeLayout row = (RelativeLayout) v.getParent();
						if (row == null)
							return;
						FrameLayout parent = (FrameLayout) row.getParent();
						if (parent == null)
							return;
						parent.startAnimation(anim);
						parent.setVisibility(View.INVISIBLE);
					}
				});
				return true;
			}
		});
	}

	/**
	 * Shared by both banner animations. It is set when teardown or hideNewAppIcon interrupts a
	 * slide-in, so that animation's end callback leaves the counters untouched, and it is reset
	 * just before each new slide-in.
	 */
	private boolean animationCancelled;

	public void show() {
		DebugLog.log("TitleUpperView show");

		// アイキャッチ（状況により無効化の場合あり）
		if (!game.debugFlags.productName.equals("starVanisherUUUM")) {

			// setupAdIcons must run before showIconView so that the network views exist.
			// runOnUiThread runs its task at once on the UI thread but only queues it from any
			// other thread.
			setupAdIcons();
			showIconView();
		} else {
			System.out.println("icon出さない");
		}

		// アイコン上部広告１
		if (DebugFlags.enabled)
			showCount = 100;
		DebugLog.log("TitleUpperView iconView", readyToLoad, iconView, showCount, countMax);
		// The banner waits for iconView, so on this call it can appear only if loadIcon found the
		// drawable cached and setIcon ran synchronously.
		if (readyToLoad && iconView == null)
			loadIcon();

		// showCount advances only while an icon exists. Debug builds set it to 100 above, so it
		// passes countMax at once.
		if (iconView != null && ++showCount >= countMax) {

			// 別広告を出すときは以前のものを消す
			if (topLayout != null
					&& !iconView.appName.equals(lastAppName)) {
				// A different app has replaced iconView, so the old banner is detached and
				// emptied. The cancelled flag keeps its interrupted slide-in from counting as a
				// display.
				FrameLayout parent = (FrameLayout) topLayout.getParent();
				if (parent != null)
					parent.removeView(topLayout);
				topLayout.removeAllViews();
				animationCancelled = true;
				topLayout.clearAnimation();
				topLayout = null;
			}
			lastAppName = iconView.appName;

			// レイアウト構成
			DebugLog.log("TitleUpperView topLayout?", topLayout);
			// Same app as last time: the existing layout is reused and only made visible again
			// before the slide-in below.
			if (topLayout != null) {
				topLayout.setVisibility(View.VISIBLE);
			} else {
				topLayout = new FrameLayout(game.activity);
				topLayout.setPadding(0, 0, 0, 0);
				topLayout.setLayoutParams(new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP
								| Gravity.LEFT));
				// Base height in unscaled px. The black backing row is this plus 60, for example
				// 105 times scale in portrait, across the full screen width.
				float height = 45;
				if (game.isLandscape)
					height = 25;
				RelativeLayout layout = new RelativeLayout(game.activity);
				layout.setPadding(0, 0, 0, 0);
				layout.setLayoutParams(new LinearLayout.LayoutParams(
						GameEngine.screenWidth,
						(int) ((height + 60) * game.viewTransform.scale)));
				layout.setBackgroundColor(Color.argb(230, 0, 0, 0));
				layout.setClickable(true);
				topLayout.addView(layout);

				// Each pair gives the left and top padding, in unscaled px, of the caption, the
				// title and the description, in that order.
				float[][] posArr;
				// landscape
				if (game.isLandscape)
					posArr = new float[][] { new float[] { 70, 2 },
							new float[] { 80, 14 }, new float[] { 95, 44 } };

				// portrait
				else
					posArr = new float[][] { new float[] { 72, 10 },
							new float[] { 80, 38 }, new float[] { 10, 72 } };

				// テキスト以外の部分

				iconView.setVisibility(View.VISIBLE);
				iconView.setPadding(
						(int) (10 * game.viewTransform.scale),
						(int) (10 * game.viewTransform.scale), 0, 0);
				iconView.setLayoutParams(new LinearLayout.LayoutParams(
						(int) (70 * game.viewTransform.scale),
						(int) (70 * game.viewTransform.scale)));
				topLayout.addView(iconView);

				TextView tv = new TextView(game.activity);
				tv.setPadding(
						(int) (posArr[0][0] * game.viewTransform.scale),
						(int) (posArr[0][1] * game.viewTransform.scale), 0,
						0);
				tv.setText(GameEngine.isJapanese ? "←サンプル工房無料ゲーム♪"
						: "←サンプル工房 Free Game!");
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (11 * game.viewTransform.scale));
				topLayout.addView(tv);

				titleText.setPadding(
						(int) (posArr[1][0] * game.viewTransform.scale),
						(int) (posArr[1][1] * game.viewTransform.scale), 0, 0);
				topLayout.addView(titleText);

				descText.setPadding(
						(int) (posArr[2][0] * game.viewTransform.scale),
						(int) (posArr[2][1] * game.viewTransform.scale), 0, 0);
				topLayout.addView(descText);

				// closeText may still belong to a row from an earlier layout. Emptying that row
				// detaches it, because addView rejects a view that already has a parent.
				RelativeLayout row = (RelativeLayout) closeText.getParent();
				if (row != null)
					row.removeAllViews();
				row = new RelativeLayout(game.activity);
				// The left padding pushes the close button to the right edge: with screenWidth
				// 1080 and a 40 px text size, it starts at 920.
				row.setPadding(
						(int) (GameEngine.screenWidth - (closeText.getTextSize() * 4)),
						(int) (8 * game.viewTransform.scale), 0, 0);
				row.addView(closeText);
				topLayout.addView(row);

				game.rootLayout.addView(topLayout);
				DebugLog.log("TitleUpperView topLayout", topLayout);

				// ポップアップ
				if (game.debugFlags.noAds) {
					// The popup runs only when the noAds flag is set, no other dialog is up, and
					// the app name has not been offered yet. Its positive button opens the same
					// link that the banner icon opens.
					if (!game.prefStore.isDialogShowing()
							&& !shownAppNames.contains(iconView.appName)) {
						shownAppNames.add(iconView.appName);
						game.prefStore
								.showDialog(new SystemHelper.ChoiceDialog(
										"☆ オススメゲーム！ ☆",
										titleText.getText().toString() + "\n\n"
												+ descText.getText().toString()
												+ "\n", " 今すぐ遊ぶ!!", "とじる", null) {

									@Override
									public void onPositive() {
										game.prefStore.openUrl(iconView.imagePath);
									}
								});
					}
				}
			}

			// アニメーション
			animationCancelled = false;
			TranslateAnimation anim = new TranslateAnimation(0, 0,
					(((game.isLandscape ? -100 : -150) * game.viewTransform.scale)), 0);
			anim.setDuration(1000);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Skips the bookkeeping for an interrupted slide-in. Otherwise the next
					// showing needs one more show() call, up to limitCount, and the raised
					// countMax is saved for later runs.
					if (animationCancelled)
						return;

					showCount = 0;
					countMax++;
					if (countMax > limitCount)
						countMax = limitCount;
					game.prefStore.setIntPref("TitleUpperView",
							"countMax", countMax);

					displayCount++; // 表示回数を増やす
				}

			});
			topLayout.startAnimation(anim);
			touchLocked = false;
		}
	}

	public boolean isShowing() {
		if (topLayout != null)
			return topLayout.getVisibility() == View.VISIBLE ? true : false;
		return false;
	}

	/**
	 * Hides the banner rather than removing it, so a later show() can reuse the same layout, and
	 * takes the eye-catch icon off screen.
	 */
	public void hideNewAppIcon() {
		if (topLayout != null) {
			topLayout.setVisibility(View.INVISIBLE);
			animationCancelled = true;
			topLayout.clearAnimation();
		}
		removeIconView();
	}

	// アイキャッチ広告
	private FrameLayout iconFrame = null;
	/**
	 * Holds centerX, centerY, startX and startY in unscaled px. The icon rests at start and flies
	 * in from center.
	 */
	private float[] iconOffset = new float[4];
	private boolean unusedFlag = false;
	/**
	 * Set once setupAdIcons has built an IMOBILE view; showIconView then calls ImobileSdkAd.start
	 * whenever that network wins the draw.
	 */
	private boolean imobileShown = false;
	private boolean adfuriLoaded = false;

	public void setIconOffset(float centerX, float centerY, float startX,
			float startY) {
		iconOffset[0] = centerX;
		iconOffset[1] = centerY;
		iconOffset[2] = startX;
		iconOffset[3] = startY;
	}

	public boolean isPending() {
		return (iconFrame != null);
	}

	public void showIconView() {
		// ネットワーク選択
		String network = chooseIconNetwork();
		DebugLog.logAll("showIconView", network);
		if (network == null)
			return;

		if (network.equals("IMOBILE") && imobileShown)
			ImobileSdkAd.start(game.debugFlags.imobileIconSpotId);

		// アニメーション
		TranslateAnimation anim = new TranslateAnimation((iconOffset[0] - iconOffset[2]) * game.viewTransform.scale, 0,
				(iconOffset[1] - iconOffset[3]) * game.viewTransform.scale, 0);
		// The translation starts at (center - start) scaled and ends at 0, so the icon flies from
		// the center point to its resting place. With center (240, 400), start (10, 20) and scale
		// 2, it begins 460 px right of and 760 px below that place. iconFrame is set here because
		// a network is returned only after the frame is built.
		anim.setDuration(1000);
		iconFrame.startAnimation(anim);
	}

	private String chooseIconNetwork() {
		if (game.debugFlags.noAds)
			return null;

		// 合計を計算
		int total = 0;
		// Only entries that have a view count toward the total, and entries of type "ad" drop out
		// while adManager is paused. The loop below applies the same filter.
		for (AdIcon icon : game.selfAdIcons) {
			if (icon.view != null
					&& !(icon.type.equals("ad") && game.adManager.paused))
				total += icon.priority;
		}

		// ランダムに選ぶ
		for (AdIcon icon : game.selfAdIcons) {
			if (icon.view == null)
				continue;
			if (icon.type.equals("ad") && game.adManager.paused)
				continue;
			if (total <= 0)
				continue;

			// Single-pass weighted draw. With priorities 3 and 1, the total is 4 and the first
			// entry wins on a draw below 3. Otherwise the total drops to 1, and the second entry
			// wins on a draw below 1.
			if (game.prefStore.randomInt(total) < icon.priority) {
				// 選ばれたアイコンを表示
				View view = icon.view;
				// Re-arms the tap handler so that a reshown AdImageView opens its link again.
				if (view instanceof AdImageView) {
					((AdImageView) view).clicked = false;
				}
				// Takes down any earlier frame, which frees this view for the addView below.
				removeIconView();
				iconFrame = new FrameLayout(game.activity);
				iconFrame.setLayoutParams(new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				// The outer frame fills the root, and its padding places the icon at the start
				// offset. The inner 70 scaled px square holds the ad view on a black backing with
				// per-network padding.
				iconFrame.setPadding(
						(int) (iconOffset[2] * game.viewTransform.scale),
						(int) (iconOffset[3] * game.viewTransform.scale), 0, 0);
				FrameLayout layout = new FrameLayout(game.activity);
				layout.setLayoutParams(new FrameLayout.LayoutParams(
						(int) (70 * game.viewTransform.scale),
						(int) (70 * game.viewTransform.scale)));
				layout.setBackgroundColor(Color.BLACK);
				layout.setPadding(
						icon.network.equals("AST") ? (int) (0.20000076f * game.viewTransform.scale)
								: (int) (5 * game.viewTransform.scale),
						(int) (5 * game.viewTransform.scale),
						(int) (5 * game.viewTransform.scale),
						(int) (5 * game.viewTransform.scale));
				if (icon.network.equals("IMOBILE"))
					layout.setPadding(0,
							(int) (5 * game.viewTransform.scale),
							(int) (5 * game.viewTransform.scale), 0);
				if (icon.network.equals("ADFURI")) {
					layout.setPadding(0,
							(int) (2 * game.viewTransform.scale), 0, 0);
					// The ADFURI view is resumed and rotated here and paused again in
					// removeIconView.
					AdfurikunLayout adfurikun = (AdfurikunLayout) view;
					adfurikun.startRotateAd();
					adfurikun.onResume();
					adfurikun.nextAd();
				}
				layout.addView(view);
				iconFrame.addView(layout);
				iconFrame
						.addView(
								new AdLabelView(game, "ad", "[a]" + game.debugFlags.appTag, "icon" + icon.network + "_99"),
								new FrameLayout.LayoutParams((int) (70 * game.viewTransform.scale),
										(int) (70 * game.viewTransform.scale)));
				game.rootLayout.addView(iconFrame);
				DebugLog.logAll("_initIconView");
				return icon.network;
			} else {
				// Removing a losing entry's weight keeps the remaining weights summing to total.
				total -= icon.priority;
			}
		}
		return null;
	}

	private void removeIconView() {
		DebugLog.logAll("_deleteIconView");
		// Does nothing when no frame exists, so ADFURI views are paused only when a frame was
		// actually taken down.
		if (iconFrame != null) {
			FrameLayout frame = (FrameLayout) iconFrame.getParent();
			if (frame != null)
				frame.removeView(iconFrame);
			// Emptying the inner layout detaches the ad view, so chooseIconNetwork can add it to a
			// new frame without a parent conflict.
			FrameLayout layout = (FrameLayout) iconFrame.getChildAt(0);
			if (layout != null)
				layout.removeAllViews();
			iconFrame.removeAllViews();
			iconFrame = null;
			for (AdIcon icon : game.selfAdIcons) {
				if (icon.network.equals("ADFURI") && icon.view != null) {
					((AdfurikunLayout) icon.view).onPause();
				}
			}
		}
	}

	private void setupAdIcons() {
		if (game.debugFlags.noIcons || game.debugFlags.noAds)
			return;

		game.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (AdIcon icon : game.selfAdIcons) {

					// アイコン設定
					if (DebugFlags.enabled && icon.network.equals("IMOBILE"))
						icon.priority = 999999;
					// Debug builds give IMOBILE a weight that dominates the draw. Entries with
					// priority 0 get no view here, though a view set earlier stays.
					if (icon.priority == 0)
						continue;

					// アイモバイル
					if (icon.network.equals("IMOBILE") && game.debugFlags.imobileIconSpotId.length() > 0) {
						// A fresh IMOBILE container is built and filled on every call, replacing
						// any earlier view in the entry.
						System.out.println("setAdIcon IMOBILE");
						imobileShown = true;
						icon.view = new FrameLayout(game.activity);
						ImobileIconParams iconParams = new ImobileIconParams();
						iconParams.setIconNumber(1);
						iconParams.setIconSize(60);
						iconParams.setIconTitleFontColor("#FFAA00");
						iconParams.setIconTitleShadowEnable(true);
						ImobileSdkAd.showAd(game.activity,
								game.debugFlags.imobileIconSpotId,
								(FrameLayout) icon.view, iconParams);
						if (game.sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
							icon.view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					}

					// アドフリくん
					if (icon.network.equals("ADFURI") && game.debugFlags.adfuriAppKey.length() > 0) {
						// Only the first ADFURI entry with a key gets a view. Later calls keep
						// that view and skip.
						if (adfuriLoaded)
							continue;
						adfuriLoaded = true;
						AdfurikunLayout adfurikun = new AdfurikunLayout(
								game.activity);
						adfurikun.setAdfurikunAppKey(game.debugFlags.adfuriAppKey);
						adfurikun
								.setTransitionType(-2);
						icon.view = adfurikun;
					}
				}
			}
		});
	}
}
