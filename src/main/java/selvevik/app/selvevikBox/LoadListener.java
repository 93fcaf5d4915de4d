package selvevik.app.selvevikBox;

import jp.obdeTia.AdServerRequest;
import jp.obdeTia.DebugFlags;
import jp.obdeTia.GameEngine;

/**
 * The music box's game logic: the track list and its play order for LoopService.
 */
public class LoadListener extends AdServerRequest {
	/** Set to 1 when the alarm is switched off. */
	public static int alarmDismissed = 0;

	/** Loop passes per track, shared with LoopService (filled in place). */
	public int[] repeatTargets = new int[17];
	/** Track order, shared with LoopService (filled in place); one slot per track (numOfBGM). */
	public int[] playOrder = new int[17];
	public DebugFlags debugFlags;

	public LoadListener() {
		for (int i = 0; i < playOrder.length; i++) playOrder[i] = i;
	}

	@Override
	public void attach(GameEngine engine) {
		super.attach(engine);
		debugFlags = engine.debugFlags;
	}

	/** The sound data is up to date. */
	public void onLoadFinished() {
	}

	public void onLoadAborted(boolean fromNeutralButton, boolean allowRunWithoutLoad) {
	}
}
