/*
 * Builds its whole layout in code: a white row holding the text, which takes the spare width, and
 * a close button, placed at the given gravity over a background colour. The close button only
 * reports to the listener, and removing the view happens in close().
 */
package jp.co.sample.reward.sdk.ui.overlay;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.sample.reward.sdk.core.content.ContentSpec;

/**
 * A dimmed full-screen overlay with the content's text and a close button in a centred box.
 */
public class ModalView extends FrameLayout {

    public ModalView(Activity activity, ContentSpec contentSpec, ViewCloseListener listener) {
        // 0x99000000 is black at alpha 0x99, about 60% opaque, with the box centred.
        this(activity, contentSpec, listener, Gravity.CENTER, 0x99000000);
    }

    protected ModalView(Activity activity, final ContentSpec contentSpec, final ViewCloseListener listener, int gravity, int dimColor) {
        super(activity);
        setBackgroundColor(dimColor);
        // A dimmed overlay takes the touches meant for the screen below it.
        setClickable(dimColor != Color.TRANSPARENT);
        LinearLayout box = new LinearLayout(activity);
        box.setBackgroundColor(Color.WHITE);
        box.setGravity(Gravity.CENTER_VERTICAL);
        TextView text = new TextView(activity);
        text.setTextColor(Color.BLACK);
        text.setText(contentSpec.getText());
        // Width 0 with weight 1 makes the text fill whatever width the button leaves.
        box.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(activity);
        close.setText("×");
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the spec so the listener knows which content was closed.
                listener.onViewClosed(contentSpec);
            }
        });
        box.addView(close);
        addView(box, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
    }

    public void close() {
        // Does nothing once the view is detached, so calling close twice is harmless.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
