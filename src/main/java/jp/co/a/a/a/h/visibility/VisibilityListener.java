/*
 * Declares two argument-free notifications, onShow and onHide, for implementers.
 */
package jp.co.a.a.a.h.visibility;

public interface VisibilityListener {
    void onShow();
    void onHide();
}
