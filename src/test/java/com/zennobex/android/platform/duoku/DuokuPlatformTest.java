package com.zennobex.android.platform.duoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;

import com.duoku.platform.DkPlatform;
import com.zennobex.android.jgxcore.JNIApp;
import com.zennobex.android.jgxcore.JSONHttpRequest;
import com.zennobex.android.jgxcore.JSONHttpRequestListener;
import com.zennobex.android.jgxcore.JSONHttpRequestStub;
import com.zennobex.android.payserver.PayServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Each job as the game runs it; results are read from the lines of the native engine's stand-in.
@RunWith(RobolectricTestRunner.class)
public class DuokuPlatformTest {

    /**
     * Collects everything printed while System.out is redirected; out() returns it as text.
     */
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private PrintStream mStdout;
    private PayServer mServer;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        // The real stream is saved so tearDown can restore it. The autoflushing PrintStream makes
        // each println land in mOut at once.
        mStdout = System.out;
        System.setOut(new PrintStream(mOut, true));
        mServer = new PayServer();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // DkPlatform is one instance shared by every test, so a signed-in account or setPaid(true)
        // left by one test has to be cleared before the next.
        DkPlatform.getInstance().setAccount(null, null);
        DkPlatform.getInstance().setPaid(false);
    }

    @After
    public void tearDown() {
        System.setOut(mStdout);
        mServer.stop();
    }

    /**
     * payUrl lets a test aim at the loopback server or at a port where nothing listens.
     */
    private DuokuPlatform start(String payUrl) {
        Properties settings = new Properties();
        settings.setProperty("DuokuPurchase.AppId", "app1");
        settings.setProperty("DuokuPurchase.AppKey", "key1");
        settings.setProperty("DuokuPurchase.AppSecret", "secret1");
        settings.setProperty("DuokuPurchase.PayURL", payUrl);
        return new DuokuPlatform(mActivity, new JNIApp(settings));
    }

    private String out() {
        return mOut.toString();
    }

    // runs the main looper and the engine's frame loop until the engine reports a line that starts with prefix
    private String await(DuokuPlatform platform, String prefix) throws InterruptedException {
        // Only output after mark is searched, so a line with the same prefix printed before this
        // call is not matched again.
        int mark = out().length();
        // Gives up after 1000 rounds with 10 ms sleeps, at least about ten seconds, and the error
        // lists all output so far.
        for (int i = 0; i < 1000; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            platform.update();
            // Each round rescans all new output and returns the first matching line, which is not
            // always the most recent one.
            for (String line : out().substring(mark).split("\n")) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no '" + prefix + "' in:\n" + out());
    }

    // waits for done, letting the main looper run when idle is set
    private static void waitFor(boolean idle, Callable<Boolean> done) throws Exception {
        // Returns quietly after 1000 tries even if done never became true; the caller's next
        // assertion catches that case.
        for (int i = 0; i < 1000 && !done.call(); ++i) {
            if (idle) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(10);
        }
    }

    /**
     * The fixed uid, channel, callback URL and extra "lvl5" are what the purchase test later finds
     * in the server's order and in the report line.
     */
    private static void pay(DuokuPlatform platform, String itemId, String price) {
        platform.payPurchase(itemId, price, "Gems", "a pack of gems", "u1", "ch1", "http://cb.example/pay", "lvl5");
    }

    // buys an item that the SDK leaves unpaid and returns its order id
    private String buyUnpaid(DuokuPlatform platform, String itemId) throws InterruptedException {
        pay(platform, itemId, "6");
        // The report reads "nativeOnPurchaseDone 0 gem1 6 3 lvl5 ", so split(" ")[4] is the order
        // id, "3" here. The space after the price in the prefix keeps "6" from matching a price
        // such as "60".
        return await(platform, "nativeOnPurchaseDone 0 " + itemId + " 6 ").split(" ")[4];
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty strings, so a match at the very end still counts: "a x
        // b x" split on " x" gives three pieces, so the count is 2. part is used as a regex, and
        // the strings passed here hold only letters, digits and spaces.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void startUpReadsTheSettingsAndJoinsTheEngine() {
        DuokuPlatform platform = start(mServer.getUrl());
        assertEquals("app1", platform.getAppId());
        // The "setJavaObject" line is printed while the constructor runs, before any frame is
        // processed.
        assertTrue(out().contains("setJavaObject"));
    }

    @Test
    public void loginReportsTheAccountOrAFailure() throws Exception {
        DuokuPlatform platform = start(mServer.getUrl());
        DkPlatform.getInstance().setAccount("u1", "Neo");
        platform.login();
        assertEquals("nativeOnLoginDone 1", await(platform, "nativeOnLoginDone"));
        assertTrue(platform.isLogined());
        assertEquals("u1", platform.getUserId());
        assertEquals("Neo", platform.getUserName());
        // The token is not set through setAccount, so the test checks only that it is present.
        assertFalse(TextUtils.isEmpty(platform.getToken()));

        // A null uid makes the stub's dkLogin report -1, a cancelled sign-in, which must come out
        // as "nativeOnLoginDone 0".
        DkPlatform.getInstance().setAccount(null, null);
        platform.login();
        assertEquals("nativeOnLoginDone 0", await(platform, "nativeOnLoginDone"));
        assertFalse(platform.isLogined());
    }

    @Test
    public void logoutInTheAccountCentreIsReported() throws Exception {
        DuokuPlatform platform = start(mServer.getUrl());
        DkPlatform.getInstance().setAccount("u1", "Neo");
        platform.login();
        await(platform, "nativeOnLoginDone 1");
        // The stub's account centre signs a signed-in user out and calls the logout listener if
        // one has been registered.
        platform.enter();
        await(platform, "nativeOnLogout");
    }

    @Test
    public void purchaseOrdersFromThePayServerAndReportsTheCoinPayment() throws Exception {
        DuokuPlatform platform = start(mServer.getUrl());
        platform.startPurchase();
        // Billing is unpaid after setUp, and the server has issued no ids yet, so this order is
        // reported with result 0 under the first id, "1".
        pay(platform, "gem10", "6");
        String line = await(platform, "nativeOnPurchaseDone");
        String unpaid = mServer.getOrderIds().get(0);
        assertEquals("nativeOnPurchaseDone 0 gem10 6 " + unpaid + " lvl5 ", line);
        Map<String, String> order = mServer.getOrder(unpaid);
        // These are the form fields of the model=1 order request, compared field by field in a
        // fixed order.
        assertEquals(Arrays.asList("gem10", "6", "u1", "ch1", "http://cb.example/pay", "app1"), Arrays.asList(order.get("itemid"),
                order.get("price"), order.get("uid"), order.get("channel"), order.get("cburl"), order.get("appid")));

        DkPlatform.getInstance().setPaid(true);
        mServer.setStatus("2", 1); // the next order
        // The server numbers orders by its count of recorded orders plus one, so this second order
        // gets "2", which already has status 1.
        pay(platform, "gem20", "12");
        // Awaiting the "1" prefix skips any earlier result-0 line for the same order.
        assertEquals("nativeOnPurchaseDone 1 gem20 12 2 lvl5 ", await(platform, "nativeOnPurchaseDone 1"));
    }

    @Test
    public void ordersThatCannotBePaidEndAsFailed() throws Exception {
        DuokuPlatform platform = start(mServer.getUrl());
        platform.startPurchase();
        DkPlatform.getInstance().setPaid(true); // a paid order would not be reported before its status is 1
        // An empty price makes the server refuse the order, and the report then has an empty price
        // field, hence the double space.
        pay(platform, "gem10", ""); // the pay server answers -1
        assertEquals("nativeOnPurchaseDone 0 gem10  -1 lvl5 ", await(platform, "nativeOnPurchaseDone"));
        pay(platform, "gem10", "6.5");
        // The server accepts "6.5", so a numeric order id comes back, yet the purchase is still
        // reported with result 0.
        assertTrue(await(platform, "nativeOnPurchaseDone").matches("nativeOnPurchaseDone 0 gem10 6\\.5 [0-9]+ lvl5 "));

        // Binding port 0 takes a free port. Closing the socket leaves that port with no listener,
        // so the request fails to connect.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        socket.close(); // nothing listens at its port now
        platform = start("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getLocalPort() + "/pay");
        platform.startPurchase();
        pay(platform, "gem10", "6");
        // With no answer from the server, the order id field is empty and a toast is shown.
        assertEquals("nativeOnPurchaseDone 0 gem10 6  lvl5 ", await(platform, "nativeOnPurchaseDone"));
        assertEquals("网络错误，请重试。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orderStatusIsPolledAndHeldBackWhenStopped() throws Exception {
        DuokuPlatform platform = start(mServer.getUrl());
        platform.startPurchase();
        // Four orders start unpaid. In the server, status 1 is paid and 2 is failed, and 4 is also
        // what it answers for an id it never issued.
        String paid = buyUnpaid(platform, "gem1"), failed = buyUnpaid(platform, "gem2");
        String dropped = buyUnpaid(platform, "gem3"), finished = buyUnpaid(platform, "gem4");
        mServer.setStatus(paid, 1);
        mServer.setStatus(failed, 2);
        mServer.setStatus(dropped, 4);
        // gem4 is settled locally, so the first status query below does not include it.
        platform.finishPurchase(finished);

        int mark = out().length();
        platform.startPurchase(); // reports the settled orders again and polls them
        await(platform, "nativeOnPurchaseDone 1 gem1 6 " + paid + " ");
        // The ids are sorted because the test does not fix the order in which they are listed in
        // the query.
        List<String> polled = Arrays.asList(mServer.getQueries().get(0).split(","));
        Collections.sort(polled);
        assertEquals(Arrays.asList(paid, failed, dropped), polled);
        String reports = out().substring(mark);
        // The counts show that a status-2 order and a status-4 order are reported a different
        // number of times after this restart.
        assertEquals(2, count(reports, "nativeOnPurchaseDone 0 gem2 6 " + failed + " "));
        assertEquals(1, count(reports, "nativeOnPurchaseDone 0 gem3 6 " + dropped + " "));

        mark = out().length();
        // With no looper run and no update in between, stopPurchase must keep back whatever
        // startPurchase queued, so update prints nothing.
        platform.startPurchase();
        platform.stopPurchase();
        platform.update();
        assertEquals(mark, out().length());
        platform.startPurchase();
        // This update alone, with no network round trip, reports the paid and failed orders again.
        // The status-4 order and the finished order are no longer reported.
        platform.update();
        reports = out().substring(mark);
        assertTrue(reports, reports.contains("nativeOnPurchaseDone 1 gem1 6 " + paid + " ")
                && reports.contains("nativeOnPurchaseDone 0 gem2 6 " + failed + " "));
        assertFalse(reports, reports.contains("gem3") || reports.contains("gem4"));
    }

    @Test
    public void ordersStillHeldAreSavedAndLoadedByTheNextStart() throws Exception {
        DuokuPlatform platform = start(mServer.getUrl());
        platform.startPurchase();
        String orderId = buyUnpaid(platform, "gem5");
        // free runs while the order is still unpaid, and the next platform, on the same activity,
        // is expected to pick it up.
        platform.free();

        mServer.setStatus(orderId, 1);
        int mark = out().length();
        DuokuPlatform next = start(mServer.getUrl());
        next.startPurchase();
        await(next, "nativeOnPurchaseDone 1 gem5 6 " + orderId + " lvl5 ");
        // The new platform reports the loaded order as unpaid as well as paid after the status
        // poll.
        assertTrue(out().substring(mark).contains("nativeOnPurchaseDone 0 gem5 6 " + orderId + " lvl5 "));
    }

    @Test
    public void requestErrorsAndCancelsReachTheirCallbacks() throws Exception {
        // A synchronized list, because waitFor's lambda reads it while callbacks add to it.
        final List<String> calls = new Vector<String>();
        JSONHttpRequestListener listener = new JSONHttpRequestListener() {
            public void OnJSONRequestDone(JSONHttpRequestStub request) {
                calls.add("done");
            }

            public void OnJSONRequestError(JSONHttpRequestStub request, int code) {
                calls.add("error " + code);
            }

            public void OnJSONRequestCancel(JSONHttpRequestStub request) {
                calls.add("cancel");
            }
        };
        JSONHttpRequest http = new JSONHttpRequest(mActivity);
        List<NameValuePair> unknown = Collections.<NameValuePair>singletonList(new BasicNameValuePair("model", "9"));
        // model 9 makes the server throw, which it answers with status 400, so the listener gets
        // Error with 400, not -1.
        http.request(mServer.getUrl(), unknown, listener, null);
        waitFor(true, () -> !calls.isEmpty());
        assertEquals(Arrays.asList("error 400"), calls);

        calls.clear();
        List<NameValuePair> status = Arrays.<NameValuePair>asList(new BasicNameValuePair("model", "2"), new BasicNameValuePair("payIds", "1"));
        // cancel runs before the worker posts its result, so Cancel is recorded at once and the
        // later post is dropped.
        http.cancel(http.request(mServer.getUrl(), status, listener, null));
        // The looper is not run while waiting, so the answer cannot be handed on before the server
        // has seen the query.
        waitFor(false, () -> !mServer.getQueries().isEmpty());
        Thread.sleep(500); // the answer would be handed on by now
        // Running the posted Runnable now shows that it returns on the cancel flag and calls
        // neither Done nor Error.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("cancel"), calls);
    }
}
