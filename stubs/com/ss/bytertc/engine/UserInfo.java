// Part of the RTC SDK stand-in (the real SDK is not served here): a user in a room.
package com.ss.bytertc.engine;

public final class UserInfo {
    private final String mUid;
    private final String mExtraInfo;

    private UserInfo(String uid, String extraInfo) {
        mUid = uid;
        mExtraInfo = extraInfo;
    }

    public static UserInfo create(String uid, String extraInfo) {
        return new UserInfo(uid, extraInfo);
    }

    public String getUid() {
        return mUid;
    }

    public String getExtraInfo() {
        return mExtraInfo;
    }
}
