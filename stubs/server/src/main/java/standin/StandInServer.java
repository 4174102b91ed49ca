// Stand-in for the POS server and the order server that the app talks to (test support, not part
// of the app). The real servers can't be reached here; this one answers every call the app makes
// from the data in seed.json and from what the app sends.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP stand-in for both servers, bound to 127.0.0.1:
 * <ul>
 * <li>POS server under {@code /pos} (the app's server_url is {@code http://127.0.0.1:PORT/pos}),</li>
 * <li>order server under {@code /orders} (order_server_url {@code http://127.0.0.1:PORT/orders}),</li>
 * <li>{@code /pos/management/health} and {@code /orders/management/health}: {"status":"UP"},</li>
 * <li>{@code HEAD /internet}: header {@code Server: cloudflare} (the heartbeat's internet probe),</li>
 * <li>{@code GET /s3/BUCKET/KEY}: an S3 object, unsigned (the app update; R.string.s3_endpoint
 * {@code http://127.0.0.1:PORT/s3}).</li>
 * </ul>
 * Request bodies may come chunked. Answers use the app's FCSResponse envelope; a refusal is HTTP
 * 200 with a code other than OK, bad company credentials are HTTP 401, a server marked down
 * answers HTTP 503, an unknown path HTTP 404. Data: seed.json (system property
 * {@code standin.seed}, default {@code stubs/server/seed.json} in the working directory); Keyczar
 * key set: system property {@code standin.keys}, default {@code src/main/assets/keys}.
 */
public final class StandInServer {

    public static final int DEFAULT_PORT = 18080;
    /** Server names, as in the path prefixes. */
    public static final String POS = "pos";
    public static final String ORDERS = "orders";
    private static final String S3 = "/s3/";

    private static final String HEALTH = "/management/health";

    private final Store store;
    private final PosApi posApi;
    private final List<Route> routes = new ArrayList<>();
    private final Set<String> down = ConcurrentHashMap.newKeySet();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private volatile boolean internetAvailable = true;
    private HttpServer http;
    private ExecutorService executor;

    private StandInServer(Path seedFile) {
        store = new Store(seedFile);
        posApi = new PosApi(store);
        Api.Routes table = (servers, method, pattern, handler) ->
                routes.add(new Route(servers, method, Pattern.compile(pattern), handler));
        posApi.register(table);
        new OrderApi(store).register(table);
        new CloudTabApi(store).register(table);
    }

    /**
     * Starts a server on 127.0.0.1:port (0 picks a free port) with the default seed.
     */
    public static StandInServer start(int port) {
        return start(port, null);
    }

    /**
     * Starts a server with the given seed file (null = default).
     */
    public static StandInServer start(int port, Path seedFile) {
        StandInServer server = new StandInServer(seedFile);
        try {
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to bind 127.0.0.1:" + port, e);
        }
        server.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        server.http.setExecutor(server.executor);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StandInServer server = start(port);
        System.out.println("Stand-in server: POS " + server.getPosUrl() + ", orders " + server.getOrderServerUrl());
        Thread.currentThread().join();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getPosUrl() {
        return "http://127.0.0.1:" + getPort() + "/" + POS;
    }

    public String getOrderServerUrl() {
        return "http://127.0.0.1:" + getPort() + "/" + ORDERS;
    }

    public String getInternetProbeUrl() {
        return "http://127.0.0.1:" + getPort() + "/internet";
    }

    // Test controls.

    /**
     * Reloads the seed, forgets everything received and brings both servers and the internet
     * probe back up.
     */
    public void reset() {
        synchronized (store) {
            store.reset();
        }
        down.clear();
        requests.clear();
        internetAvailable = true;
    }

    /**
     * Makes {@link #POS} or {@link #ORDERS} answer every call, health included, with HTTP 503.
     */
    public void setServerDown(String server, boolean isDown) {
        if (isDown) {
            down.add(server);
        } else {
            down.remove(server);
        }
    }

    /**
     * false: the internet probe answers 503 without the cloudflare header.
     */
    public void setInternetAvailable(boolean available) {
        internetAvailable = available;
    }

    /**
     * Adds wristbands (models.cashless.CashlessTag wire shape with locationGroupId, plain PIN) as
     * if issued on the server now; {@link #reset()} drops them.
     */
    public void addWristbands(List<JsonObject> tags) {
        synchronized (store) {
            for (JsonObject tag : tags) {
                JsonObject copy = tag.deepCopy();
                store.touch(copy);
                store.wristbands.add(copy);
            }
        }
    }

    /**
     * Adds stored cards (wire shape with locationGroupId) as if saved on the server now; their
     * plain firstSix and lastFour are sent encrypted, or with asGiven exactly as given.
     * {@link #reset()} drops them.
     */
    public void addCreditCards(List<JsonObject> cards, boolean asGiven) {
        synchronized (store) {
            for (JsonObject card : cards) {
                JsonObject copy = card.deepCopy();
                if (asGiven) {
                    copy.addProperty(Store.AS_SENT, true);
                }
                store.touch(copy);
                store.creditCards.add(copy);
            }
        }
    }

    /**
     * Changes a menu (its seed JSON, with the server-only locationGroupId) as if edited on the
     * server now; {@link #reset()} undoes it.
     */
    public void editMenu(long menuId, Consumer<JsonObject> change) {
        synchronized (store) {
            change.accept(Json.byId(store.menus, menuId));
        }
    }

    /**
     * Announces an app update in every answer (apkVersion, apkFileName = the key's last part) and
     * stores a generated file of the given size as S3 object s3Path ("bucket/key"); reset() drops
     * both. Returns the file's bytes.
     */
    public byte[] announceUpdate(long apkVersion, String s3Path, int size) {
        byte[] file = new byte[size];
        for (int i = 0; i < size; i++) {
            file[i] = (byte) (i * 31 + 7);
        }
        synchronized (store) {
            store.app.addProperty("apkVersion", apkVersion);
            store.app.addProperty("apkFileName", s3Path.substring(s3Path.lastIndexOf('/') + 1));
            store.s3Objects.put(s3Path, file);
        }
        return file.clone();
    }

    // What the server received or holds now (copies).

    /** Every request as "METHOD /path?query", oldest first. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Orders received: {orderId, order (as sent), paymentId, paymentResult, resultMessage, emvData, voided, receivedAt}. */
    public List<JsonObject> getOrders() {
        synchronized (store) {
            return Json.copies(store.orders);
        }
    }

    public JsonObject getOrder(String orderId) {
        synchronized (store) {
            JsonObject order = store.order(orderId);
            return order == null ? null : order.deepCopy();
        }
    }

    /** Voids received: {orderId, batch, reason, paymentResult, resultMessage, receivedAt}. */
    public List<JsonObject> getVoids() {
        synchronized (store) {
            return Json.copies(store.voids);
        }
    }

    /** Receipt e-mails asked for: {orderId, email, orderKnown, receivedAt}. */
    public List<JsonObject> getEmails() {
        synchronized (store) {
            return Json.copies(store.emails);
        }
    }

    /** Cloud tabs (FullCloudTabContent keys plus menuId, locationId, locationGroupId, userId, tabletId, totals, lockedBy, payouts). */
    public List<JsonObject> getCloudTabs() {
        synchronized (store) {
            return Json.copies(store.cloudTabs);
        }
    }

    public JsonObject getCloudTab(long id) {
        synchronized (store) {
            JsonObject tab = store.cloudTab(id);
            return tab == null ? null : tab.deepCopy();
        }
    }

    /** Users with plain passwords (seed ones and those the app created). */
    public List<JsonObject> getUsers() {
        synchronized (store) {
            return Json.copies(store.users);
        }
    }

    /** Wristbands with their current balances and token counts (plain PINs). */
    public List<JsonObject> getWristbands() {
        synchronized (store) {
            return Json.copies(store.wristbands);
        }
    }

    public JsonObject getWristband(String uid) {
        synchronized (store) {
            JsonObject tag = store.wristband(0, uid);
            return tag == null ? null : tag.deepCopy();
        }
    }

    /** Companies with their tablets (a tablet logging in with a new MAC is added). */
    public List<JsonObject> getCompanies() {
        synchronized (store) {
            return Json.copies(store.companies);
        }
    }

    // HTTP.

    private static final class Route {
        final Set<String> servers;
        final String method;
        final Pattern pattern;
        final Api.Handler handler;

        Route(String servers, String method, Pattern pattern, Api.Handler handler) {
            this.servers = Set.of(servers.split(","));
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            URI uri = exchange.getRequestURI();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(method + " " + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
            Reply reply;
            try {
                reply = dispatch(method, uri, exchange, body);
            } catch (Exception e) {
                reply = new Reply(500, posApi.envelope(Api.ERROR, e.toString(), null));
            }
            write(exchange, reply, "HEAD".equals(method));
        } finally {
            exchange.close();
        }
    }

    private Reply dispatch(String method, URI uri, HttpExchange exchange, String body) throws Exception {
        String path = uri.getRawPath();
        if ("/internet".equals(path)) {
            return internetAvailable ? new Reply(200, null).header("Server", "cloudflare") : new Reply(503, null);
        }
        if (path.startsWith(S3) && "GET".equals(method)) {
            synchronized (store) {
                byte[] object = store.s3Objects.get(path.substring(S3.length()));
                return object == null ? new Reply(404, null) : Reply.bytes(object);
            }
        }
        for (String server : new String[] {POS, ORDERS}) {
            String prefix = "/" + server;
            if (!path.startsWith(prefix + "/")) {
                continue;
            }
            String rest = path.substring(prefix.length());
            if (down.contains(server)) {
                return new Reply(503, HEALTH.equals(rest) ? status("DOWN")
                        : posApi.envelope(Api.ERROR, "Service unavailable", null));
            }
            if (HEALTH.equals(rest)) {
                return Reply.ok(status("UP"));
            }
            for (Route route : routes) {
                Matcher matcher = route.pattern.matcher(rest);
                if (route.servers.contains(server) && route.method.equals(method) && matcher.matches()) {
                    Call call = new Call(method, server, rest, uri.getRawQuery(), exchange.getRequestHeaders(), body);
                    call.params = new String[matcher.groupCount()];
                    for (int i = 0; i < call.params.length; i++) {
                        call.params[i] = matcher.group(i + 1);
                    }
                    synchronized (store) {
                        return route.handler.handle(call);
                    }
                }
            }
        }
        return new Reply(404, posApi.envelope(Api.NOT_FOUND, "No such call: " + method + " " + path, null));
    }

    private static JsonObject status(String status) {
        JsonObject health = new JsonObject();
        health.addProperty("status", status);
        return health;
    }

    private void write(HttpExchange exchange, Reply reply, boolean head) throws IOException {
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        if (reply.bytes != null && !head) {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(reply.status, reply.bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.bytes);
            }
            return;
        }
        if (reply.body == null || head) {
            exchange.sendResponseHeaders(reply.status, -1);
            return;
        }
        byte[] bytes = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
