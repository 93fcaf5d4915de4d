/*
 * Builds the music box's track list and control buttons over the engine's root layout and sends
 * taps to the bound LoopService. On attach it loads the alarm settings from preferences and
 * creates the SoundDataLoader. It then fills the shared order, repeat and color arrays and starts
 * a check for newer sound data. The finished path and the aborted path both reread the arrays and
 * rebuild the rows. Alarm changes are written back to preferences and passed to AlarmScheduler.
 * The alarm screen reports a dismissal through the alarmDismissed static, which onResumeAds polls.
 */
package selvevik.app.selvevikBox;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import jp.obdeTia.AdServerRequest;
import jp.obdeTia.DebugFlags;
import jp.obdeTia.GameEngine;

/**
 * ミュージックボックスのゲームロジック。
 * 
 * <p>サウンドデータの曲リストを表示し、タップした曲をループサービスで再生します。
 * 停止、ループモード、アラームの設定もここから行います。</p>
 * 
 */
public class LoadListener extends AdServerRequest implements View.OnClickListener
{
	/**
	 * AlarmActivityでアラームがOFFにされると1になります。
	 */
	public static int	alarmDismissed	= 0;

	/**
	 * 曲ごとのループ回数と再生順(numOfBGM曲)。LoopServiceと共有するので、作り直さずに中身を書き換えます。
	 */
	public int[]		repeatTargets	= new int[17];
	/**
	 * The constructor fills this with 0..16, so before any sound data is read the rows show BGM 01
	 * to BGM 17 in order.
	 */
	public int[]		playOrder		= new int[17];
	public DebugFlags	debugFlags;

	/**
	 * 曲リストの色(soundColorListの番号)。
	 */
	private static final int[]	COLORS	= { 0xff505050, 0xffc0392b, 0xffd35400, 0xffb7950b, 0xff27ae60,
			0xff16a085, 0xff2980b9, 0xff2c3e90, 0xff8e44ad, 0xffc2185b, 0xff6d4c41, 0xff00838f };

	private AppActivity		activity;
	/**
	 * Indexed by track number, not by row position. showList reads colors[playOrder[i]].
	 */
	private int[]			colors			= new int[playOrder.length];
	private boolean			isJapanese;

	private LinearLayout	listLayout;
	private Button			stopButton;
	private Button			modeButton;
	private Button			timeButton;
	private Button			alarmButton;

	private int				loopMode;
	private int				selected;
	private int				alarmSound;
	private int				alarmHour;
	private int				alarmMinute;
	private boolean			alarmOn;

	public LoadListener()
	{
		for (int i = 0; i < playOrder.length; i++)
			playOrder[i] = i;
	}

	@Override
	public void attach(GameEngine engine)
	{
		super.attach(engine);
		debugFlags = engine.debugFlags;
		activity = (AppActivity)engine.activity;
		// Any language other than "ja" gets the English labels in updateButtons.
		isJapanese = activity.getResources().getConfiguration().locale.getLanguage().equals("ja");

		SharedPreferences setting = activity.getSharedPreferences("pref_alarmSetting",
				Context.MODE_PRIVATE);
		alarmHour = setting.getInt("hour", 0);
		alarmMinute = setting.getInt("minute", 0);
		// The stored alarm sound also becomes the selected track, so toggling the alarm before any
		// tap keeps the stored sound instead of switching to track 0.
		alarmSound = selected = setting.getInt("sound", 0);
		alarmOn = setting.getInt("flag", 0) == 1;

		// The arrays exist before LoopService binds, and the update fills them in place.
		activity.soundDataLoader = new SoundDataLoader(activity, this);
		readSoundData();

		// サウンドデータの更新を確認する
		activity.soundDataLoader.startDownload("soundData_a.txt", "soundData_a_tmp.txt");

		// The list goes over the GL view, which setup adds after this.
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				showList();
			}
		});
	}

	private void readSoundData()
	{
		activity.soundDataLoader.fillIntArray(playOrder, "soundList");
		activity.soundDataLoader.fillIntArray(repeatTargets, "soundLoopList");
		activity.soundDataLoader.fillIntArray(colors, "soundColorList");
	}

	/**
	 * サウンドデータが最新になりました。
	 */
	public void onLoadFinished()
	{
		readSoundData();
		showList();
	}

	/**
	 * サウンドデータを更新せずに続けます。
	 */
	public void onLoadAborted(boolean fromNeutralButton, boolean allowRunWithoutLoad)
	{
		// Both flags are ignored. An aborted update rereads the arrays and redraws exactly as
		// onLoadFinished does.
		readSoundData();
		showList();
	}

	@Override
	public void onResumeAds()
	{
		super.onResumeAds();
		// アラーム画面でOFFにされた
		if (alarmDismissed == 1)
		{
			// Resetting the flag makes each dismissal count once. The alarm is switched off in
			// memory and on the button here, without writing preferences.
			alarmDismissed = 0;
			alarmOn = false;
			updateButtons();
		}
	}

	/**
	 * 曲リストと操作ボタンをGLビューの上に表示します。
	 */
	private void showList()
	{
		// The scroll view, its layout and the two button bars are built on the first call only.
		// Later calls reuse them.
		if (listLayout == null)
		{
			ScrollView scroll = new ScrollView(activity);
			listLayout = new LinearLayout(activity);
			listLayout.setOrientation(LinearLayout.VERTICAL);
			scroll.addView(listLayout);
			engine.rootLayout.addView(scroll);

			LinearLayout bar = new LinearLayout(activity);
			stopButton = addButton(bar);
			modeButton = addButton(bar);
			listLayout.addView(bar);
			bar = new LinearLayout(activity);
			timeButton = addButton(bar);
			alarmButton = addButton(bar);
			listLayout.addView(bar);
		}
		// Children 0 and 1 are the two button bars, so starting at index 2 removes only the old
		// track rows. On the first call the count is 2 and nothing is removed.
		listLayout.removeViews(2, listLayout.getChildCount() - 2);
		for (int i = 0; i < playOrder.length; i++)
		{
			TextView row = new TextView(activity);
			// Tracks are numbered from 1 on screen, so index 4 shows "BGM 05".
			row.setText(String.format("BGM %02d", playOrder[i] + 1));
			row.setTextColor(Color.WHITE);
			row.setTextSize(20);
			row.setPadding(24, 24, 24, 24);
			// The color index wraps around the 12 entries of COLORS: a stored value of 13 picks
			// entry 1.
			row.setBackgroundColor(COLORS[colors[playOrder[i]] % COLORS.length]);
			// onClick reads this tag back as the selected track number.
			row.setTag(playOrder[i]);
			row.setOnClickListener(this);
			listLayout.addView(row);
		}
		updateButtons();
	}

	private Button addButton(LinearLayout bar)
	{
		Button button = new Button(activity);
		button.setOnClickListener(this);
		bar.addView(button);
		return button;
	}

	private void updateButtons()
	{
		if (listLayout == null)
			return;
		stopButton.setText(isJapanese ? "停止" : "Stop");
		String[] modes = isJapanese ? new String[] { "順番に再生", "1曲リピート", "シャッフル" }
				: new String[] { "In order", "Repeat one", "Shuffle" };
		// The modulo in onClick keeps loopMode in 0..2, which matches the three labels.
		modeButton.setText(modes[loopMode]);
		timeButton.setText(String.format("%02d:%02d  BGM %02d", alarmHour, alarmMinute, alarmSound + 1));
		alarmButton.setText((isJapanese ? "アラーム " : "Alarm ") + (alarmOn ? "ON" : "OFF"));
	}

	@Override
	public void onClick(View view)
	{
		// The service is null until LoopService binds. Each branch then changes only local state
		// and labels.
		LoopService service = activity.loopService;
		if (view == modeButton)
		{
			// 0:順番に再生 1:1曲リピート 2:シャッフル
			loopMode = (loopMode + 1) % 3;
			if (service != null)
				service.setLoopMode(loopMode);
		}
		else if (view == stopButton)
		{
			if (service != null)
				service.pendingStop = 1;
		}
		else if (view == alarmButton)
		{
			alarmOn = !alarmOn;
			saveAlarm();
		}
		else if (view == timeButton)
		{
			new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener()
			{
				@Override
				public void onTimeSet(TimePicker picker, int hourOfDay, int minute)
				{
					alarmHour = hourOfDay;
					alarmMinute = minute;
					saveAlarm();
					updateButtons();
				}
			}, alarmHour, alarmMinute, true).show();
		}
		else
		{
			// Every button is matched above, so only track rows reach this branch. Their tag is
			// the Integer set in showList.
			selected = (Integer)view.getTag();
			if (service != null)
			{
				// A stop also stopped the ticker, which takes the requests. A stop or the alarm's
				// pause left while it was stopped would stop this track in its first tick.
				if (!service.isPlaying)
				{
					service.pendingStop = 0;
					LoopService.pendingAction = 1;
					service.startTicker(30);
				}
				service.requestedIndex = selected;
			}
		}
		updateButtons();
	}

	/**
	 * アラームの設定を保存し、ONなら次の時刻に設定します。
	 */
	private void saveAlarm()
	{
		SharedPreferences.Editor editor = activity.getSharedPreferences("pref_alarmSetting",
				Context.MODE_PRIVATE).edit();
		editor.putInt("hour", alarmHour);
		editor.putInt("minute", alarmMinute);
		// Each save ties the alarm sound to the last tapped track, or to the stored sound after
		// attach. Changing the time or toggling the alarm therefore also updates the sound.
		alarmSound = selected;
		editor.putInt("sound", alarmSound);
		editor.putInt("flag", alarmOn ? 1 : 0);
		// Every save clears the snooze flag.
		editor.putInt("isSnooze", 0);
		// Stores the absolute wall-clock time of the next alarm. A target 90 seconds away adds 90
		// * 1000L = 90000 ms, and the 1000L keeps the product in long.
		editor.putLong("milli", System.currentTimeMillis()
				+ AlarmScheduler.secondsUntil(alarmHour, alarmMinute) * 1000L);
		// commit writes synchronously, so the values are stored before the alarm is scheduled or
		// cancelled.
		editor.commit();
		if (alarmOn)
			AlarmScheduler.scheduleAlarm(activity, false);
		else
			AlarmScheduler.cancelAlarm(activity);
	}
}
