// Stand-in for the platform SDK's callbacks (the SDK is served by no registry): only what DuokuPlatform implements.
package com.duoku.platform;

public class DkProCallbackListener {

    public interface OnUserLogoutLister {
        void onUserLogout();
    }

    public interface OnLoginProcessListener {
        void onLoginProcess(int resultCode);
    }

    public interface OnExitChargeCenterListener {
        void doOrderCheck(boolean needcheck, String orderid);
    }
}
