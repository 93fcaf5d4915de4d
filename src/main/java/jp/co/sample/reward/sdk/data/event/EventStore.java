/*
 * Each method opens its own database through a new EventDbHelper and closes it before returning,
 * so no connection is held between calls. A queued action goes through createRecord and then
 * insertRecord. Later, getRecords reads the rows back, isRecorded posts one of them to the host,
 * and deleteRecord or clearRecords drops rows.
 */
package jp.co.sample.reward.sdk.data.event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.sample.reward.sdk.core.state.ConnectionState;
import jp.co.sample.reward.sdk.data.event.record.EventRecord;
import jp.co.sample.reward.sdk.net.http.ApiRequest;
import jp.co.valvilio.reward.sdk.DateUtil;

/**
 * The offline event queue: actions recorded in SQLite (EventDbHelper), sent to the reward host
 * after a sync.
 */
public final class EventStore {

    private EventStore() {
    }

    /**
     * Opens a writable database on every call, and the caller must close it, as each method here
     * does in its finally block.
     */
    private static SQLiteDatabase open(Context context) {
        return new EventDbHelper(context).getWritableDatabase();
    }

    public static int getCount(Context context) {
        SQLiteDatabase db = open(context);
        try {
            // queryNumEntries gives a long, and the cast assumes the queue stays within int range.
            return (int) DatabaseUtils.queryNumEntries(db, EventDbHelper.TABLE);
        } finally {
            db.close();
        }
    }

    public static List<EventRecord> getRecords(Context context) {
        List<EventRecord> records = new ArrayList<EventRecord>();
        SQLiteDatabase db = open(context);
        try {
            // Ordering by the AUTOINCREMENT _id returns rows in insertion order, oldest first.
            Cursor c = db.query(EventDbHelper.TABLE, new String[]{"_id", "claim_id", "recorded_at"}, null, null, null, null, "_id");
            while (c.moveToNext()) {
                records.add(new EventRecord(c.getLong(0), c.getString(1), c.getString(2)));
            }
            c.close();
        } finally {
            db.close();
        }
        return records;
    }

    /**
     * Sends the event to the host and waits for the answer (so only off the main thread). An
     * answer gives the record its state (ONLINE, or APPCODEINVALID on 400) and true; none gives false.
     */
    public static boolean isRecorded(Context context, EventRecord record) {
        // post puts the app code in front, so the body reads appcode=...&id=...&date=..., with
        // Uri.encode escaping the space and colons of the stored time.
        String answer = ApiRequest.post("/api/event", "id=" + Uri.encode(record.getAchievementClaimId())
                + "&date=" + Uri.encode(record.getRecordedAt()));
        if (answer == null) {
            return false;
        }
        // An empty answer is what post gives for a rejected request, and it maps to APPCODEINVALID
        // here; any other body counts as ONLINE.
        record.setConnectionState(answer.isEmpty() ? ConnectionState.APPCODEINVALID : ConnectionState.ONLINE);
        return true;
    }

    public static void deleteRecord(Context context, long id) {
        SQLiteDatabase db = open(context);
        try {
            db.delete(EventDbHelper.TABLE, "_id = ?", new String[]{String.valueOf(id)});
        } finally {
            db.close();
        }
    }

    public static void clearRecords(Context context) {
        SQLiteDatabase db = open(context);
        try {
            db.delete(EventDbHelper.TABLE, null, null);
        } finally {
            db.close();
        }
    }

    /**
     * The id is 0 and is never stored, because insertRecord writes only claim_id and recorded_at
     * and SQLite's AUTOINCREMENT gives the row its _id, which only getRecords returns.
     */
    public static EventRecord createRecord(Context context, String achievementClaimId, Date date) {
        return new EventRecord(0, achievementClaimId, DateUtil.formatDate(date));
    }

    public static void insertRecord(Context context, EventRecord record) {
        ContentValues values = new ContentValues();
        values.put("claim_id", record.getAchievementClaimId());
        values.put("recorded_at", record.getRecordedAt());
        SQLiteDatabase db = open(context);
        try {
            db.insert(EventDbHelper.TABLE, null, values);
        } finally {
            db.close();
        }
    }
}
