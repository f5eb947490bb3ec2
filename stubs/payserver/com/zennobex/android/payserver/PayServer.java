// Stand-in for the game's pay server (it can't be had here): a small working server on loopback,
// at a free port. model=1 records an order under a new payId, model=2 answers the status of orders.
// It answers unpaid: only a test's own call to setStatus changes an order's status.
package com.zennobex.android.payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayServer {

    private final HttpServer mServer;
    private final Map<String, Map<String, String>> mOrders = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, Integer> mStatus = new HashMap<String, Integer>();
    private final List<String> mQueries = new ArrayList<String>();

    public PayServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mServer.getAddress().getPort() + "/pay/duoku";
    }

    public void stop() {
        mServer.stop(0);
    }

    // the payIds issued, oldest first
    public synchronized List<String> getOrderIds() {
        return new ArrayList<String>(mOrders.keySet());
    }

    // the fields that the order request sent
    public synchronized Map<String, String> getOrder(String payId) {
        return mOrders.get(payId);
    }

    // the payIds parameter of each status request, oldest first
    public synchronized List<String> getQueries() {
        return new ArrayList<String>(mQueries);
    }

    // 1 paid, 2 failed, 3 pending; payIds are issued as 1, 2, 3...
    public synchronized void setStatus(String payId, int status) {
        mStatus.put(payId, status);
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream is = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = is.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int code = 200;
        String reply;
        try {
            reply = answer(form);
        } catch (Exception e) {
            code = 400;
            reply = String.valueOf(e.getMessage());
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private synchronized String answer(Map<String, String> form) throws Exception {
        String model = form.get("model");
        if ("1".equals(model)) {
            String payId = "-1";
            if (!isEmpty(form.get("itemid")) && !isEmpty(form.get("price"))) {
                payId = String.valueOf(mOrders.size() + 1);
                mOrders.put(payId, form);
            }
            return new JSONObject().put("payId", payId).toString();
        }
        if ("2".equals(model) && form.containsKey("payIds")) {
            mQueries.add(form.get("payIds"));
            JSONArray orders = new JSONArray();
            for (String payId : form.get("payIds").split(",")) {
                Integer status = mStatus.get(payId);
                if (status == null) {
                    status = mOrders.containsKey(payId) ? 0 : 4;
                }
                orders.put(new JSONObject().put("payId", payId).put("status", status));
            }
            return orders.toString();
        }
        throw new Exception("unknown model " + model);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
