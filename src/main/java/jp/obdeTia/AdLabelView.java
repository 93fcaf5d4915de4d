package jp.obdeTia;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A see-through layer over an ad icon: it draws the small mark (kind, e.g. "ad") in a corner and
 * reports a tap on the icon as AdClickData label/slot. It takes no touch, so the icon gets it.
 */
public class AdLabelView extends View {
	private GameEngine game;
	private String kind, label, slot;
	private Paint paint = new Paint();

	public AdLabelView(GameEngine g, String kind, String label, String slot) {
		super(g.activity);
		game = g;
		this.kind = kind;
		this.label = label;
		this.slot = slot;
		paint.setAntiAlias(true);
		paint.setTextSize(9 * g.density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = paint.measureText(kind) + 4 * game.density, h = paint.getTextSize() + 2 * game.density;
		paint.setColor(Color.argb(160, 0, 0, 0));
		canvas.drawRect(getWidth() - w, 0, getWidth(), h, paint);
		paint.setColor(Color.WHITE);
		canvas.drawText(kind, getWidth() - w + 2 * game.density, paint.getTextSize(), paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			GameEngine.sendEvent(game.activity, "UA-00000000-0", "AdClickData", label, slot);
		}
		return false;
	}
}
