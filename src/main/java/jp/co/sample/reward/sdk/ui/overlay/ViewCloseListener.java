package jp.co.sample.reward.sdk.ui.overlay;

import jp.co.sample.reward.sdk.core.content.ContentSpec;

public interface ViewCloseListener {
    /**
     * The user closed the overlay showing this content.
     */
    void onViewClosed(ContentSpec contentSpec);
}
