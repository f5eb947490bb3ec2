// Stand-in for the platform SDK's account info (the SDK is served by no registry).
package com.duoku.platform.entry;

public class DkBaseUserInfo {

    private String mUid;
    private String mUserName;
    private String mSessionId;

    public DkBaseUserInfo(String uid, String userName, String sessionId) {
        this.mUid = uid;
        this.mUserName = userName;
        this.mSessionId = sessionId;
    }

    public String getUid() {
        return this.mUid;
    }

    public String getUserName() {
        return this.mUserName;
    }

    public String getSessionId() {
        return this.mSessionId;
    }
}
