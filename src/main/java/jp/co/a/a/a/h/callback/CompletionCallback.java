/*
 * Declares one no-argument callback method, onComplete, that returns nothing.
 */
package jp.co.a.a.a.h.callback;

public interface CompletionCallback {
    void onComplete();
}
