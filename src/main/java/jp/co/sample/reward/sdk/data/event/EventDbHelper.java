package jp.co.sample.reward.sdk.data.event;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The offline event queue's database: one table of the actions recorded and not yet sent.
 */
public class EventDbHelper extends SQLiteOpenHelper {
    static final String TABLE = "events";

    public EventDbHelper(Context context) {
        super(context, "reward_events.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, claim_id TEXT NOT NULL, recorded_at TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
