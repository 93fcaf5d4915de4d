/*
 * Shares one user ID across installed apps whose package names start with "selvevik.", and records
 * the launch month each of those apps stored. initialize loads any saved ID, stores the current
 * month, queues the peer packages and sends an ordered broadcast to the first one. Each peer's
 * onReceive answers with its saved "id", "BootM" and package name as result extras.
 * OrderedBroadcastReceiver reads that answer, adopts the peer's ID or makes a random one after the
 * last peer, saves the peer's month and sends the next query, so peers are asked one at a time.
 * isSameBoot later compares a stored month with the current month.
 */
package jp.obdeTia;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

public class DataBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Filled by initialize and consumed from the front by sendNextBroadcast. Its size tells
	 * OrderedBroadcastReceiver whether the current answer came from the last peer.
	 */
	static ArrayList<String> pendingPackages;	// peer apps awaiting UUID query
	static GameEngine app;						// engine handle (statically cached)

	private static class OrderedBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// getResultExtras(false) returns null when the peer set no result, so the intent's
			// extras and then an empty Bundle serve as fallbacks.
			Bundle extras = getResultExtras(false);
			if (extras == null)
				extras = intent.getExtras();
			if (extras == null)
				extras = new Bundle();

			// testMode is true once an ID exists, whether loaded from the "UUID" store or
			// generated, so only the first usable answer is adopted. An ID of "-1" means the peer
			// had none; a random ID is made only when the queue is already empty, that is, after
			// the last peer has answered.
			if (!app.testMode) {
				String idFromExtras = extras.getString("id");
				if (idFromExtras == null)
					idFromExtras = extras.getString("ID");
				if (idFromExtras != null && !idFromExtras.equals("-1"))
					generateUuid(app, idFromExtras);
				else if (pendingPackages.size() == 0)
					generateUuid(app, null);
			}

			// getInt gives 0 when "BootM" is absent. The month is saved in a preferences file
			// named after the peer's package, which is the file isSameBoot reads.
			int bootMonth = extras.getInt("BootM");
			String packageName = extras.getString("PackageName");
			if (packageName != null)
			{
				SharedPreferences prefs = app.activity.getSharedPreferences(packageName, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("BootM", bootMonth);
				edit.commit();
			}

			System.out.println("起動月  " + packageName + "  " + bootMonth);
			sendNextBroadcast(context);
		}
	}

	/**
	 * Runs in the queried app. It reads that app's own "<package>.id" preferences, uses -1
	 * defaults when nothing is stored, and puts the same ID under both "id" and "ID".
	 */
	public void onReceive(Context context, Intent intent) {
		Bundle resultExtras = new Bundle();
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".id", Context.MODE_PRIVATE);
		resultExtras.putString("id",  prefs.getString("id", "-1"));
		resultExtras.putString("ID",  prefs.getString("id", "-1"));
		resultExtras.putInt   ("BootM", prefs.getInt("BootM", -1));
		resultExtras.putString("PackageName", context.getPackageName() );
		setResultExtras(resultExtras);
	}

	// Fire off the next query in the chain.
	private static void sendNextBroadcast(Context context) {
		if (pendingPackages.size() == 0)
			return;
		// The head of the queue is removed before sending, so each peer is queried once; the chain
		// continues only from OrderedBroadcastReceiver's callback.
		String target = pendingPackages.get(0);
		pendingPackages.remove(0);
		Intent intent = new Intent();
		// The component is explicit, so the target package must declare a receiver with exactly
		// this class name.
		intent.setComponent( new ComponentName(target, "jp.obdeTia.DataBroadcastReceiver") );
		intent.putExtra("id",  "-1");
		intent.putExtra("ID",  "-1");
		intent.putExtra("BootM", -1);	
		context.sendOrderedBroadcast(intent, null, new OrderedBroadcastReceiver(), null, 0, null, null);
	}

	public static boolean isSameBoot(Context context, String packageName) {
		// The running app counts as the same month without a lookup; a peer whose month was never
		// recorded yields -1 from the lookup.
		if (context.getPackageName().equals(packageName) )
			return true;
		SharedPreferences prefs = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
		System.out.println("isBoot " + packageName  +  "  " + AdServerRequest.currentMonth() + "  " + prefs.getInt("BootM", -1) );
		return (AdServerRequest.currentMonth() == prefs.getInt("BootM", -1));
	}

	// Start UUID retrieval process and load saved setting.
	public static void initialize(GameEngine gameEngine) {
		app = gameEngine;
		SystemHelper prefStore = app.prefStore;

		if (DebugFlags.debugUser) {
			Toast.makeText(app.activity, "DEBUG USER", 1).show();
		}

		app.userName = prefStore.loadString("userName");
		if (app.userName == null)
			app.userName = "";
		app.userId = "";

		// A stored "UUID" record means an ID was generated earlier. Its encoded ints are appended
		// as decimal text to userId, and setting testMode prevents a new ID from being made.
		SystemHelper.CacheInputStream reader = prefStore.openReader("UUID");
		if (reader != null) {
			Number s;
			while ((s = prefStore.readEncodedInt(reader)) != null) {
				app.userId += s.intValue();
			}
			prefStore.closeReader(reader);
			app.testMode = true;
		} else	{
			GameEngine.sendEvent(app.activity, app.debugFlags.trackingId, "system" ,"firstBoot", "android");
		}

		// This month, stored under "<package>.id", is what onReceive returns to peers that query
		// this app.
		SharedPreferences.Editor edit = app.activity.getSharedPreferences(app.packageName + ".id", Context.MODE_PRIVATE).edit();
		edit.putInt("BootM", AdServerRequest.currentMonth() );
		edit.commit();

		pendingPackages = app.prefStore.listInstalledPackages("selvevik.", false);
		// The app's own package is removed so that it never queries itself.
		pendingPackages.remove( app.packageName );

		if (pendingPackages.size() > 0)
			sendNextBroadcast(app.activity);
		else
		{
			if (!app.testMode)
				generateUuid(app, null);
		}
	}

	// Build a UUID from received peer ID or random.
	private static void generateUuid(GameEngine engine, String senderUuid) {
		String uuidText;
		if (senderUuid == null)
			uuidText = UUID.randomUUID().toString();
		else
			uuidText = senderUuid;

		SharedPreferences.Editor prefs = engine.activity.getSharedPreferences(engine.packageName + ".id", Context.MODE_PRIVATE).edit();
		prefs.putString("id", uuidText);
		prefs.commit();
		DebugLog.log("setUUID_inSharedPreferences", engine.packageName + ".id");

		SystemHelper.CacheOutputStream writer = engine.prefStore.openWriter("UUID");
		String hex = "";
		int idx = 0;
		while (idx < uuidText.length()) {
			String ch = uuidText.substring(idx, idx + 1);
			idx++;
			if (ch.equals("-"))
				continue;
			// Each non-dash character becomes a number. Letters map to their distance from 'A'
			// plus 10, so 'A' gives 10 and the lowercase 'a' produced by UUID.randomUUID gives 42.
			// Digits fall below 'A' and go through Integer.valueOf, so '7' gives 7.
			int cv = ch.toCharArray()[0] - 'A';
			int id;
			if (cv < 0)
				id = Integer.valueOf(ch);
			else
				id = cv + 10;
			engine.prefStore.writeEncodedInt(id, writer);
			hex += id;
		}
		engine.prefStore.closeWriter(writer);
		engine.userId = hex;

		if (DebugFlags.debugUser)
			engine.userId = "999999";

		// Setting testMode marks the ID as fixed, which stops later peer answers in
		// OrderedBroadcastReceiver from replacing it.
		engine.testMode = true;
		engine.reportLocale();
		System.out.println("UUIDMAKE  " + senderUuid + " , " + engine.userId );
	}
}
