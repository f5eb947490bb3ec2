// Stand-in for the platform SDK's settings (the SDK is served by no registry): only what DuokuPlatform calls.
package com.duoku.platform;

public class DkPlatformSettings {

    public static final int SCREEN_ORIENTATION_LANDSCAPE = 0;
    public static final int SCREEN_ORIENTATION_PORTRAIT = 1;

    public enum GameCategory {
        ONLINE_Game
    }

    GameCategory mGameCategory;
    String mAppid;
    String mAppkey;
    String mApp_secret;

    public void setGameCategory(GameCategory category) {
        this.mGameCategory = category;
    }

    public void setmAppid(String appid) {
        this.mAppid = appid;
    }

    public void setmAppkey(String appkey) {
        this.mAppkey = appkey;
    }

    public void setmApp_secret(String secret) {
        this.mApp_secret = secret;
    }
}
