package jp.co.vendor.sdk.core.handler;

/**
 * Handed on with a result (ResultCallback); it carries nothing of its own.
 */
public interface RequestHandler {
}
