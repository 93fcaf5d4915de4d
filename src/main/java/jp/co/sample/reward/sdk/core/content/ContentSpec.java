package jp.co.sample.reward.sdk.core.content;

import jp.co.a.a.a.h.callback.CompletionCallback;

/**
 * One item an overlay shows: its text, and what to run once it is closed.
 */
public class ContentSpec {
    private final String text;
    private CompletionCallback onClosed;

    public ContentSpec(String text, CompletionCallback onClosed) {
        this.text = text;
        this.onClosed = onClosed;
    }

    public String getText() {
        return text;
    }

    /**
     * Runs the close callback once.
     */
    public void close() {
        if (onClosed != null) {
            CompletionCallback callback = onClosed;
            onClosed = null;
            callback.onComplete();
        }
    }
}
