// Part of the RTC SDK stand-in (the real SDK is not served here).
package com.ss.bytertc.engine.type;

/**
 * Only one profile is defined in this stub; the SDK enum has several.
 */
public enum ChannelProfile {
    CHANNEL_PROFILE_CLOUD_GAME
}
