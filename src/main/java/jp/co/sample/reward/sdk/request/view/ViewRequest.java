/*
 * Pairs the kind of overlay with the content it shows; both are fixed at construction and only
 * read afterwards.
 */
package jp.co.sample.reward.sdk.request.view;

import jp.co.sample.reward.sdk.core.content.ContentSpec;

/**
 * Asks RewardSdk.showView for one overlay of a kind.
 */
public class ViewRequest {

    public enum ViewType {
        MODAL,
        BANNER
    }

    private final ViewType viewType;
    private final ContentSpec contentSpec;

    /**
     * Neither argument is checked for null.
     */
    public ViewRequest(ViewType viewType, ContentSpec contentSpec) {
        this.viewType = viewType;
        this.contentSpec = contentSpec;
    }

    public ViewType getViewType() {
        return viewType;
    }

    public ContentSpec getContentSpec() {
        return contentSpec;
    }
}
