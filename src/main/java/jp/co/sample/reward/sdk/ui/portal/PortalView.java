/*
 * Builds a full-width bottom bar in code. Its buttons only call the listener, which decides what
 * opening and closing mean, while close() takes the view off its parent.
 */
package jp.co.sample.reward.sdk.ui.portal;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The entry to the reward portal: a bar at the bottom with a button that opens the portal page
 * and one that closes the bar.
 */
public class PortalView extends FrameLayout {

    public PortalView(Activity activity, final PortalListener listener) {
        super(activity);
        LinearLayout bar = new LinearLayout(activity);
        Button open = new Button(activity);
        open.setText("Rewards");
        open.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.reloadPortal();
            }
        });
        // Width 0 with weight 1 lets the open button take all the width the close button leaves.
        bar.addView(open, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(activity);
        close.setText("×");
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.closePortal();
            }
        });
        bar.addView(close);
        // Gravity.BOTTOM pins the bar to the bottom, and the rest of the frame stays empty.
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void close() {
        // A detached view has no ViewGroup parent, so a second call does nothing.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
