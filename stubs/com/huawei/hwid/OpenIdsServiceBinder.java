// Stand-in for the HWID OAID service's binder (the service runs in another app, not here): a Stub
// that answers the OAID and limit-ad-tracking flag it was given.
package com.huawei.hwid;

import b.i.a.a.OaidService;

public class OpenIdsServiceBinder extends OaidService.Stub {
    private final String mOaid;
    private final boolean mLimitAdTracking;

    public OpenIdsServiceBinder(String oaid, boolean limitAdTracking) {
        mOaid = oaid;
        mLimitAdTracking = limitAdTracking;
    }

    @Override
    public String getOaid() {
        return mOaid;
    }

    @Override
    public boolean isLimitAdTrackingEnabled() {
        return mLimitAdTracking;
    }
}
