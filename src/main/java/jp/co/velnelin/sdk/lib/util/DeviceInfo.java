package jp.co.velnelin.sdk.lib.util;

/**
 * The reward SDK's DeviceInfo under the browser's name.
 */
public class DeviceInfo extends jp.co.velnelin.sdk.core.display.DeviceInfo {
}
