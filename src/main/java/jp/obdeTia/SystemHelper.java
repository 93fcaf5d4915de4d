/*
 * Collects the game's platform helpers: random numbers and point rotation, an in-game queue of
 * choice dialogs, a counted loading spinner, sharing and link opening through intents, encoded
 * save files and preferences, zip extraction, text dialogs and HMAC signing. Most methods reach
 * the platform through game.activity, and those that touch views post their work with
 * runOnUiThread. A save goes through toFileName, then openWriter or openReader, then
 * writeEncodedInt/readEncodedInt or writeString/readString, then closeWriter or closeReader. This
 * class only queues ChoiceDialog objects and never calls their onPositive, onNegative or onNeutral
 * callbacks itself.
 */
package jp.obdeTia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SystemHelper {

	/**
	 * Engine that owns the activity, the engine-wide flags and the other subsystems this helper
	 * calls.
	 */
	GameEngine game;

	/**
	 * Taken from game.debugFlags in the constructor, so both names refer to the same flags object.
	 */
	DebugFlags settings;

	/**
	 * Created and dismissed only inside UI-thread runnables. Null means no spinner is showing.
	 */
	private ProgressDialog loadingDialog;

	/**
	 * Twenty entries. Indices 0 to 2 are empty arrays, and the rest hold four ints each.
	 */
	public int[][] spriteRects = new int[][] {
			new int[0],
			new int[0],
			new int[0],
			new int[] {20,10,10,10},
			new int[] {286,310,188,100},
			new int[] {1,209,241,100},
			new int[] {1,310,284,100},
			new int[] {286,411,188,100},
			new int[] {243,209,241,100},
			new int[] {1,411,284,100},
			new int[] {290,1,52,14},
			new int[] {1,1,100,36},
			new int[] {101,1,50,36},
			new int[] {101,1,187,36},
			new int[] {1,37,100,10},
			new int[] {101,37,50,10},
			new int[] {101,37,187,10},
			new int[] {1,47,100,36},
			new int[] {101,47,50,36},
			new int[] {101,47,187,36},
	};

	/**
	 * In-game dialogs. The head is the oldest entry, and head.prev is the node that showDialog and
	 * attachItem treat as the newest.
	 */
	public GameEngine.ListHead<ChoiceDialog> dialogQueue
	= new GameEngine.ListHead<ChoiceDialog>();

	public boolean shareEnabled = true;

	public SystemHelper(GameEngine game) {
		this.game = game;
		settings = game.debugFlags;
	}

	/**
	 * Math.random() lies in [0,1), so the cast gives 0..n-1. For example, n = 6 and a draw of 0.99
	 * gives 5.94, which becomes 5. A negative n gives values from n+1 to 0.
	 */
	public int randomInt(int n) {
		// [0..n-1]の乱数を生成

		if(n == 0) return 0;

		return (int) ((Math.random() * n) % n);
	}
	/**
	 * Truncates toward zero before drawing, so 2.9f behaves as 2.
	 */
	public int randomInt(float n) {
		return randomInt((int)n);
	}

	public float distance(GameEngine.TouchPoint p1,GameEngine.TouchPoint p2)
	{ return distance(p1.x, p1.y, p2.x, p2.y); }

	public float distance(float x1, float y1, float x2,float y2)
	{ return AdServerRequest.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2));}

	/**
	 * Converts p to polar form around the pivot (x, y), adds addAngle in radians, then converts
	 * back, so the distance to the pivot is kept. For example, p = (1,0) around (0,0) with
	 * addAngle π/2 lands at about (0,1).
	 */
	public void rotatePoint(GameEngine.TouchPoint p, float x, float y, float addAngle)
	{
		float a = (float)(addAngle + Math.atan2(p.y - y, p.x - x));
		float r = AdServerRequest.sqrt ( (p.x - x)*(p.x - x) + (p.y - y)*(p.y - y) );

		p.x = r*AdServerRequest.cos(a) + x;
		p.y = r*AdServerRequest.sin(a) + y;
	}

	// points : 4つの点の x, y を交互に並べた配列
	public void rotatePoints(float[] points, float x, float y, float addAngle)
	{
		// Requires at least 8 floats. Each pass rotates one x,y pair in place, in the same way as
		// rotatePoint.
		int p;
		for( int e = 0; e < 4; e++)
		{p = e*2;
		float a = (float)(addAngle + Math.atan2(points[p+1] - y, points[p] - x));
		float r = AdServerRequest.sqrt ( (points[p] - x)*(points[p] - x) + (points[p+1] - y)*(points[p+1] - y) );

		points[p  ] = r*AdServerRequest.cos(a) + x;
		points[p+1] = r*AdServerRequest.sin(a) + y;
		}
	}

	/**
	 * True while any dialog is queued, including dialogs that were added closed.
	 */
	public boolean isDialogShowing() {
		return (dialogQueue.head != null);
	}

	public abstract static class ChoiceDialog extends GameEngine.ListNode<ChoiceDialog> {
		public void onPositive() {}
		public void onNegative() {}
		public void onNeutral() {}

		public String title, message;
		public String[] buttonLabels = new String[3];
		public boolean closed = false, locked = false;
		public int[] buttonStyles = new int[3];
		public int choice = 0, startIndex = -1, pressedIndex = -1;
		public int offsetX = 0, offsetY = 0;
		public int mode = 0, alpha = 125, target = -1;
		public int hoverIndex = -1;
		public float[] angles = new float[3];
		public float[] speeds = new float[3];
		public float[] scales = new float[3];
		public float zoom = 1, rotation = 0, scrollY = 0;
		public String iconName = null;
		public GameEngine.ListHead<DialogItem> items = new GameEngine.ListHead<DialogItem>();

		public ChoiceDialog(String title, String message,
				String button1, String button2, String button3) {
			this.title = title;
			this.message = message;
			buttonLabels[0] = button1;
			buttonLabels[1] = button2;
			buttonLabels[2] = button3;

			initButtons();
		}


		/**
		 * Counts the buttons from the labels. A third label means 3, whatever the second is. A
		 * null second label means 1. Otherwise the count is 2. The styles become 7 - n, so 3, 2
		 * and 1 buttons give style 4, 5 and 6. mode -1 and rotation 3.5 are the starting values
		 * for each new dialog.
		 */
		void initButtons() {
			mode = -1;
			rotation = 3.5f;
			int n = 2;
			if(buttonLabels[2] != null) n = 3;
			else if(buttonLabels[1] == null) n = 1;

			for(int i=0;i<3;i++) {
				buttonStyles[i] = 7-n;
				if(GameEngine.minScale < GameEngine.maxScale && n==3) buttonStyles[i]=4;
			}
		}




		/**
		 * Extra content hung on a dialog by attachItem. finish() only raises the done flag, and
		 * whatever walks the items list acts on it.
		 */
		public static abstract class DialogItem extends GameEngine.ListNode<DialogItem> {
			public String name;
			public boolean done = false;
			protected float scaleX = 1, scaleY = 1;
			public DialogItem(String name) {
				this.name = name;
			}
			public void finish() {
				done = true;
			}
		}

	}

	/**
	 * A one-button dialog with an empty anonymous subclass, so pressing the button does nothing
	 * beyond what the queue's owner does.
	 */
	public ChoiceDialog showMessage(String title, String message) {
		return showDialog(new ChoiceDialog(
				title, message, "ＯＫ", null, null){
		});
	}
	public ChoiceDialog showDialog(ChoiceDialog choice) {
		// 既にダイアログを出しているときは、新しいダイアログを閉じた状態で追加する
		if(dialogQueue.head != null) {
			// Clears press and target state on the newest queued dialog so that it does not act on
			// input meant for the new one.
			dialogQueue.head.prev.pressedIndex = -1;
			dialogQueue.head.prev.target = -1;
			choice.closed = true;
		}

		GameEngine.addNode(choice, dialogQueue);

		return choice;
	}
	/**
	 * Does nothing when no dialog is queued. Otherwise the item goes to the newest dialog, not the
	 * one at the head.
	 */
	public void attachItem(ChoiceDialog.DialogItem item) {
		if(dialogQueue.head != null)
			GameEngine.addNode(item, dialogQueue.head.prev.items);
	}

	/**
	 * Korean and Japanese are checked before the English fallback. The message is queued like any
	 * other in-game dialog.
	 */
	public void showNetworkError() {
		if(GameEngine.isJapanese) {
			showMessage("エラー", "ネットワークに接続できませんでした");
		}
		else if(GameEngine.isKorean) {
			showMessage("에러",  "네트워크에 접속되지 않습니다");
		}
		else {
			showMessage("error", "Could not connect to the Network");
		}
	}


	/**
	 * One string per outstanding showLoading call. The spinner stays up while the list is
	 * non-empty.
	 */
	private ArrayList<String> pendingIds = new ArrayList<String>();
	private int idCounter = 0;

	public int getPendingCount() { return pendingIds.size(); }
	/**
	 * Returns the id to pass to hideLoading. Only the call that makes the list size 1 schedules
	 * the spinner, so nested calls just add ids. Inside the runnable, the size is checked again
	 * because hideLoading may have emptied the list, or other ids may have been added, before the
	 * UI thread runs it.
	 */
	public synchronized int showLoading() {
		pendingIds.add( ""+(++idCounter) );
		if(pendingIds.size() == 1) {
			// UIスレッドで表示
			game.activity.runOnUiThread(new Runnable() {
				public void run() {
					if(loadingDialog != null) return;
					// 出す直前にもう一度チェック
					if(pendingIds.size() != 1) return;

					loadingDialog = new ProgressDialog(game.activity);
					if(pendingIds.size() == 0) {loadingDialog = null; return;};
					loadingDialog.setCancelable(false);
					loadingDialog.setCanceledOnTouchOutside(false);
					loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(
								DialogInterface dialog, int keyCode, KeyEvent event) {
							// 戻るボタンを無視する
							if (keyCode == KeyEvent.KEYCODE_BACK
									&& event.getAction()
									== KeyEvent.ACTION_UP) {
								// Consuming the back key on release, together with
								// setCancelable(false), keeps the spinner up until hideLoading.
								return true;
							}
							return false;
						}
					});
					loadingDialog.show();
				}
			});

		}
		return idCounter;
	}
	/**
	 * An unknown or already stopped id changes nothing. The dialog is dismissed only when no ids
	 * remain, on the UI thread, where showLoading makes it.
	 */
	public synchronized void hideLoading(int id) {
		// remove(Object) matches by string value, so hideLoading(3) removes the entry "3" that
		// showLoading produced.
		pendingIds.remove(""+id);
		if(pendingIds.size() == 0) {
			game.activity.runOnUiThread(new Runnable() {
				public void run() {
					if(loadingDialog != null) loadingDialog.dismiss();
					loadingDialog = null;
				}
			});
		}
	}


	/**
	 * Neither list is read or written in this class.
	 */
	ArrayList<String> pendingKeys = new ArrayList<String>();
	ArrayList<String> sentKeys = new ArrayList<String>();
	// 画像付きシェア
	public void sendCardBitmap(String name) {
		String imgPath = game.activity.getFilesDir() + "/" + name + ".png";

		openUrl("line://msg/image" + imgPath);

		DebugLog.log("addLineImage", name, "line://msg/image" + imgPath);

		// Two analytics events are sent for each share: one to the account in lineAccountId and
		// one tagged with appTag.
		GameEngine.sendEvent(game.activity,game.debugFlags.lineAccountId,"system","social","line_card");
		GameEngine.sendEvent(game.activity,"UA-00000000-0","social","[a]"+game.debugFlags.appTag,"line_card");

	}

	public void shareText(String message) {
		// Null becomes an empty string so that only the fixed suffix is shared. The message is
		// placed as given in front of a fixed, already percent-encoded suffix chosen by language.
		if(message == null) message = "";


		openUrl(
				"line://msg/text/?"+(GameEngine.isJapanese ?
						message + "%E3%82%B5%E3%83%B3%E3%83%97%E3%83%AB%E3%82%B9%E3%82%BF%E3%82%B8%E3%82%AA%20%28%EF%BD%80%28%28%E3%82%A8%29%C2%B4%29%E3%82%9E%E3%81%8A%E3%82%82%E3%81%97%E3%82%8D%E3%82%B2%E3%83%BC%E3%83%A0%21%20iPhone%20%26%20Android%0Astudio.example%2FshareJ"
										: message + "SAMPLE%20STUDIO%20%28%ef%bd%80%28%28%e3%82%a8%29%c2%b4%29%e3%82%9eFREE%20GAME%21%20iPhone%20%26%20Android%0d%0astudio%2eexample%2fshareE"

										)
				);

		GameEngine.sendEvent(game.activity,game.debugFlags.lineAccountId,"system","social","line");
		GameEngine.sendEvent(game.activity,"UA-00000000-0","social","[a]"+game.debugFlags.appTag,"line");
	}
	public void setTweetText(String message) {
		// game.title is the text that shareToFacebook does not use and shareToTwitter sends. The
		// footer depends first on iaigiriBuild together with the package name, then on the
		// language. The Korean and default branches append the same text.
		game.title = message +"\n\n";
		if(settings.iaigiriBuild && game.packageName.indexOf("iaigiriheroap") != -1) game.title += "サンプルスタジオ\nstudio.example/twitterPRiai.html";
		else if(GameEngine.isJapanese) game.title += "サンプルスタジオ\nstudio.example/twitterPRj.html";
		else if(GameEngine.isKorean) game.title += "WebSite\nstudio.example/twitterPRe.html";
		else game.title += "WebSite\nstudio.example/twitterPRe.html";
	}

	public void shareToFacebook() {
		// Targets the Facebook app package directly. If nothing resolves, the website is opened
		// instead.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, game.debugFlags.facebookText);
		intent.setPackage("com.facebook.katana");

		if(canResolve(intent)) {
			
			// With auBuild set, the user confirms first, and the intent starts only from
			// onPositive.
			if(game.debugFlags.auBuild) {
				showDialog(new ChoiceDialog(
						"外部サイトへアクセスしますか？",
						"＊ここから先は\nauスマートパス外です", "はい", "いいえ", null){
					@Override
					public void onPositive() {
						game.activity.startActivity(intent);
					}
				});
			} else {
				game.activity.startActivity(intent);
			}
		}
		else openUrl("https://www.facebook.com/");
	}


	// 画像付きTwitterシェア（ネイティブシェア）
	public void shareToTwitter(String cardName) {
		// 1 means a text-only share. A card adds 1 plus the number left after removing "gkc", so
		// "gkc5" gives 1 + 1 + 5 = 7. A remainder that is not an integer throws
		// NumberFormatException before any intent is sent.
		game.twitterState = 1;
		String imgPath = null;
		if(cardName != null) {
			imgPath = game.activity.getFilesDir() + "/" + cardName + ".png";
			game.twitterState += 1+Integer.parseInt(cardName.replaceAll("gkc",""));
		}

		Intent i = new Intent();
		i.setAction(Intent.ACTION_SEND);
		i.setPackage("com.twitter.android");
		// The PNG type and stream extra are set only for card shares. A text-only share has no
		// type set.
		if(imgPath != null) i.setType("image/png");
		i.putExtra(Intent.EXTRA_TEXT, game.title);
		if(imgPath != null) i.putExtra(Intent.EXTRA_STREAM, Uri.parse(imgPath));
		try {
			game.activity.startActivity(i);
		}
		catch (Exception e) {
			// Twitterがインストールされていない場合
			if(cardName != null) {
				game.twitterState = -1;
				String msg = "To tweet an image\n"+
						"you must have the official twitter app";
				String positiveMsg = "download";
				String negativeMsg = "cancel";
				if(GameEngine.isJapanese) {
					msg = "画像をツイートするには\n公式twitterアプリが必要です";
					positiveMsg = "ＤＬする";
					negativeMsg = "キャンセル";
				}
				showDialog(new ChoiceDialog(
						null,msg,positiveMsg,negativeMsg, null){
					@Override
					public void onPositive() {
						openUrl("https://play.google.com/store/apps/details?id=com.twitter.android");
					}
				});
			}
			else {
				openUrl("https://twitter.com/intent/tweet?text=" + Uri.encode(game.title));
			}
		}
	}

	public void shareTweet() {
		shareToTwitter(null);
	}


	/**
	 * True only when some activity matches in the default category. A null list is treated as no
	 * match.
	 */
	public boolean canResolve(Intent i) {
		List<ResolveInfo> list = game.activity.getPackageManager()
				.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);

		return (list == null) ? false : (list.size() > 0);
	}

	Toast toast = null;
	private String lastMessage = null;
	private int lastIndex = -1;
	/**
	 * Everything runs on the UI thread because it may start activities or build dialogs. If any
	 * activity can view the URL, an analytics event is sent. Under auBuild, a confirmation is
	 * asked first unless the URL contains one of the two allowed markers. If nothing can handle
	 * the URL, a failure message is shown, with a separate wording for line: URLs.
	 */
	public void openUrl(final String url) {
		game.activity.runOnUiThread(new Runnable() {
			public void run() {
				PackageManager pm = game.activity.getPackageManager();
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				// Sets the new-task flag on the view intent.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				if (pm.queryIntentActivities(intent, 0).size()>0) {
					GameEngine.sendEvent(game.activity,"UA-00000000-0","web","[a]"+game.debugFlags.appTag,url);

					if(game.debugFlags.auBuild &&
							url.indexOf("au-market")==-1 &&
							url.indexOf("auone")==-1) {
						String msg = "外部サイトへアクセスしますか？";
						// Only this exact URL gets the site-specific question. All other external
						// URLs get the generic one.
						if(url.equals("http://studio.example/sp.html")) {
							msg = "サンプルスタジオwebサイト\nにアクセスしますか？";
						}
						showDialog(new ChoiceDialog(
								msg,
								"＊ここから先は\nauスマートパス外です", "はい", "いいえ", null){
							@Override
							public void onPositive() {
								game.activity.startActivity(intent);
							}
						});
					}
					else {
						game.activity.startActivity(intent);
					}
				}
				else {

					// Any scheme other than line: gets the generic failure message, and the Korean
					// and default branches show the same text.
					if(url == null || !url.startsWith("line:") ) {
						if(GameEngine.isJapanese) {
							game.prefStore.showMessage("ウェブサイトを開けませんでした", "しばらくしてから再度お試しください");
						}
						else if(GameEngine.isKorean) {
							game.prefStore.showMessage("cannot conect web site", "sorry,please try again later");
						}
						else {
							game.prefStore.showMessage("cannot conect web site", "sorry,please try again later");
						}
					} else {
						game.prefStore.showMessage("LINEを開けませんでした", "申し訳ございません\nLINEのバージョンが\n古い可能性がございます\n\n最新のバージョンにして\nもう一度お試しください");
					}
				}
			}
		});
	}

	/**
	 * The path is getFilesDir() + "/saveData_system/" + key (toFileName). The method returns
	 * null if the file cannot be opened. The write helpers then fail inside their
	 * own catch, and closeWriter ignores null.
	 */
	public CacheOutputStream openWriter(String key) {
		key = toFileName(key);


		try {
			CacheOutputStream out = new CacheOutputStream(new DataOutputStream(
					new FileOutputStream(
							game.activity.getApplicationContext().getFilesDir() + key
							)));
			return out;
		} catch (Exception e) {
			DebugLog.log("Exception", e);
			return null;
		}

	}
	/**
	 * Each save replaces the whole file, because FileOutputStream truncates. If openWriter returns
	 * null, writeEncodedInt fails inside its own catch.
	 */
	public void saveInt(String key, int i) {
		CacheOutputStream out = openWriter(key);
		writeEncodedInt(i, out);
		closeWriter(out);
	}
	/**
	 * value.length() counts UTF-16 units, matching the two bytes per char that writeChars writes.
	 */
	public void saveString(String key, String value) {
		CacheOutputStream out = openWriter(key);
		writeString(value, out);
		closeWriter(out);
	}
	/**
	 * Arguments are taken as key, value pairs. An odd trailing key has no value and is skipped.
	 */
	public void saveStrings(String... keysAndValues) {
		for(int i=0;i+1<keysAndValues.length;i+=2) saveString(keysAndValues[i], keysAndValues[i+1]);
	}
	/**
	 * Returns null when the file is missing or cannot be opened. Unlike openWriter, it does not
	 * log the failure.
	 */
	public CacheInputStream openReader(String key) {
		key = toFileName(key);

		try {

			CacheInputStream in = new CacheInputStream(new DataInputStream(
					new FileInputStream(
							game.activity.getApplicationContext().getFilesDir() + key
							)));
			return in;
		} catch (Exception e) {
			return null;
		}

	}
	/**
	 * Null means the file is missing, the keys are disabled, the record failed its checksum, or
	 * reading ended early.
	 */
	public Number loadNumber(String key) {
		CacheInputStream in = openReader(key);
		if(in != null) {
			Number n = null;

			n = readEncodedInt(in);

			closeReader(in);
			return n;
		} else return null;
	}
	/**
	 * Null when the file is missing or reading fails.
	 */
	public String loadString(String key) {
		CacheInputStream in = openReader(key);
		if(in != null) {
			String value = readString(in);
			closeReader(in);
			return value;
		} else return null;
	}



	/**
	 * Writes the value as a single record, or as two records when it is large.
	 */
	public void writeEncodedInt(int _i, CacheOutputStream out) {
		writeEncodedInt(_i, 0, out);
	}
	public void writeEncodedInt(int _i,  int shiftCount, CacheOutputStream out) {
		// Both keys at -1 disable encoding, so nothing is written and the file stays empty.
		if(settings.keyA == -1 && settings.keyB == -1) return;
		try {
			// 8桁以上の値は上位桁を先に書き出す
			if(_i >= 10000000 || _i <= -10000000) {
				writeEncodedInt(_i / 1000000, shiftCount + 1, out);
				_i = _i % 1000000;
			}

			out.writeInt(shiftCount); // Shift

			int[] key = new int[4];
			int dummy;
			if(_i < 0) {
				// The sign travels in the dummy field: 0..9999 for zero or positive values,
				// 10000..19999 for negative ones. The digits that follow are always those of the
				// absolute value.
				dummy = randomInt(10000) + 10000;
				_i *= -1;
			} else {
				dummy = randomInt(10000);
			}
			out.writeInt(dummy); // dummy (10000以上は負数)

			int j, k, digit;
			// key[0] keeps the digit count, so a leading digit that maps to 0 is still restored.
			// Each decimal digit is shifted by keyA modulo 10 in place. With keyA = 3, the value
			// 507 becomes 830.
			key[0] = Integer.toString(_i).length(); // size
			k = 0;
			for(j = 0, digit = 1; j < key[0]; j++, digit *= 10)
			{ k += (_i % 10 + settings.keyA) % 10 * digit; _i /= 10; }
			// The shifted value is XORed with keyB and then mixed digit by digit. key[3] holds the
			// mixed value k, and key[2] holds i + k. readEncodedInt works back from those two
			// fields.
			int i = settings.keyB ^ k;
			key[1] = Integer.toString(i).length(); // size
			for(j = 0, digit = 1; j < key[1] - 1; j++) digit *= 10;
			int rest = i;
			k = 0;
			for(j = 0; j < key[1] / 2; j++, digit /= 10)
			{ k += (rest % 10 + i / digit % 10) % 10 * digit; rest /= 10; }
			k += i % (digit * 10) + i;
			key[2] = i + k;
			key[3] = k;
			String ckey = "" + key[0] + key[1] + key[2] + key[3];
			int checksum = 0;
			// 末尾の桁から、偶数番目は3倍して合計する
			for(j = 0; j < ckey.length(); j++) {
				int pos = ckey.length() - j;
				try {
					if(j % 2 == 0)
						checksum += Integer.valueOf(ckey.substring(pos - 1, pos)) * 3;
					else
						checksum += Integer.valueOf(ckey.substring(pos - 1, pos));
				} catch (NumberFormatException e) {}
			}
			// Record layout, seven ints in order: shift, sign dummy, checksum, key[0], key[1],
			// key[2], key[3]. readEncodedInt reads them in exactly this order.
			out.writeInt(checksum); // check key
			for(j = 0; j < 4; j++) out.writeInt(key[j]);
		} catch (Exception e) {
		}
	}
	/**
	 * A null value throws inside the try, so nothing is written.
	 */
	public void writeString(String value, CacheOutputStream out) {
		try {
			out.writeInt(value.length());
			out.writeChars(value);

		} catch (Exception e) {
		}
	}


	/**
	 * Reverses writeEncodedInt one record at a time. It verifies the checksum, undoes the keyB
	 * mixing, then subtracts keyA from each digit by adding 10 - keyA. With keyA = 3, the stored
	 * 830 gives 507 again. A nonzero shift means a lower record follows, and the result is k *
	 * 1000000 plus that record. Any read error, including end of file, gives null.
	 */
	public Number readEncodedInt(CacheInputStream in) {
		if(settings.keyA == -1 && settings.keyB == -1) return null;

		try {
			int shiftCount = in.readInt(); // Shift
			int signFlag = in.readInt(); // dummy

			int checksum = in.readInt(); // check key
			int size0 = in.readInt(); // size
			int size1 = in.readInt(); // size
			int key2 = in.readInt();
			int key3 = in.readInt();

			String ckey = "" + size0 + size1 + key2 + key3;
			int checksum2 = 0;

			int j, k, digit;
			for(j = 0; j < ckey.length(); j++) {
				int pos = ckey.length() - j;
				try {
					if(j % 2 == 0)
						checksum2 += Integer.valueOf(ckey.substring(pos - 1, pos)) * 3;
					else
						checksum2 += Integer.valueOf(ckey.substring(pos - 1, pos));
				} catch (NumberFormatException e) {}
			}
			// Zero sizes cannot come from writeEncodedInt, so like a checksum mismatch they mark
			// the stream as broken and give null.
			if(checksum != checksum2 || size1 == 0 || size0 == 0) {
				in.broken = true;
				DebugLog.log("in.isFileBreaked",checksum, checksum2,size1,size0);
				return null;
			}

			int encoded = key3 - (key2 - key3);

			for(j = 0, digit = 1; j < size1 - 1; j++) digit *= 10;
			int rest = encoded;
			k = 0;
			for(j = 0; j < size1 / 2; j++, digit /= 10)
			{ k += (10 - rest % 10 + encoded / digit % 10) % 10 * digit; rest /= 10; }
			int i = settings.keyB ^ (k + encoded % (digit * 10));
			k = 0;
			for(j = 0, digit = 1; j < size0; j++, digit *= 10)
			{ k += (i % 10 + (10 - settings.keyA)) % 10 * digit; i /= 10; }
			if(signFlag >= 10000) k *= -1;

			if(shiftCount == 0) return k;
			Number _n = readEncodedInt(in);
			if(_n == null)return null;
			else return k
					* 1000000
					+ _n.intValue();
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Reads the length and then that many two-byte chars. An end of file partway through gives
	 * null, never a partial string.
	 */
	public String readString(CacheInputStream in) {
		int size = 0;
		try {
			size = in.readInt();
			String value = "";
			for(int i=0;i<size;i++) {
				value += in.readChar();
			}
			return value;

		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * A null stream is allowed, and errors on close are ignored. closeWriter follows the same
	 * rule.
	 */
	public void closeReader(CacheInputStream in) {
		if(in == null) return;
		try {
			in.close();

			return;
		} catch (Exception e) {
			return;
		}
	}
	public void closeWriter(CacheOutputStream out) {
		if(out == null) return;
		try {
			out.close();

			return;
		} catch (Exception e) {
			return;
		}
	}


	/**
	 * Copies in 4096-byte chunks to the mapped file, replacing any earlier content. On success,
	 * both the file and the caller's input stream are closed.
	 */
	public void saveStream(String key, InputStream in) {
		key = toFileName(key);


		try{

			OutputStream out = new FileOutputStream(
					game.activity.getApplicationContext().getFilesDir() + key
					);

			int count;
			byte[] buffer = new byte[4096];

			while(-1 != (count = in.read(buffer))){
				out.write(buffer,0,count);
			}
			in.close();
			out.close();


			DebugLog.log("openFileForWritingInputStream OK",key);


		} catch(FileNotFoundException e){
			// ファイルが見つからない
			e.printStackTrace();
		} catch(IOException e){
			// 入出力エラー
			e.printStackTrace();
		}
	}
	/**
	 * The caller must close the returned stream. A missing file gives null.
	 */
	public InputStream openInputStream(String key) {
		key = toFileName(key);


		try{

			DebugLog.log("openFileForReadingInputStream OK?",key);

			InputStream in = new FileInputStream(

					game.activity.getApplicationContext().getFilesDir() + key
					)
					;

			return in;
		} catch(FileNotFoundException e){
			// ファイルが見つからない
			e.printStackTrace();
			return null;
		}
	}


	// Cache用の特殊なタイプ
	public class CacheInputStream extends DataInputStream {
		/**
		 * ready is true when saveVersion is 0 or more. broken is raised only by readEncodedInt on
		 * a bad record.
		 */
		public boolean ready = false, broken = false;

		public CacheInputStream(InputStream in) {
			super(in);
			if(game.debugFlags.saveVersion>=0) {
				ready = true;
			}
		}
	}
	public class CacheOutputStream extends DataOutputStream {
		public boolean ready = false;

		public CacheOutputStream(OutputStream out) {
			super(out);
			if(game.debugFlags.saveVersion>=0) {
				ready = true;
			}
		}
	}

	/**
	 * The key is used as given, so a key containing '/' adds more directory levels. Each call
	 * creates the parent directories, so writers never fail on a missing folder.
	 */
	private String toFileName(String key) {
		// Saved files live in files/saveData_system/, where MessageScreen.loadMessages looks.
		String name = "/saveData_system/" + key;
		new File(game.activity.getApplicationContext().getFilesDir() + name).getParentFile().mkdirs();
		return name;
	}
	/**
	 * Returns -1 when the key was never set.
	 */
	public int getPref(String namespace, String key) {
		return getIntPref(namespace, key, -1);
	}
	public int getIntPref(String namespace, String key,int defalut) {
		// Each namespace is a separate private preferences file named "pref_" + namespace.
		SharedPreferences p = game.activity.getApplicationContext().getSharedPreferences("pref_" + namespace, Context.MODE_PRIVATE);
		return p.getInt(key, defalut);
	}

	public void setIntPref(String namespace, String key, int value) {
		SharedPreferences p = game.activity.getApplicationContext().getSharedPreferences("pref_" + namespace, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = p.edit();
		editor.putInt(key, value);
		// commit writes synchronously, so the value is stored before this method returns.
		editor.commit();
	}

	/**
	 * Does nothing when analytics are turned off or offline mode is on. Otherwise the names are
	 * handed unchanged to a new ServerReporter.
	 */
	public void startDownload(String ... imageFiles) {
		if(game.analyticsOff) return;
		if(settings.offlineMode) return;

		new ServerReporter(game).report(imageFiles);
	}

	public boolean isNetworkConnected() {
		ConnectivityManager cm =
				(ConnectivityManager)game.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network counts as disconnected.
		if (cm.getActiveNetworkInfo() != null) {
			return cm.getActiveNetworkInfo().isConnected();
		} else {
			return false;
		}
	}

	public void showNewView(){
		DebugLog.log("showNewView");
		game.activity.runOnUiThread(new Runnable(){
			public void run(){
				game.hudLayer.show();
			}
		});
	}

	public void showNewAppIcon(){
		DebugLog.log("showNewAppIcon");
		game.activity.runOnUiThread(new Runnable(){
			public void run(){
				game.hudLayer.showIconView();
			}
		});
	}




	public void hideNewView() {
		game.activity.runOnUiThread(new Runnable() { public void run() { 
			game.hudLayer.hideNewAppIcon();
		} });
	}

	/**
	 * hideNewView only posts its work unless it is already on the UI thread, so the check below
	 * reads hudLayer state that may still be unchanged. A reset happens when something is on
	 * display or no icon view exists.
	 */
	public void finishLoading() {
		hideNewView();
		DebugLog.log("hideNewAppIcon_and_loading",game.hudLayer.displayCount, game.hudLayer.iconView);

		if (game.hudLayer.displayCount > 0 || game.hudLayer.iconView == null) {
			game.hudLayer.reset();
		}
	}

	public void resetAppIcon() {
		game.hudLayer.reset();
	}

	/**
	 * Only non-system apps count. equalFlag chooses an exact package-name match over a substring
	 * match. An exception stops the scan and returns the matches found so far.
	 */
	public ArrayList<String> listInstalledPackages(String searchKey,boolean equalFlag) {
		ArrayList<String> r = new ArrayList<String>();
		PackageManager pm = game.activity.getPackageManager();
		try {
			for(ApplicationInfo ai: pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES)) {
				if (ai == null) continue;
				if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
					if(equalFlag ? ai.packageName.equals(searchKey) : ai.packageName.indexOf(searchKey) != -1) {
						DebugLog.log(ai.packageName);
						r.add(ai.packageName);
					}
				}
			}
		}
		catch(Exception e){
		}
		return r;
	}

	public void decodeSettings() {
		// 3桁ずつの文字コードを末尾から順に文字へ戻す
		game.gameLogic.gamePackage = "";

		String[] array3chars = { settings.nameChunk0,settings.nameChunk1, settings.nameChunk2 };
		// Each chunk is read in three-digit groups from the last group to the first, and each
		// group is parsed as a char code. For example, "097098" gives 98 and then 97, which is
		// "ba". Extra trailing digits beyond a multiple of three are ignored, and a group that is
		// not a number throws NumberFormatException.
		for(int i=0;i<3;i++) {
			for(int begin = array3chars[i].length()/3 - 1;begin >= 0; begin--) {
				char c = (char)Integer.parseInt(array3chars[i].substring(begin*3,(begin+1)*3));
				game.gameLogic.gamePackage += String.valueOf(c);
			}
		}
		settings.decodedName = "";
		// encodedName is decoded the same way into decodedName, starting from an empty string each
		// time.
		for(int begin = settings.encodedName.length()/3 - 1;begin >= 0; begin--) {
			char c = (char)Integer.parseInt(settings.encodedName.substring(begin*3,(begin+1)*3));
			settings.decodedName += String.valueOf(c);
		}
	}

	/**
	 * Buffers are allocated only when gamePackage contains the marker that indexOfGameName looks
	 * for, so decodeSettings must run first. Each buffer is 4 * 4 * 2 = 32 bytes, which is 8
	 * floats or four x,y pairs, in native byte order for direct use by the renderer.
	 */
	public void initBuffers() {
		System.out.println("global.game.packageName"+indexOfGameName(game.gameLogic.gamePackage)+"  "+game.gameLogic.gamePackage);


		if(indexOfGameName(game.gameLogic.gamePackage) != -1){
			game.viewTransform.positionBuffer
			= ByteBuffer.allocateDirect(4 * 4 * 2)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();

			game.viewTransform.texCoordBuffer
			= ByteBuffer.allocateDirect(4 * 4 * 2)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
	}

	public int indexOfGameName(String s) { return s.indexOf("selvevik"); }

	/**
	 * A null list gives null. delim is a regular expression, and limit -1 keeps trailing empty
	 * fields, so "a,,b," becomes ["a", "", "b", ""]. Null lines are skipped, so row indexes can
	 * shift relative to src.
	 */
	public ArrayList<AdServerRequest.Row> splitAll(ArrayList<String> src,String delim) {
		if(src == null) return null;
		ArrayList<AdServerRequest.Row> r = new ArrayList<AdServerRequest.Row>();
		for(int i=0;i<src.size();i++){
			String[] s = src.get(i) != null ? src.get(i).split(delim, -1) : null;
			if(s != null && s.length > 0) r.add(new AdServerRequest.Row(Arrays.asList(s)));
		}
		return r;
	}
	/**
	 * A null src gives an empty list instead of null.
	 */
	public ArrayList<String[]> splitToArrays(ArrayList<String> src,String delim) {
		ArrayList<AdServerRequest.Row> rows = splitAll(src, delim);
		ArrayList<String[]> r = new ArrayList<String[]>();
		for(int i=0;rows != null && i<rows.size();i++) {
			AdServerRequest.Row row = rows.get(i);
			r.add(row.toArray(new String[0]));
		}
		return r;
	}

	/**
	 * toDirectory is joined directly to each entry name, so it must end with a separator. Only the
	 * last path part of each entry is kept, so entries in subfolders land flat and the same name
	 * overwrites. Each entry needs twice its size in free space. When space runs short, the
	 * storage dialog is shown and the files extracted so far are returned. A missing resource
	 * gives an empty list.
	 */
	public ArrayList<String> unzipToDirectory(String zipfileName,String categoryName,String toDirectory) {
		File todir = new File(toDirectory);
        if(!todir.exists()) todir.mkdirs();

        ArrayList<String> result = new ArrayList<String>();

        ZipInputStream in = null;
        BufferedOutputStream out = null;
    	DebugLog.log("zipOpen zipfileName="+zipfileName, "toDirectory="+toDirectory);
		try {
			// The resource is found by name and type. An id of 0 means no such resource.
			int resId = game.activity.getResources().getIdentifier(zipfileName, categoryName, game.activity.getPackageName());
			if(resId == 0) return result;
	    	in = new ZipInputStream(game.activity.getResources().openRawResource(resId));
	        while (true) {
	            ZipEntry zipEntry = in.getNextEntry();
	            if (zipEntry == null) break;

	            // make sure there are enough room
	            if (zipEntry.getSize()*2 > todir.getFreeSpace()) {
	        		showStorageFullDialog();
	                throw new IOException();
	            }
	            // Only getName() of this File is used, which drops any folders in the entry path.
	            File entryFile = new File(zipEntry.getName());
	    	    DebugLog.log("zipOpen name="+zipEntry.getName());

	    	    out = new BufferedOutputStream(new FileOutputStream(toDirectory + entryFile.getName()));
	            byte buf[] = new byte[1024];
	            int len;
	            while((len = in.read(buf)) != -1){
	                out.write(buf, 0, len);
	            }
	            out.close();
	            in.closeEntry();
	            result.add(toDirectory + entryFile.getName());
	        }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        finally {
			try {
				if(in != null) in.close();
				if(out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        return result;
	}
	/**
	 * Pauses sound and sets hasPendingAction before showing the dialog. Both the only button and
	 * cancelling the dialog finish the activity.
	 */
	private void showStorageFullDialog() {
		game.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				android.support.v4.app.DialogFragment dialog;
				if(game.soundPlayer != null) game.soundPlayer.pause();
				game.hasPendingAction = true;
				dialog = new android.support.v4.app.DialogFragment() {
					@Override
					public Dialog onCreateDialog(Bundle savedInstanceState) {
						return new AlertDialog.Builder(getActivity()).setMessage(
								"アプリに使用するための\n空き容量が不足している可能性があります\n空き容量を増やし再度お試しください")
								.setNeutralButton("終わる",
										new DialogInterface.OnClickListener() {
					                        @Override
											public void onClick(final DialogInterface dialog, int which) {
												game.activity.finish();
					                        }
										}).create();
					}
					@Override
					public void onCancel(DialogInterface dialog) {
						game.activity.finish();
					}
				};
				game.activity.getSupportFragmentManager().beginTransaction().add(dialog,null).commit();
			}
		});
	}

	/**
	 * fileName is both the raw resource name and the agreement key. An unknown name gives id 0,
	 * and openRawResource then throws NotFoundException, which is caught, so no dialog appears.
	 */
	public void showRawTextDialog(String title,String fileName,boolean alertFlag) {
		int resId = game.activity.getResources().getIdentifier(fileName, "raw", game.activity.getPackageName());
		try {
			showTextDialog(title,fileName,alertFlag,game.activity.getResources().openRawResource(resId));
		} catch (Resources.NotFoundException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * When alertFlag is set and this key was already agreed to, the method returns at once. The
	 * stream is read on the UI thread, line by line, with each line ending in '\n'.
	 */
	public void showTextDialog(final String title,final String key,final boolean alertFlag,final InputStream in) {
		if(alertFlag && getIntPref("alertAgreement", key,0) == 1) return;

		game.activity.runOnUiThread(new Runnable() { public void run() {
			String newLine;
			BufferedReader reader = null;
			String body = "";
			try {
				try {
					reader = new BufferedReader(new InputStreamReader(in));
					while((newLine = reader.readLine()) != null) {
						body += newLine + "\n";                  
					}
				}
				finally{
					if(in != null) in.close();
					if(reader != null) reader.close();
				}
			} catch (Exception e) {
				// 読み込みに失敗した場合はダイアログを出さない
				DebugLog.log(e);
				return;
			}
			TextView tv = new TextView(game.activity);
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setText(body);
			ScrollView sv = new ScrollView(game.activity);
			sv.addView(tv);
			// ダイアログを表示するためのクラス
			AlertDialog.Builder builder = new AlertDialog.Builder(game.activity)
			.setTitle(title)
			.setView(sv)
			.setCancelable(false);
			// With alertFlag, Agree stores 1 under alertAgreement so that the dialog is skipped
			// next time, and Disagree finishes the activity. Because the dialog cannot be
			// cancelled, one of the two must be pressed.
			if (alertFlag){
				builder.setPositiveButton(GameEngine.isJapanese ? "同意する" : "Agree", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setIntPref("alertAgreement",key,1);
					}
				});
				builder.setNegativeButton(GameEngine.isJapanese ? "同意しない" : "Disagree", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						game.activity.finish();
					}
				});
			}else{
				builder.setPositiveButton("ＯＫ", null);
			}
			// ダイアログの作成と表示
			builder.create().show();
		} });

	}

	public String hmacSha256(String value, String key)
	{
		return hmac("HmacSHA256", value, key);
	}

	/**
	 * Both key and value are converted with the platform default charset. Each digest byte is
	 * masked to 0..255 and printed as two lowercase hex digits, so -1 becomes "ff" and a 32-byte
	 * SHA-256 digest gives 64 characters. An unknown algorithm or any other failure gives null.
	 */
	public String hmac(String algorithm, String value, String key)
	{
		try
		{
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key.getBytes(), algorithm));
			byte[] digest = mac.doFinal(value.getBytes());
			StringBuilder s = new StringBuilder(2 * digest.length);
			for(byte b : digest)
				s.append(String.format("%02x", b & 0xff));
			return new String(s);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

}
