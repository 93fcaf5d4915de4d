package android.support.v7.widget;

import android.widget.LinearLayout;

/** Stand-in for the support library's LinearLayoutCompat: only its LayoutParams are used. */
public class LinearLayoutCompat {
	public static class LayoutParams extends LinearLayout.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
