/*
 * Plain state holder for a UI element: its view and layout, skin, resource entry, texture, and
 * four state flags.
 */
package jp.obdeTia;

import android.view.View;
import android.widget.LinearLayout;

abstract class UiElement {

	View view = null;
	LinearLayout layout = null;
	boolean selected = false;
	boolean hidden = false;
	AdImageView skin = null;
	boolean enabled = true;
	boolean pressed = false;
	ResourceEntry item = null;
	GlTexture sprite = null;
}
