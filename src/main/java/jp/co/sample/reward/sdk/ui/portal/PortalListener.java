package jp.co.sample.reward.sdk.ui.portal;

public interface PortalListener {
    /**
     * Opens the reward portal page in place of the portal view.
     */
    void reloadPortal();

    void closePortal();

    /**
     * Closes the modal and banner overlays.
     */
    void dismissOverlays();
}
