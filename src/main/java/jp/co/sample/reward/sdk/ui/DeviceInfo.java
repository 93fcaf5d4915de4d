package jp.co.sample.reward.sdk.ui;

/**
 * The reward SDK's DeviceInfo under this package's name.
 */
public class DeviceInfo extends jp.co.velnelin.sdk.core.display.DeviceInfo {
}
