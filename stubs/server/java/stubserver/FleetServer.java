/*
 * Replacement for the fleet backend the app calls (its REST, form-POST, SOAP, S3, geocode and UDP tracking
 * endpoints), which is not reachable from these machines. One program: HTTPS on 127.0.0.1:443, HTTP on
 * 127.0.0.1:80 and UDP on 127.0.0.1:10525. The app keeps its own URLs: the JVM that runs it gets
 * -Djdk.net.hosts.file=stubs/hosts (the app's host names -> 127.0.0.1) and a trust store holding this
 * server's self-signed key (made at build time into target/stub-server.p12).
 * It works on the seed data in stubs/server/seed.json; what the app sends is kept in memory.
 * Each area of the API is a class of this package that registers its routes in ROUTES below.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class FleetServer {

    /** A route's work: gets the call, answers with a body (String, JSONObject, JSONArray or byte[]). */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** Thrown by a handler to answer with an HTTP status other than 200. */
    public static class Status extends RuntimeException {
        final int code;

        public Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static final int UDP_PORT = 10525;
    static final Map<String, Handler> ROUTES = new HashMap<>();
    static {
        UnitsApi.register(ROUTES);
        MessagesApi.register(ROUTES);
        SharingApi.register(ROUTES);
        ClosestApi.register(ROUTES);
        WorkApi.register(ROUTES);
        SensorsApi.register(ROUTES);
        SyncApi.register(ROUTES);
        GeocodeApi.register(ROUTES);
        PushApi.register(ROUTES);
    }
    static FleetServer instance;

    /** The seed data, changed in place by what the app sends. Handlers synchronize on it. */
    public final JSONObject data;
    /** Tokens issued by Authentication/ValidateUser, to the user's record. */
    final Map<String, JSONObject> tokens = Collections.synchronizedMap(new HashMap<>());
    /** Tracking lines received over UDP, in arrival order. */
    public final List<String> udpLines = Collections.synchronizedList(new ArrayList<>());

    FleetServer(JSONObject data) {
        this.data = data;
    }

    /** Starts the server once per JVM (tests may load this class in several class loaders). */
    public static synchronized FleetServer startOnce() throws Exception {
        Object running = System.getProperties().get("stubserver.instance");
        if (running != null) return instance; // null when it was started by another class loader

        File base = new File(System.getProperty("stubserver.base", "."));
        JSONObject seed = new JSONObject(read(new FileInputStream(new File(base, "stubs/server/seed.json"))));
        FleetServer s = new FleetServer(seed);
        s.listen(new File(base, "target/stub-server.p12"));
        System.getProperties().put("stubserver.instance", s);
        instance = s;
        return s;
    }

    public static void main(String[] args) throws Exception {
        startOnce();
        System.out.println("Replacement fleet server on 127.0.0.1: https 443, http 80, udp " + UDP_PORT);
        Thread.currentThread().join();
    }

    void listen(File keyFile) throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        char[] pwd = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            ks.load(in, pwd);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pwd);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", this::serve);
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(lo, UDP_PORT));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            while (true) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    udp.receive(p);
                    udpLines.add(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    return;
                }
            }
        }, "stubserver-udp");
        t.setDaemon(true);
        t.start();
    }

    /** The route key of a request: its path without the leading slash and the "rest/" prefix. */
    static String routeOf(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        return p.startsWith("rest/") ? p.substring(5) : p;
    }

    private void serve(HttpExchange ex) {
        try {
            Call call = new Call(this, ex);
            Handler h = ROUTES.get(call.route);
            if (h == null) h = ROUTES.get(call.host); // a host served whole (e.g. S3), any path
            int code = 200;
            Object reply;
            if (h == null) {
                code = 404;
                reply = "no such route: " + call.route;
            } else {
                try {
                    reply = h.handle(call);
                } catch (Status s) {
                    code = s.code;
                    reply = s.getMessage();
                }
            }
            for (Map.Entry<String, String> header : call.replyHeaders.entrySet())
                ex.getResponseHeaders().set(header.getKey(), header.getValue());
            byte[] body = reply instanceof byte[] ? (byte[]) reply : String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
            if (!(reply instanceof byte[]))
                ex.getResponseHeaders().set("Content-Type", call.route.endsWith(".asmx") ? "text/xml; charset=utf-8" : "application/json; charset=utf-8");
            // one request per connection: a client never reuses a connection the server has dropped
            ex.getResponseHeaders().set("Connection", "close");
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** Issues a token for a user record. */
    String issueToken(JSONObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    static String read(InputStream in) throws Exception {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    static byte[] readBytes(InputStream in) throws Exception {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = is.read(b)) > 0) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    /** One request: its route, parameters (query, form body or JSON body) and the caller's token. */
    public static class Call {
        public final FleetServer server;
        public final String route;
        public final String method;
        public final String host;
        public final byte[] body;
        /** The request's headers; replyHeaders are added to the answer */
        public final com.sun.net.httpserver.Headers headers;
        public final Map<String, String> replyHeaders = new HashMap<>();
        public final Map<String, String> params = new HashMap<>();
        public JSONObject json;
        final String bearer;

        Call(FleetServer server, HttpExchange ex) throws Exception {
            this.server = server;
            this.route = routeOf(ex.getRequestURI().getPath());
            this.method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            this.host = h == null ? "" : h.replaceAll(":\\d+$", "");
            this.body = readBytes(ex.getRequestBody());
            this.headers = ex.getRequestHeaders();
            parseForm(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String text = new String(body, StandardCharsets.UTF_8);
            if (type != null && type.startsWith("application/json") && !text.isEmpty()) {
                json = new JSONObject(text);
                for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String k = it.next();
                    params.put(k, json.optString(k));
                }
            } else if ("POST".equals(method) && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
                parseForm(text);
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            this.bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        }

        private void parseForm(String q) throws Exception {
            if (q == null || q.isEmpty()) return;
            for (String pair : q.split("&")) {
                int i = pair.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
                String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
                params.put(k, v);
            }
        }

        /** A parameter's value, or "" when the request has none. */
        public String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        /** The user the call's token (parameter tkn or the Bearer header) was issued to; 401 otherwise. */
        public JSONObject user() throws Exception {
            String t = params.containsKey("tkn") ? p("tkn") : bearer;
            JSONObject u = server.tokens.get(t);
            if (u == null) throw new Status(401, "invalid token");
            return u;
        }

        public JSONArray table(String name) throws Exception {
            JSONArray a = server.data.optJSONArray(name);
            if (a == null) {
                a = new JSONArray();
                server.data.put(name, a);
            }
            return a;
        }
    }
}
