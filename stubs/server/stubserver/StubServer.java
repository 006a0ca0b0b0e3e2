/*
 * Stand-in for the app's server (F3dClient's peer), which can't be had: a small working server on
 * this machine. It registers users, issues tokens, stores, lists and deletes uploaded models, limits
 * uploads per day (HTTP 429), names places and makes a depth map from a 2D photo.
 */
package stubserver;

import com.briravel.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;

public final class StubServer {
    /** Places that /geo names: English name, native name, latitude, longitude. */
    private static final Object[][] PLACES = {
        {"Berlin", "Berlin", 52.52, 13.405}, {"Paris", "Paris", 48.8566, 2.3522},
        {"Tokyo", "東京", 35.6762, 139.6503}, {"New York", "New York", 40.7128, -74.006},
        {"Sydney", "Sydney", -33.8688, 151.2093}, {"Moscow", "Москва", 55.7558, 37.6173},
    };

    private static final class User {
        String id;
        String email;
        String token;
        LocalDate uploadDay = LocalDate.now();
        int uploadsToday;
    }

    private static final class Model {
        String id;
        User owner;
        JsonObject metadata;
        byte[] glb;
        byte[] thumbnail;
        long createTimestamp;
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final int dailyUploadLimit;
    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, Object[]> uploadTokens = new HashMap<>();
    private final Map<String, Model> models = new LinkedHashMap<>();
    private final Map<String, byte[]> depthMaps = new HashMap<>();

    public StubServer(int port, int dailyUploadLimit) throws IOException {
        this.dailyUploadLimit = dailyUploadLimit;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            switch (path) {
                case "/register": reply(exchange, 200, register(json(body))); break;
                case "/metadata": reply(exchange, 200, metadata(user(exchange), json(body))); break;
                case "/upload": upload(exchange, multipart(exchange, body)); break;
                case "/delete": delete(exchange, user(exchange), json(body)); break;
                case "/top3dsamples": reply(exchange, 200, list(null)); break;
                case "/usermodels": reply(exchange, 200, list(user(exchange))); break;
                case "/geo": reply(exchange, 200, geo(exchange.getRequestURI().getQuery())); break;
                case "/convert": reply(exchange, 200, convert(user(exchange), multipart(exchange, body).get("image"))); break;
                default: file(exchange, path.substring(1));
            }
        } catch (SecurityException e) {
            reply(exchange, 401, error(e.getMessage()));
        } catch (RuntimeException e) {
            reply(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private JsonObject register(JsonObject request) {
        String email = request.getAsJsonObject("data").get("email").getAsString();
        if (email.isEmpty()) {
            return error("email is required");
        }
        User user = usersByEmail.computeIfAbsent(email.toLowerCase(), e -> {
            User created = new User();
            created.id = "u" + (usersByEmail.size() + 1);
            created.email = email;
            created.token = UUID.randomUUID().toString();
            return created;
        });
        Map<String, Object> data = new HashMap<>();
        data.put("userId", user.id);
        data.put("token", user.token);
        return data(data);
    }

    private JsonObject metadata(User user, JsonObject request) {
        String token = UUID.randomUUID().toString();
        uploadTokens.put(token, new Object[] {user, request.getAsJsonObject("data")});
        Map<String, Object> data = new HashMap<>();
        data.put("token", token);
        return data(data);
    }

    private void upload(HttpExchange exchange, Map<String, byte[]> parts) throws IOException {
        Object[] issued = uploadTokens.remove(text(parts.get("token")));
        if (issued == null) {
            throw new SecurityException("invalid upload token");
        }
        User user = (User) issued[0];
        if (!user.uploadDay.equals(LocalDate.now())) {
            user.uploadDay = LocalDate.now();
            user.uploadsToday = 0;
        }
        if (user.uploadsToday >= dailyUploadLimit) {
            reply(exchange, Constants.RESPONSE_CODE_UPLOAD_LIMIT_RATE_REACHED, error("daily upload limit reached"));
            return;
        }
        user.uploadsToday++;
        Model model = models.get(text(parts.get("fileToken")));
        if (model == null || model.owner != user) {
            model = new Model();
            model.id = UUID.randomUUID().toString().replace("-", "");
            model.owner = user;
            model.createTimestamp = System.currentTimeMillis();
            models.put(model.id, model);
        }
        model.metadata = (JsonObject) issued[1];
        byte[] glb = parts.get("glb");
        model.glb = glb.length > 1 && glb[0] == (byte) 0x1f && glb[1] == (byte) 0x8b
                ? new GZIPInputStream(new ByteArrayInputStream(glb)).readAllBytes() : glb;
        model.thumbnail = parts.get("thumbnail");
        Map<String, Object> data = new HashMap<>();
        data.put("fileToken", model.id);
        data.put("glbUrl", url() + "/" + model.id + ".glb");
        data.put("thumbnailUrl", url() + "/" + model.id + ".jpg");
        data.put("htmlUrl", Constants.SHARE_URL + model.id);
        reply(exchange, 200, data(data));
    }

    private void delete(HttpExchange exchange, User user, JsonObject request) throws IOException {
        Model model = models.get(request.getAsJsonObject("data").get("fileToken").getAsString());
        if (model == null || model.owner != user) {
            reply(exchange, 404, error("no such model"));
            return;
        }
        models.remove(model.id);
        reply(exchange, 200, data(model.id));
    }

    /** Every shared model for null, else the user's own. */
    private JsonObject list(User owner) {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Model model : models.values()) {
            if (owner != null && model.owner != owner) {
                continue;
            }
            Map<String, Object> entry = new HashMap<>();
            entry.put("checksum", member(model.metadata, "checksum"));
            entry.put("title", member(model.metadata, "htmlTitle"));
            entry.put("lastModifiedTimestamp", member(model.metadata, "lastModifiedTimestamp"));
            entry.put("convertedPhoto", member(model.metadata, "convertedPhoto"));
            entry.put("glbUrl", url() + "/" + model.id + ".glb");
            entry.put("thumbnailUrl", url() + "/" + model.id + ".jpg");
            entry.put("shareUrl", Constants.SHARE_URL + model.id);
            entry.put("modelEngine", Constants.MODEL_ENGINE_JSON);
            entry.put("createTimestamp", model.createTimestamp);
            entries.add(entry);
        }
        return data(entries);
    }

    private JsonObject geo(String query) {
        String[] coordinates = query.replace("coordinates=", "").replace("%2C", ",").split(",");
        double latitude = Double.parseDouble(coordinates[0]);
        double longitude = Double.parseDouble(coordinates[1]);
        Object[] nearest = PLACES[0];
        for (Object[] place : PLACES) {
            if (distance(place, latitude, longitude) < distance(nearest, latitude, longitude)) {
                nearest = place;
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("locationEng", nearest[0]);
        data.put("locationNative", nearest[1]);
        return data(data);
    }

    private static double distance(Object[] place, double latitude, double longitude) {
        return Math.hypot((Double) place[2] - latitude, (Double) place[3] - longitude);
    }

    /** A plain stand-in for depth estimation: the photo's brightness, nearer where brighter. */
    private JsonObject convert(User user, byte[] image) throws IOException {
        BufferedImage photo = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
        if (photo == null) {
            return error("not an image");
        }
        BufferedImage depth = new BufferedImage(photo.getWidth(), photo.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        depth.getGraphics().drawImage(photo, 0, 0, null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(depth, "jpg", jpeg);
        String token = UUID.randomUUID().toString().replace("-", "");
        depthMaps.put("dm_" + token + ".jpg", jpeg.toByteArray());
        Map<String, Object> data = new HashMap<>();
        data.put("token", token);
        return data(data);
    }

    private void file(HttpExchange exchange, String name) throws IOException {
        byte[] content = depthMaps.get(name);
        Model model = models.get(name.replaceAll("\\.(glb|jpg)$", ""));
        if (model != null) {
            content = name.endsWith(".glb") ? model.glb : model.thumbnail;
        }
        if (content == null) {
            reply(exchange, 404, error("not found"));
            return;
        }
        exchange.sendResponseHeaders(200, content.length);
        exchange.getResponseBody().write(content);
        exchange.close();
    }

    private User user(HttpExchange exchange) {
        String userId = exchange.getRequestHeaders().getFirst("userId");
        String token = exchange.getRequestHeaders().getFirst("token");
        for (User user : usersByEmail.values()) {
            if (user.id.equals(userId) && user.token.equals(token)) {
                return user;
            }
        }
        throw new SecurityException("not registered");
    }

    private JsonObject json(byte[] body) {
        return gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
    }

    private static Object member(JsonObject object, String name) {
        return object == null || !object.has(name) || object.get(name).isJsonNull() ? null
                : object.get(name).getAsJsonPrimitive().isNumber() ? object.get(name).getAsLong()
                : object.get(name).getAsJsonPrimitive().isBoolean() ? object.get(name).getAsBoolean()
                : object.get(name).getAsString();
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private JsonObject data(Object data) {
        JsonObject reply = new JsonObject();
        reply.add("data", gson.toJsonTree(data));
        return reply;
    }

    private static JsonObject error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", message);
        return reply;
    }

    private void reply(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(HttpExchange exchange, byte[] body) {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9))
                .getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String separator = new String(boundary, StandardCharsets.ISO_8859_1);
        // The first boundary has no leading line break.
        for (String part : ("\r\n" + text).split(java.util.regex.Pattern.quote(separator))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headersEnd < 0 || nameStart < 0 || nameStart > headersEnd) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            parts.put(name, part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** Runs the server until stopped: port (default 8080) and daily upload limit (default 10). */
    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 10);
        System.out.println("Stub server at " + server.url());
    }
}
