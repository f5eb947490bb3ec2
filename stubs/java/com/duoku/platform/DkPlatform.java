// Stand-in for the platform SDK (sign-in, account centre and coin billing; served by no registry).
// It shows no screens: setAccount names the account a user signs in with, and billing answers
// unpaid unless a test's own call to setPaid(true) says otherwise.
package com.duoku.platform;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.duoku.platform.entry.DkBaseUserInfo;

import java.util.UUID;

public class DkPlatform {

    private static final String TAG = "DkPlatform";
    private static final int LOGIN_SUCCESS = 1021;
    private static final int LOGIN_CANCELLED = -1;
    private static DkPlatform sInstance = new DkPlatform();

    private String mAccountUid, mAccountName; // 用户登录时使用的账号
    private DkBaseUserInfo mUser = null; // 已登录的账号
    private boolean mPaid = false;
    private DkProCallbackListener.OnUserLogoutLister mLogoutListener;

    public static DkPlatform getInstance() {
        return sInstance;
    }

    // 指定用户登录时使用的账号, uid 为 null 表示用户取消登录
    public void setAccount(String uid, String userName) {
        this.mAccountUid = uid;
        this.mAccountName = userName;
    }

    // 仅供测试: 之后的支付是否成功
    public void setPaid(boolean paid) {
        this.mPaid = paid;
    }

    public void init(Context context, DkPlatformSettings settings) {
        Log.i(TAG, "init appid=" + settings.mAppid + " appkey=" + settings.mAppkey
                + " secret=" + settings.mApp_secret + " category=" + settings.mGameCategory);
    }

    public void dkSetScreenOrientation(int orientation) {
        Log.i(TAG, "dkSetScreenOrientation " + orientation);
    }

    public void dkSetOnUserLogoutListener(DkProCallbackListener.OnUserLogoutLister listener) {
        Log.i(TAG, "dkSetOnUserLogoutListener");
        this.mLogoutListener = listener;
    }

    public void dkLogin(Activity activity, DkProCallbackListener.OnLoginProcessListener listener) {
        Log.i(TAG, "dkLogin account=" + this.mAccountUid);
        if (this.mAccountUid == null) {
            this.mUser = null;
            listener.onLoginProcess(LOGIN_CANCELLED);
            return;
        }
        this.mUser = new DkBaseUserInfo(this.mAccountUid, this.mAccountName, UUID.randomUUID().toString());
        listener.onLoginProcess(LOGIN_SUCCESS);
    }

    public DkBaseUserInfo dkGetMyBaseInfo(Context context) {
        return this.mUser;
    }

    // 账号中心: 用户在其中注销当前账号
    public void dkAccountManager(Activity activity) {
        Log.i(TAG, "dkAccountManager user=" + (this.mUser == null ? null : this.mUser.getUid()));
        if (this.mUser != null) {
            this.mUser = null;
            if (this.mLogoutListener != null) {
                this.mLogoutListener.onUserLogout();
            }
        }
    }

    public void dkUniPayForCoin(Activity activity, int ratio, String name, String orderId, int amount,
                                String extra, DkProCallbackListener.OnExitChargeCenterListener listener) {
        Log.i(TAG, "dkUniPayForCoin ratio=" + ratio + " name=" + name + " order=" + orderId
                + " amount=" + amount + " extra=" + extra + " paid=" + this.mPaid);
        listener.doOrderCheck(this.mPaid, orderId);
    }
}
