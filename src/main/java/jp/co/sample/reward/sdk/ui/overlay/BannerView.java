package jp.co.sample.reward.sdk.ui.overlay;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;

import jp.co.sample.reward.sdk.core.content.ContentSpec;

/**
 * The same content and close button as ModalView, in a bar at the bottom that leaves the screen
 * undimmed.
 */
public class BannerView extends ModalView {

    public BannerView(Activity activity, ContentSpec contentSpec, ViewCloseListener listener) {
        super(activity, contentSpec, listener, Gravity.BOTTOM, Color.TRANSPARENT);
    }
}
