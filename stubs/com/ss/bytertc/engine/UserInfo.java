// Part of the RTC SDK stand-in (the real SDK is not served here): a user in a room.
package com.ss.bytertc.engine;

public final class UserInfo {
    private final String mUid;

    private UserInfo(String uid) {
        mUid = uid;
    }

    public static UserInfo create(String uid, String extraInfo) {
        return new UserInfo(uid);
    }

    public String getUid() {
        return mUid;
    }
}
