/*
 * Runs when the scheduled alarm fires. It sets LoopService.pendingAction to 0, which the loop
 * service's next tick turns into a pause, and then opens AlarmActivity in a new task with stat
 * "Alarm".
 */
package selvevik.app.selvevikBox;

import android.app.IntentService;
import android.content.Intent;

/**
 * アラーム画面を起動するサービス。
 * 
 */
public class AlarmService extends IntentService
{
	/**
	 * コンストラクタ。
	 */
	public AlarmService()
	{
		super("AlarmService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		System.out.println("AlarmService startActivity");
		LoopService.pendingAction = 0;// ループサービスの再生を停止させる

		Intent alarmIntent = new Intent(getApplicationContext(), AlarmActivity.class);
		alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		alarmIntent.putExtra("stat", "Alarm");
		startActivity(alarmIntent);
	}

}
