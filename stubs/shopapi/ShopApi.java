/*
 * Stand-in for the shop API (api.service.example and <url>.api.test.example), which can't be had
 * here. It is not part of the app: the start example and the tests start it in-process, seed it
 * and read back what it recorded. HTTPS only, on 127.0.0.1:443 with the self-signed key
 * stubs/api.p12; stubs/hosts points the app's host names at it.
 */
package shopapi;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopApi {

    private static final JacksonFactory JSON = new JacksonFactory();
    private static final char[] KEY_PASSWORD = "standin".toCharArray();

    private final Set<Integer> signedIn = Collections.synchronizedSet(new HashSet<Integer>());
    private final Map<Long, String> orders = Collections.synchronizedMap(new HashMap<Long, String>());
    private final Map<String, int[]> models = Collections.synchronizedMap(new HashMap<String, int[]>());
    private final List<String> touches = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> pushEvents = Collections.synchronizedList(new ArrayList<String>());

    private HttpsServer https;
    private volatile CountDownLatch held;

    /** Starts HTTPS on port 443 of 127.0.0.1. */
    public static ShopApi start() throws Exception {
        ShopApi api = new ShopApi();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/api.p12")) {
            keyStore.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        api.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        api.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        api.https.createContext("/", api::handle);
        api.https.start();
        return api;
    }

    public void stop() {
        https.stop(0);
    }

    /** A slow network: requests wait, 2 s at most, until release(). */
    public void hold() {
        held = new CountDownLatch(1);
    }

    public void release() {
        held.countDown();
    }

    public void signIn(int userId) {
        signedIn.add(userId);
    }

    public void addOrder(long orderId, String status) {
        orders.put(orderId, status);
    }

    public String orderStatus(long orderId) {
        return orders.get(orderId);
    }

    public void addModel(String model, int rssi, boolean oldModel, boolean useFlag, boolean onceScan) {
        models.put(model, new int[]{rssi, oldModel ? 1 : 0, useFlag ? 1 : 0, onceScan ? 1 : 0});
    }

    /** The terminal touches, each "user_id:bluetooth_id". */
    public List<String> touches() {
        return new ArrayList<>(touches);
    }

    /** The store-push events, each "receive|start-app:user_id:store_push_id". */
    public List<String> pushEvents() {
        return new ArrayList<>(pushEvents);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (held != null) held.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        GenericJson request = JSON.fromInputStream(exchange.getRequestBody(), GenericJson.class);
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        Map<String, Object> answer = new LinkedHashMap<>();
        int user = number(request, "user_id").intValue();

        if (route.equals("POST /touch-terminal")) {
            if (signedIn.contains(user)) {
                touches.add(user + ":" + request.get("bluetooth_id"));
                answer.put("result", true);
            } else {
                notAuthenticated(answer);
            }
        } else if (route.equals("PUT /order")) {
            long order = number(request, "order_id").longValue();
            if (!signedIn.contains(user)) {
                notAuthenticated(answer);
            } else if (!orders.containsKey(order)) {
                answer.put("result", false);
                answer.put("msg", "no such order");
            } else {
                orders.put(order, String.valueOf(request.get("order_status")));
                answer.put("result", true);
            }
        } else if (route.equals("PUT /store-push/receive") || route.equals("PUT /store-push/start-app")) {
            pushEvents.add(route.substring(route.lastIndexOf('/') + 1) + ":" + user + ":" + request.get("store_push_id"));
            answer.put("result", true);
        } else if (route.startsWith("POST /android-rssi/") && models.containsKey(route.substring(19))) {
            int[] model = models.get(route.substring(19));
            answer.put("result", true);
            answer.put("rssi", model[0]);
            answer.put("old_model", model[1]);
            answer.put("use_flag", model[2]);
            answer.put("once_scan", model[3]);
        } else {
            answer.put("result", false);
            answer.put("msg", "unknown " + route);
        }

        byte[] body = JSON.toString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // No kept-alive connection outlives a stopped stand-in.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void notAuthenticated(Map<String, Object> answer) {
        answer.put("result", false);
        answer.put("msg", "not authenticated");
    }

    private static BigDecimal number(GenericJson request, String key) {
        Object value = request.get(key);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
