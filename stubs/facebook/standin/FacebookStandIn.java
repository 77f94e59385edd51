/*
 * Stand-in for Facebook's servers, which cannot be had here: a small HTTPS Graph server on
 * 127.0.0.1 holding an in-memory graph that its caller fills. Users come with their tokens and
 * the permissions those hold; what is posted is stored under a new id. The real Facebook SDK is
 * pointed at it through Settings.setFacebookDomain, the hosts file given with -Djdk.net.hosts.file
 * and OkHttp's URL handler, which stands in for Android's HttpURLConnection.
 */
package standin;

import com.facebook.Settings;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FacebookStandIn {

    private static boolean urlHandlerSet;

    private final Map<String, JSONObject> objects = new HashMap<>();
    private final Map<String, List<String>> edges = new HashMap<>();
    private final Map<String, String> userByToken = new HashMap<>();
    private final Map<String, List<String>> permissionsByToken = new HashMap<>();
    private final HttpsServer server;
    private int nextId = 1000;

    /** Starts the server and points the SDK at it. */
    public static FacebookStandIn start() throws Exception {
        return new FacebookStandIn();
    }

    private FacebookStandIn() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "standin".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", this::handle);
        server.start();

        synchronized (FacebookStandIn.class) {
            if (!urlHandlerSet) {
                SSLContext clientContext = SSLContext.getInstance("TLS");
                clientContext.init(null, trust.getTrustManagers(), null);
                OkHttpClient client = new OkHttpClient();
                client.setSslSocketFactory(clientContext.getSocketFactory());
                URL.setURLStreamHandlerFactory(new OkUrlFactory(client));
                urlHandlerSet = true;
            }
        }
        Settings.setFacebookDomain("facebook.com:" + server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a user whose token holds the given permissions; returns the user's id. */
    public synchronized String addUser(String name, String token, String... permissions) throws Exception {
        String id = newObject(new JSONObject().put("name", name));
        userByToken.put(token, id);
        edge(id + "/friends");
        grant(token, permissions);
        return id;
    }

    /** Records permissions granted to a token, as Facebook's login page does. */
    public synchronized void grant(String token, String... permissions) {
        permissionsByToken.computeIfAbsent(token, t -> new ArrayList<>()).addAll(List.of(permissions));
    }

    public synchronized void addFriends(String userId, String friendId) {
        edge(userId + "/friends").add(friendId);
        edge(friendId + "/friends").add(userId);
    }

    public synchronized JSONObject get(String id) {
        return objects.get(id);
    }

    private String newObject(JSONObject object) throws Exception {
        String id = String.valueOf(nextId++);
        objects.put(id, object.put("id", id));
        return id;
    }

    private List<String> edge(String key) {
        return edges.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private void handle(HttpExchange exchange) {
        try {
            URI uri = exchange.getRequestURI();
            Map<String, Object> params = new LinkedHashMap<>();
            parseQuery(uri.getRawQuery(), params);
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.contains("boundary=")) {
                parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params);
            } else {
                parseQuery(new String(body, StandardCharsets.UTF_8), params);
            }
            Object[] answer;
            synchronized (this) {
                answer = params.containsKey("batch")
                        ? batch(new JSONArray((String) params.get("batch")), (String) params.get("access_token"))
                        : answer(exchange.getRequestMethod(), uri.getPath(), params);
            }
            byte[] out = answer[1].toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders((Integer) answer[0], out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            exchange.close();
        }
    }

    private Object[] batch(JSONArray requests, String token) throws Exception {
        JSONArray replies = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.getJSONObject(i);
            String[] url = request.getString("relative_url").split("\\?", 2);
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("access_token", token);
            parseQuery(url.length > 1 ? url[1] : null, params);
            parseQuery(request.optString("body", null), params);
            Object[] answer = answer(request.getString("method"), "/" + url[0], params);
            // Each batch reply holds only code and body, with no headers entry, unlike the Graph
            // batch API. Every request in the batch also runs with the batch's single
            // access_token.
            replies.put(new JSONObject().put("code", answer[0]).put("body", answer[1].toString()));
        }
        return new Object[] {200, replies};
    }

    /** Answers one Graph call with its status code and JSON. */
    private Object[] answer(String method, String path, Map<String, Object> params) throws Exception {
        List<String> parts = new ArrayList<>(List.of(path.replaceFirst("^/+", "").split("/")));
        if (parts.get(0).matches("v\\d+\\.\\d+")) {
            parts.remove(0);
        }
        String token = (String) params.get("access_token");
        String me = userByToken.get(token);
        if (parts.get(0).equals("me")) {
            if (me == null) {
                return error(190, "OAuthException", "Invalid OAuth access token.");
            }
            parts.set(0, me);
        }
        String owner = parts.get(0);
        if (!objects.containsKey(owner) || parts.size() > 2) {
            return error(803, "OAuthException", "Unknown path components: " + path);
        }
        if (method.equalsIgnoreCase("GET")) {
            if (parts.size() == 1) {
                // Any fields parameter is ignored, so every stored key of the object comes back.
                // The Graph API instead returns only the fields that were asked for.
                return new Object[] {200, objects.get(owner)};
            }
            JSONArray data = new JSONArray();
            if (parts.get(1).equals("permissions") && owner.equals(me)) {
                for (String permission : permissionsByToken.get(token)) {
                    // Each permission the token holds is reported with status granted. The Graph
                    // API also lists declined permissions, with status declined.
                    data.put(new JSONObject().put("permission", permission).put("status", "granted"));
                }
            } else if (edges.containsKey(owner + "/" + parts.get(1))) {
                for (String id : edges.get(owner + "/" + parts.get(1))) {
                    data.put(objects.get(id));
                }
            } else {
                return error(100, "GraphMethodException", "Unknown edge: " + parts.get(1));
            }
            return new Object[] {200, new JSONObject().put("data", data)};
        }
        if (parts.size() != 2 || me == null) {
            return error(100, "GraphMethodException", "Unsupported post request: " + path);
        }
        JSONObject object = new JSONObject().put("from", new JSONObject().put("id", me)
                .put("name", objects.get(me).get("name")));
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (param.getValue() instanceof byte[]) {
                java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream((byte[]) param.getValue()));
                if (image == null) {
                    return error(324, "OAuthException", "Missing or invalid image file");
                }
                // A posted image is kept only as its width and height, and its bytes are not
                // stored. On the Graph API the uploaded photo itself is stored.
                object.put("width", image.getWidth()).put("height", image.getHeight());
            } else if (!param.getKey().matches("access_token|format|sdk")) {
                object.put(param.getKey(), param.getValue());
            }
        }
        String id = newObject(object);
        edge(owner + "/" + parts.get(1)).add(id);
        return new Object[] {200, new JSONObject().put("id", id)};
    }

    private static Object[] error(int code, String type, String message) throws Exception {
        return new Object[] {400, new JSONObject().put("error",
                new JSONObject().put("message", message).put("type", type).put("code", code))};
    }

    private static void parseQuery(String query, Map<String, Object> params) throws Exception {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    /** Text parts become strings, file parts stay bytes. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, Object> params) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (split < 0 || nameAt < 0 || nameAt > split) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(split + 4).replaceFirst("\r\n$", "");
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            boolean file = part.substring(0, split).contains("filename=");
            params.put(name, file ? bytes : new String(bytes, StandardCharsets.UTF_8));
        }
    }
}
