// Part of the RTC SDK stand-in (the real SDK is not served here).
package com.ss.bytertc.engine.type;

/**
 * Only the broadcaster role exists here; the SDK also has an audience role.
 */
public enum ClientRole {
    CLIENT_ROLE_BROADCASTER
}
