package jp.co.velnelin.sdk.core.config.settings;

/**
 * Which reward host the settings name: production or staging.
 */
public enum AppEnvironment
{
    PRD,
    STG
}
