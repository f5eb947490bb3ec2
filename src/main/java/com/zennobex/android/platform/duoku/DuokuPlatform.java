/*
 * Connects native game code to the DkPlatform SDK for login, the account screen and coin payments,
 * and tracks each payment until the pay server settles it. The public methods post message codes
 * to mHandler, so SDK calls, dialogs and toasts run on the thread that built this object. Results
 * land in flags and in mNotifyList, and the native callbacks only fire when update() is polled. A
 * payment first gets an order id from PayURL (model=1), then opens the SDK charge screen, then is
 * polled in batches (model=2) on a Timer until the server reports a final status. Unfinished
 * payments are written to a history file by free() and read back by the constructor.
 */
package com.zennobex.android.platform.duoku;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.duoku.platform.DkPlatform;
import com.duoku.platform.DkPlatformSettings;
import com.duoku.platform.DkProCallbackListener;
import com.duoku.platform.entry.DkBaseUserInfo;
import com.zennobex.android.jgxcore.JNIApp;
import com.zennobex.android.jgxcore.JSONHttpRequest;
import com.zennobex.android.jgxcore.JSONHttpRequestListener;
import com.zennobex.android.jgxcore.JSONHttpRequestStub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DuokuPlatform {

    static {
        // Runs once when the class is first used, before any instance exists, so the native
        // methods declared at the bottom are bound to this library.
        System.loadLibrary("duokuplatform");
    }

    /**
     * Item data for one purchase. Every field starts as an empty string, so an item built in
     * payPurchase has values for the fields it never sets, and save() can write them.
     */
    private class ItemInfo {

        public String id = "";
        public String productId = "";
        public String name = "";
        public String price = "";
        public String desc = "";
        public String local = "";
        public String currency = "";
        public String baseproductid = "";
    }

    /**
     * State of one payment. mStatus is the outcome reported to native code, and mServerStatus is
     * the last status the server gave. mRequestCount is the number of polls left, and -1 means no
     * limit in getOrderInfo.
     */
    private class PayInfo {

        public static final int STATUS_PENDING = -1;
        public static final int STATUS_FAILED = 0;
        public static final int STATUS_SUCCESSFUL = 1;
        public ItemInfo mInfo;
        public int mStatus = STATUS_PENDING;
        /**
         * Starts at -1, so getOrderInfo skips the payment until the order-id response or load()
         * sets it to 0, which marks it as due for a status query.
         */
        public int mServerStatus = STATUS_PENDING;
        public String mUID = "";
        public String mChannel = "";
        public String mCBURL = "";
        public String mUserData = "";
        public String mSubId = "";
        public String mOrderId = "";
        public int mRequestCount = -1;
    }
    private final String TAG = "DuokuPlatform";
    private static final String kHistory_File_Name = "duokuhistory.dat";
    /**
     * Message codes handled by mHandler. The gaps between the values are never used.
     */
    private static final int kPay = 0;
    private static final int kGetOrderInfo = 3;
    private static final int kLogin = 5;
    private static final int kEnter = 6;
    private static final int kShowTip = 7;
    /**
     * Default texts and settings. loadStrings overwrites any of these static fields for which a
     * property exists.
     */
    private static final class strings {

        public static String AppId = null;
        public static String AppKey = null;
        public static String AppSecret = null;
        public static String Back = "返回";
        public static String NetworkError = "网络错误，请重试。";
        public static String Connecting = "正在处理数据,请稍候……";
        public static String PayURL = "http://pay.example/pay/duoku";
    }
    private String mPlatformUserId;
    private String mPlatformUserName;
    private String mPlatformToken;
    private String mIMEI = "", mPackageName = "", mGVersion = "";
    private Activity mMainActivity = null;
    private ProgressDialog mProgressDialog = null;
    private TextView mItemInfoView = null;
    private Handler mHandler = null;
    private JSONHttpRequest mJSONHttpRequest = null;
    private JSONHttpRequestStub mRequestOrderIdStub = null;
    private JSONHttpRequestStub mRequestInfoStub = null;
    private Hashtable<String, ItemInfo> mItems = new Hashtable<String, ItemInfo>();
    /**
     * Delay in milliseconds between status polls, 20 seconds.
     */
    private int mRequestInterval = 20 * 1000;
    /**
     * Number of polls each payment gets after payPurchase or startPurchase.
     */
    private int mTryRequestCount = 10;
    private Timer mRequestScheduleTimer = null;

    /**
     * loadStrings must run first, because the SDK settings below read strings.AppId, AppKey and
     * AppSecret.
     */
    public DuokuPlatform(Activity main, JNIApp jni) {
        // 加载本地化的字符串
        loadStrings(jni);

        // 设置程序主体
        this.mMainActivity = main;
        DkPlatformSettings settings = new DkPlatformSettings();
        settings.setGameCategory(DkPlatformSettings.GameCategory.ONLINE_Game);
        settings.setmAppid(strings.AppId);
        settings.setmAppkey(strings.AppKey);
        settings.setmApp_secret(strings.AppSecret);
        DkPlatform.getInstance().init(this.mMainActivity.getApplicationContext(), settings);
        int orientation = DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE;
        // Only a requested portrait orientation maps to SDK portrait. Any other value, including
        // unspecified, keeps landscape.
        if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == main.getRequestedOrientation()) {
            orientation = DkPlatformSettings.SCREEN_ORIENTATION_PORTRAIT;
        }
        DkPlatform.getInstance().dkSetScreenOrientation(orientation); // 设置游戏横竖屏方向
        // The SDK callback only sets a flag. update() later delivers the logout to native code.
        DkPlatform.getInstance().dkSetOnUserLogoutListener(new DkProCallbackListener.OnUserLogoutLister() {
            public void onUserLogout() {
                mLogoutEvent = true;
            }
        });

        //初始化Handler
        this.mHandler = new Handler() {
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    case kGetOrderInfo:
                        getOrderInfo();
                        break;
                    case kPay:
                        doRequestOrderId();
                        break;
                    case kLogin:
                        startPluginLogin();
                        break;
                    case kEnter:
                        doEnter();
                        break;
                    case kShowTip: {
                        String str = (String) msg.obj;
                        Toast.makeText(mMainActivity, str, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        };

        // Taken from the activity class's package. It is sent as pkgid and used to look up the
        // version name.
        this.mPackageName = this.mMainActivity.getClass().getPackage().getName();

        TelephonyManager tel = (TelephonyManager) this.mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null) {
            this.mIMEI = tel.getDeviceId();
        }
        // If the telephony service yields no device id, the Wi-Fi MAC address is sent as imei
        // instead.
        if (TextUtils.isEmpty(this.mIMEI)) {
            WifiManager wm = (WifiManager) this.mMainActivity.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                this.mIMEI = wm.getConnectionInfo().getMacAddress();
            }
        }
        {
            try {
                // Any lookup failure leaves "0" as the reported game version.
                this.mGVersion = this.mMainActivity.getPackageManager().getPackageInfo(this.mPackageName, 0).versionName;
            } catch (Exception e) {
                this.mGVersion = "0";
            }
        }
        Log.i(TAG, "getAppName");
        this.mMainActivity.getApplicationInfo();
        this.mJSONHttpRequest = new JSONHttpRequest(this.mMainActivity);
        // Fills mPayments from the history file, so startPurchase can resume polling orders left
        // over from an earlier run.
        load();
        setJavaObject();
    }

    //加载本地化的字符串
    private static void loadStrings(JNIApp app) {
        // Example: a property "DuokuPurchase.AppId" sets strings.AppId. A null property keeps the
        // default, and the null target works because every field is static.
        Class cls = strings.class;
        Field[] classFields = cls.getDeclaredFields();
        for (Field field : classFields) {
            String name = "DuokuPurchase." + field.getName();
            String str = app.getProperty(name);
            if (str == null) {
                continue;
            }
            try {
                field.set(null, str);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels the outstanding order-id request and writes the remaining payments to the history
     * file.
     */
    public void free() { // 退出程序
        if (mRequestInfoStub != null) {
            mJSONHttpRequest.cancel(this.mRequestOrderIdStub);
            mRequestInfoStub = null;
        }
        if (mRequestOrderIdStub != null) {
            mJSONHttpRequest.cancel(this.mRequestOrderIdStub);
            mRequestOrderIdStub = null;
        }
        save();
    }

    // 返回用户的ID,如果为空表示未登录
    public String getUserId() {
        return this.mPlatformUserId;
    }

    // 返回用户的昵称
    public String getUserName() {
        return this.mPlatformUserName;
    }

    public String getToken() {
        return this.mPlatformToken;
    }

    /**
     * Posted so the SDK account screen opens on the handler thread.
     */
    public void enter() {
        this.mHandler.sendEmptyMessage(kEnter);
    }

    private void doEnter() {
        DkPlatform.getInstance().dkAccountManager(this.mMainActivity);
    }
    /**
     * Payment currently being set up. Only one at a time works, because the order-id listener and
     * the SDK exit callback both read this field.
     */
    private PayInfo mCurPayInfo = null;
    /**
     * Payments keyed by order id. Access is synchronized on this table while it is iterated or
     * changed during polling.
     */
    private Hashtable<String, PayInfo> mPayments = new Hashtable<String, PayInfo>();
    /**
     * Order ids whose status query is in flight. They are left out of new batches until their
     * request ends.
     */
    private Hashtable<String, PayInfo> mRequestStatusList = new Hashtable<String, PayInfo>();
    /**
     * Results waiting for update() to pass them to native code.
     */
    private Vector<PayInfo> mNotifyList = new Vector<PayInfo>();

    // 登录状态
    private boolean mLogoutEvent = false;
    private boolean mLoginStatusChanged = false;
    private boolean mLogined = false; // 是否处于登陆的状态
    public boolean isLogined() {
        return this.mLogined;
    }

    // 执行 多酷 SDK 登陆
    public void login() {
        this.mHandler.sendEmptyMessage(kLogin);
    }

    // 处理登陆后的流程
    private void qhloginSuccess() {
        this.mLoginStatusChanged = true;
        this.mLogined = true;
    }

    // 处理登陆失败后的流程
    private void qhloginFailed() {
        this.mLoginStatusChanged = true;
        this.mLogined = false;
    }

    // 执行 多酷 SDK 登陆
    private void startPluginLogin() {
        // Result code 1021 takes the success path and copies uid, session id and user name from
        // the SDK. Any other code counts as a failed login.
        DkPlatform.getInstance().dkLogin(this.mMainActivity, new DkProCallbackListener.OnLoginProcessListener() {
            public void onLoginProcess(int resultCode) {
                Log.i(TAG, "onLoginProcess paramInt: " + resultCode);
                switch (resultCode) {
                    case 1021: { // 登录成功
                        DkBaseUserInfo info = DkPlatform.getInstance().dkGetMyBaseInfo(DuokuPlatform.this.mMainActivity);
                        DuokuPlatform.this.mPlatformUserId = info.getUid();
                        DuokuPlatform.this.mPlatformToken = info.getSessionId();
                        DuokuPlatform.this.mPlatformUserName = info.getUserName();
                        DuokuPlatform.this.qhloginSuccess();
                        break;
                    }
                    default: { // 登陆失败
                        qhloginFailed();
                        break;
                    }
                }
            }
        });
    }

    // 获得当前APP的id
    public String getAppId() {
        return strings.AppId;
    }

    // 开始轮询交易状态
    public void startPurchase() {
        // Resets every stored payment to a fresh poll budget. It also requeues every payment that
        // already has a final local status, so native code gets restored outcomes once delivery is
        // on. It then polls at once.
        mStarted = true;
        // Cleared before the rebuild, so a result already queued is not reported twice.
        this.mNotifyList.clear();
        synchronized (this.mPayments) {
            Enumeration<PayInfo> enu = this.mPayments.elements();
            if (enu != null) {
                while (enu.hasMoreElements()) {
                    PayInfo payinfo = enu.nextElement();
                    payinfo.mRequestCount = mTryRequestCount;
                    if (PayInfo.STATUS_PENDING != payinfo.mStatus) {
                        synchronized (this.mNotifyList) {
                            this.mNotifyList.add(payinfo);
                        }
                    }
                }
            }
        }

        getOrderInfo();
    }

    // 3.发起支付准备,先调用服务器生成本地订单信息
    public void payPurchase(String itemId, String price, String name,
                               String desc, String uid, String channel, String cburl, String userData) {
        // A known itemId reuses the ItemInfo object from mItems itself, so its price and desc are
        // overwritten in that table. Otherwise a new item is built from itemId and name.
        this.mCurPayInfo = new PayInfo();
        this.mCurPayInfo.mInfo = this.mItems.get(itemId);
        if (this.mCurPayInfo.mInfo == null) {
            this.mCurPayInfo.mInfo = new ItemInfo();
            this.mCurPayInfo.mInfo.id = itemId;
            this.mCurPayInfo.mInfo.name = name;
        }
        // An empty price keeps the item's existing price.
        if (!TextUtils.isEmpty(price)) {
            this.mCurPayInfo.mInfo.price = price;
        }
        this.mCurPayInfo.mInfo.desc = desc;
        this.mCurPayInfo.mUID = uid;
        this.mCurPayInfo.mChannel = channel;
        this.mCurPayInfo.mCBURL = cburl;
        this.mCurPayInfo.mUserData = userData;
        this.mCurPayInfo.mRequestCount = mTryRequestCount;
        // The order-id request is sent from the handler thread.
        this.mHandler.sendEmptyMessage(kPay);
    }

    // 4.交易结束
    public void finishPurchase(String orderId) {
        synchronized (this.mPayments) {
            // Removing the entry stops further polling and keeps it out of the next save().
            this.mPayments.remove(orderId);
        }
    }

    // 5.停止交易
    private boolean mStarted = false;

    public void stopPurchase() {
        // Only stops delivery in update(). Polling goes on, and its results stay queued, though
        // startPurchase clears and rebuilds the queue from mPayments.
        mStarted = false;
    }

    // 分发登录、支付和登出的结果
    public void update() {
        {
            if (this.mLoginStatusChanged) {
                this.mLoginStatusChanged = false;
                this.nativeOnLoginDone(this.mLogined ? 1 : 0);
            }
        }

        {
            if (mStarted) {
                synchronized (this.mNotifyList) {
                    for (int i = 0; i < mNotifyList.size(); ++i) {
                        PayInfo payinfo = mNotifyList.elementAt(i);
                        // Sends the local status (-1, 0 or 1). The last argument is always an
                        // empty string.
                        nativeOnPurchaseDone(payinfo.mStatus, payinfo.mInfo.id, payinfo.mInfo.price, payinfo.mOrderId, payinfo.mUserData, "");
                    }
                    // Clearing after the loop means each queued result is delivered once.
                    mNotifyList.clear();
                }
            }
        }

        {
            if (this.mLogoutEvent) {
                this.mLogoutEvent = false;
                this.nativeOnLogout();
            }
        }
    }

    /**
     * Only the local status changes. An entry whose mServerStatus is still 0 stays eligible for
     * polling.
     */
    private void payFailed(PayInfo payinfo) {
        payinfo.mStatus = PayInfo.STATUS_FAILED;
        synchronized (this.mNotifyList) {
            mNotifyList.add(payinfo);
        }
    }

    private JSONHttpRequestListener mRequestOrderIdListener = new JSONHttpRequestListener() {

        @Override
        public void OnJSONRequestDone(JSONHttpRequestStub request) {
            hideLoading();
            // Only a JSONObject response is read. An array or any other type goes straight to
            // payFailed.
            if (request.mJSONObject.getClass().equals(JSONObject.class)) {
                JSONObject jsvo = (JSONObject) request.mJSONObject;
                try {
                    // A payId of "-1" means no order was created, so a toast is shown and the
                    // payment fails. Any other id is stored, made pollable by mServerStatus 0, and
                    // the SDK charge screen opens.
                    mCurPayInfo.mOrderId = jsvo.getString("payId");
                    if (!mCurPayInfo.mOrderId.equals("-1")) {
                        mCurPayInfo.mServerStatus = 0;
                        mPayments.put(mCurPayInfo.mOrderId, mCurPayInfo);
                        startPluginPay();
                        return;
                    } else {
                        Log.i(TAG, "Order ID is " + mCurPayInfo.mOrderId);
                        Toast.makeText(mMainActivity, "Order ID is " + mCurPayInfo.mOrderId, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.i(TAG, "RequestOrderURL.Exception:" + e);
                    Toast.makeText(mMainActivity, strings.NetworkError, Toast.LENGTH_LONG).show();
                }
            }
            // Reached on "-1", on a parse exception, or on a response that is not an object.
            payFailed(mCurPayInfo);
        }

        @Override
        public void OnJSONRequestError(JSONHttpRequestStub request, int code) {
            Log.i(TAG, "OnJSONRequestError:" + code);
            hideLoading();
            Toast.makeText(mMainActivity, strings.NetworkError, Toast.LENGTH_LONG).show();
            payFailed(mCurPayInfo);
        }

        // Cancelling has no effect, so the previous request that doRequestOrderId cancels fails
        // nothing.
        @Override
        public void OnJSONRequestCancel(JSONHttpRequestStub request) {
        }
    };

    private JSONHttpRequestListener mGetOrdersStatusListener = new JSONHttpRequestListener() {
        @Override
        public void OnJSONRequestDone(JSONHttpRequestStub request) {
            try {
                if (request.mJSONArray != null) {
                    Log.i(TAG, "mGetOrdersStatusListener.OnJSONRequestDone:" + request.mJSONArray);
                    JSONArray jsarray = request.mJSONArray;
                    synchronized (mPayments) {
                        for (int i = 0; i < jsarray.length(); i++) {
                            JSONObject item = jsarray.getJSONObject(i);
                            // Entries without payId or status, and order ids no longer in
                            // mPayments, are skipped.
                            if (item.has("payId") && item.has("status")) {
                                String orderid = item.getString("payId");
                                PayInfo payinfo = mPayments.get(orderid);
                                if (payinfo != null) {
                                    payinfo.mServerStatus = item.getInt("status");
                                    Log.i(TAG, "orderid:" + orderid);
                                    Log.i(TAG, "status:" + payinfo.mServerStatus);
                                    // 其余状态重置为0,以便下次继续查询
                                    switch (payinfo.mServerStatus) {
                                        case 1:
                                            payinfo.mStatus = PayInfo.STATUS_SUCCESSFUL;
                                            synchronized (mNotifyList) {
                                                mNotifyList.add(payinfo);
                                            }
                                            break;
                                        case 2: // 失败
                                            payFailed(payinfo);
                                            break;
                                        case 3:
                                            payinfo.mServerStatus = 0;
                                            break;
                                        case 4:
                                            mPayments.remove(orderid);
                                            break;
                                        default:
                                            payinfo.mServerStatus = 0;
                                            break;
                                    }
                                }
                            }
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // mUserData is the batch Vector built in getOrderInfo. Removing its ids lets later
            // cycles query them again.
            Vector<PayInfo> requestlist = (Vector<PayInfo>) request.mUserData;
            if (requestlist != null) {
                int n = requestlist.size();
                synchronized (mRequestStatusList) {
                    for (int i = 0; i < n; ++i) {
                        mRequestStatusList.remove(requestlist.elementAt(i).mOrderId);
                    }
                }
            }

            // Done, error and cancel all reschedule, so a cycle with a request in flight always
            // leads to another poll after mRequestInterval.
            scheduleNextRequest();
        }

        @Override
        public void OnJSONRequestError(JSONHttpRequestStub request, int code) {
            Vector<PayInfo> requestlist = (Vector<PayInfo>) request.mUserData;
            if (requestlist != null) {
                int n = requestlist.size();
                synchronized (mRequestStatusList) {
                    for (int i = 0; i < n; ++i) {
                        mRequestStatusList.remove(requestlist.elementAt(i).mOrderId);
                    }
                }
            }
            scheduleNextRequest();
        }

        @Override
        public void OnJSONRequestCancel(JSONHttpRequestStub request) {
            Vector<PayInfo> requestlist = (Vector<PayInfo>) request.mUserData;
            if (requestlist != null) {
                int n = requestlist.size();
                synchronized (mRequestStatusList) {
                    for (int i = 0; i < n; ++i) {
                        mRequestStatusList.remove(requestlist.elementAt(i).mOrderId);
                    }
                }
            }
            scheduleNextRequest();
        }
    };
    // 向服务器请求订单id,包括用户ID
    private void doRequestOrderId() {
        Log.i(TAG, "doRequestOrderId:" + mCurPayInfo.mInfo.id);
        this.showLoading(strings.Connecting);
        if (this.mRequestOrderIdStub != null) {
            this.mJSONHttpRequest.cancel(this.mRequestOrderIdStub);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("model", "1"));
        params.add(new BasicNameValuePair("uid", mCurPayInfo.mUID));
        params.add(new BasicNameValuePair("pkgid", this.mPackageName));
        params.add(new BasicNameValuePair("itemid", mCurPayInfo.mInfo.id));
        params.add(new BasicNameValuePair("price", mCurPayInfo.mInfo.price));
        params.add(new BasicNameValuePair("cburl", mCurPayInfo.mCBURL));
        params.add(new BasicNameValuePair("appid", strings.AppId));
        params.add(new BasicNameValuePair("name", mCurPayInfo.mInfo.name));
        params.add(new BasicNameValuePair("desc", mCurPayInfo.mInfo.desc));
        params.add(new BasicNameValuePair("channel", mCurPayInfo.mChannel));
        params.add(new BasicNameValuePair("device_type", "ANDK"));
        params.add(new BasicNameValuePair("imei", this.mIMEI));
        params.add(new BasicNameValuePair("gversion", this.mGVersion));
        params.add(new BasicNameValuePair("device_id", android.os.Build.MODEL));
        params.add(new BasicNameValuePair("osversion", android.os.Build.VERSION.SDK));
        Log.i(TAG, "doRequestOrderId.kRequestOrderURL:" + strings.PayURL);
        this.mRequestOrderIdStub = this.mJSONHttpRequest.request(strings.PayURL, params, this.mRequestOrderIdListener, null);
    }

    // 进入多酷支付
    private void startPluginPay() {
        // The price must be an integer string. For example "600" gives 600, while "6.00" throws,
        // so the payment fails before the SDK screen opens. The order stays in mPayments with
        // server status 0.
        int price = 0;
        try {
            price = Integer.valueOf(mCurPayInfo.mInfo.price);
        } catch (Exception e) {
            Log.i(TAG, "price.Exception:" + e);
            payFailed(mCurPayInfo);
            return;
        }
        // The order id from the server is passed to the SDK. On leaving the charge screen,
        // needcheck true starts an immediate poll, and false marks the current payment failed.
        DkPlatform.getInstance().dkUniPayForCoin(this.mMainActivity,
                1, mCurPayInfo.mInfo.name, mCurPayInfo.mOrderId, price, "BUG", new DkProCallbackListener.OnExitChargeCenterListener() {
                    @Override
                    public void doOrderCheck(boolean needcheck, String orderid) {
                        Log.i(TAG, "doOrderCheck needcheck=" + needcheck + ", orderid=" + orderid);
                        if (needcheck) {
                            getOrderInfo();
                        } else {
                            payFailed(mCurPayInfo);
                        }
                    }
                });
    }

    /**
     * Cancels any scheduled poll, so only one cycle is pending at a time. Each call takes one from
     * every positive mRequestCount, whether or not the entry is then queried. Example: a budget of
     * 10 allows ten calls, after which the entry is skipped. An entry at -1 never runs down.
     */
    private void getOrderInfo() {
        if (mRequestScheduleTimer != null) {
            mRequestScheduleTimer.cancel();
            mRequestScheduleTimer = null;
        }
        Vector<PayInfo> requestlist = new Vector<PayInfo>();
        {
            synchronized (this.mPayments) {
                Enumeration<PayInfo> enu = this.mPayments.elements();
                if (enu != null) {
                    while (enu.hasMoreElements()) {
                        PayInfo payinfo = enu.nextElement();
                        if (-1 == payinfo.mRequestCount || payinfo.mRequestCount > 0) {
                            if (-1 != payinfo.mRequestCount) {
                                payinfo.mRequestCount--;
                            }
                            if (payinfo.mServerStatus == 0) {
                                synchronized (this.mRequestStatusList) {
                                    if (mRequestStatusList.get(payinfo.mOrderId) == null) {
                                        this.mRequestStatusList.put(payinfo.mOrderId, payinfo);
                                        requestlist.add(payinfo);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // With nothing to query, no request is sent, and nothing reschedules. Polling then stops
        // until startPurchase or doOrderCheck calls this again.
        if (!requestlist.isEmpty()) {
            // Order ids joined with commas, for example "A1,B2,C3", without a trailing comma.
            String orders = "";
            for (int i = 0; i < requestlist.size(); i++) {
                String orderid = requestlist.elementAt(i).mOrderId;
                orders += orderid;
                if (i != requestlist.size() - 1) {
                    orders += ",";
                }
            }

            List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
            paramPairs.add(new BasicNameValuePair("model", "2"));
            paramPairs.add(new BasicNameValuePair("payIds", orders));

            // The batch goes along as user data, so the listener can release these ids from
            // mRequestStatusList.
            mJSONHttpRequest.request(strings.PayURL, paramPairs, mGetOrdersStatusListener, requestlist);
        }

    }

    /**
     * Makes a new single-shot Timer each time and cancels the old one. The TimerTask runs on the
     * timer's own thread, so it posts kGetOrderInfo and getOrderInfo runs on the handler thread.
     */
    private void scheduleNextRequest() {
        if (mRequestScheduleTimer != null) {
            mRequestScheduleTimer.cancel();
        }

        mRequestScheduleTimer = new Timer();
        mRequestScheduleTimer.schedule(new TimerTask() {
            public void run() {
                mHandler.sendEmptyMessage(kGetOrderInfo);
            }
        }, mRequestInterval);
    }

    /**
     * The format is an int count, then for each record two ints and fourteen UTF strings, in
     * exactly the order save() writes them. Both methods must change together. A missing or short
     * file throws and is ignored, and records read before the failure remain.
     */
    private void load() {
        try {
            DataInputStream dis = new DataInputStream(new FileInputStream(new File(this.mMainActivity.getFilesDir(), kHistory_File_Name)));
            int n = dis.readInt();
            for (int i = 0; i < n; ++i) {
                PayInfo payinfo = new PayInfo();
                payinfo.mStatus = dis.readInt();
                payinfo.mServerStatus = dis.readInt();
                // A stored -1 becomes 0, so restored orders are polled again. mRequestCount stays
                // -1, which means unlimited polling until startPurchase sets a budget.
                if (PayInfo.STATUS_PENDING == payinfo.mServerStatus) {
                    payinfo.mServerStatus = 0;
                }
                payinfo.mInfo = new ItemInfo();
                payinfo.mInfo.id = dis.readUTF();
                payinfo.mInfo.productId = dis.readUTF();
                payinfo.mInfo.name = dis.readUTF();
                payinfo.mInfo.price = dis.readUTF();
                payinfo.mInfo.desc = dis.readUTF();
                payinfo.mInfo.local = dis.readUTF();
                payinfo.mInfo.currency = dis.readUTF();
                payinfo.mInfo.baseproductid = dis.readUTF();
                payinfo.mUID = dis.readUTF();
                payinfo.mChannel = dis.readUTF();
                payinfo.mCBURL = dis.readUTF();
                payinfo.mUserData = dis.readUTF();
                payinfo.mSubId = dis.readUTF();
                payinfo.mOrderId = dis.readUTF();

                this.mPayments.put(payinfo.mOrderId, payinfo);
            }
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Overwrites the history file with every entry still in mPayments. Any exception is swallowed.
     */
    private void save() {
        try {
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(this.mMainActivity.getFilesDir(), kHistory_File_Name)));
            dos.writeInt(this.mPayments.size());
            Enumeration<PayInfo> enu = this.mPayments.elements();
            if (enu != null) {
                while (enu.hasMoreElements()) {
                    PayInfo payinfo = enu.nextElement();
                    dos.writeInt(payinfo.mStatus);
                    dos.writeInt(payinfo.mServerStatus);
                    dos.writeUTF(payinfo.mInfo.id);
                    dos.writeUTF(payinfo.mInfo.productId);
                    dos.writeUTF(payinfo.mInfo.name);
                    dos.writeUTF(payinfo.mInfo.price);
                    dos.writeUTF(payinfo.mInfo.desc);
                    dos.writeUTF(payinfo.mInfo.local);
                    dos.writeUTF(payinfo.mInfo.currency);
                    dos.writeUTF(payinfo.mInfo.baseproductid);
                    dos.writeUTF(payinfo.mUID);
                    dos.writeUTF(payinfo.mChannel);
                    dos.writeUTF(payinfo.mCBURL);
                    dos.writeUTF(payinfo.mUserData);
                    dos.writeUTF(payinfo.mSubId);
                    dos.writeUTF(payinfo.mOrderId);
                }
            }
            dos.flush();
            dos.close();
        } catch (Exception e) {
        }
    }
    /**
     * Implemented in the native library loaded above. The three callbacks are called only from
     * update().
     */
    private native void setJavaObject();
    private native void nativeOnLoginDone(int result);
    private native void nativeOnLogout();
    private native void nativeOnPurchaseDone(int status, String itemId, String price, String orderId, String userData, String extra);

    // 增加提示框
    private void showLoading(String message) {
        try {
            this.mProgressDialog = new ProgressDialog(this.mMainActivity);
            this.mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.mProgressDialog.setCancelable(false);
            this.mProgressDialog.setMessage(message);
            this.mProgressDialog.show();
        } catch (Exception e) {
        }
    }

    // 关闭提示框
    private void hideLoading() {
        // The null check and the reset afterwards make repeated calls harmless.
        if (this.mProgressDialog != null) {
            try {
                this.mProgressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.mProgressDialog = null;
        }
    }
}
