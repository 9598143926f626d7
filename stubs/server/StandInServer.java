/*
 * Stand-in server: for tests and local runs, it replaces every server the app calls.
 *
 * - The app's own server, at the vault preference local_ip (tests set "http://localhost"):
 *   /myserver/APIBlasts.php, /myserver/APIUsuarios.php, /myserver/APIProjects.php.
 * - The outside hosts named in the code: vendor.example (login and licence), products.example
 *   (shared products), mail.example (sendMail.php, sendMail_2.php), images.example
 *   (base64_to_jpg.php), storage.vendor.example and storage.mining-app.example
 *   (delete_picture.php), photos-cdn.example (/photos/<name>).
 *
 * It listens on loopback only (the address "localhost" names): HTTP on port 80 and HTTPS on 443. The HTTPS key is
 * target/stand-in.p12, which the build makes with keytool. The JVM that runs the app maps those host
 * names to 127.0.0.1 (-Djdk.net.hosts.file=stubs/server/hosts) and trusts that key store. Both
 * servers use the same handler, which chooses the call by its path and its p= parameter.
 * The server stores what it is sent and answers from that. Its starting data is
 * stubs/server/data.json. Both paths are relative to the project folder. The login call is the
 * licence server and always refuses: the right password returns the account with an end date
 * already past, and a wrong password returns {}.
 * Every call and the response shape its caller expects: server-api.md (in the shared folder).
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInServer implements HttpHandler {
    private static final String DATA_FILE = "stubs/server/data.json";
    private static final String KEY_STORE = "target/stand-in.p12";
    private static final char[] KEY_PASSWORD = "stand-in".toCharArray();
    private static final String CLOSED = "This blast is closed for updates";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /** updateBoreholeSelectedFields: posted parameter, hole key, kind of value accepted. */
    private static final String[][] HOLE_FIELDS = {
        {"utmx", "PX", "num"}, {"utmy", "PY", "num"}, {"Pz", "PZ", "num"}, {"length", "Le", "num"},
        {"stemming", "St", "num"}, {"subdrilling", "Sd", "num"}, {"Di", "Di", "num"},
        {"angle", "An", "num"}, {"azimuth", "Az", "num"}, {"watercolumn", "WC", "num"},
        {"bulk", "TEB", "num"}, {"cartridge", "TEC", "num"},
        {"waterpresence", "WCP", "flag"}, {"red", "Red", "flag"}, {"deleted", "El", "flag"},
        {"chc", "ChC", "flag"}, {"chg", "ChG", "flag"}, {"VGm", "VGm", "flag"}, {"VCh", "VCh", "flag"},
        {"Nu", "Nu", "int"}, {"eaq", "EaQ", "text"}, {"pr", "Pr", "text"}, {"Pi", "Pi", "text"},
        {"Co", "Co", "text"}, {"La", "La", "text"}, {"GId", "GId", "text"}, {"Dl", "drill", "text"}};

    private static StandInServer running;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final String startingData;
    private JsonObject data;

    /** What the app sent and cannot read back. Each record holds "call" and the posted parameters. */
    public final List<JsonObject> mails = Collections.synchronizedList(new ArrayList<JsonObject>());
    public final List<JsonObject> deviations = Collections.synchronizedList(new ArrayList<JsonObject>());
    public final List<JsonObject> hydradets = Collections.synchronizedList(new ArrayList<JsonObject>());
    public final List<JsonObject> reports = Collections.synchronizedList(new ArrayList<JsonObject>());
    /** Uploaded pictures (JPEG bytes) by name. */
    public final Map<String, byte[]> pictures = new ConcurrentHashMap<>();

    private StandInServer(String startingData) {
        this.startingData = startingData;
        reset();
    }

    /** Starts both servers once per class loader, with the data file loaded, and returns the running instance. */
    public static synchronized StandInServer start() {
        if (running != null) return running;
        try {
            StandInServer handler = new StandInServer(new String(Files.readAllBytes(Paths.get(DATA_FILE)), UTF_8));
            InetAddress loopback = InetAddress.getByName("localhost");
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (HttpServer server : new HttpServer[] {http, https}) {
                server.createContext("/", handler);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stand-in server");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            }
            running = handler;
            return handler;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("the stand-in server did not start (run from the project folder, after the build made "
                    + KEY_STORE + ")", e);
        }
    }

    /** Reloads the starting data and forgets everything that was sent. */
    public synchronized void reset() {
        data = JsonParser.parseString(startingData).getAsJsonObject();
        mails.clear();
        deviations.clear();
        hydradets.clear();
        reports.clear();
        pictures.clear();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on " + InetAddress.getByName("localhost").getHostAddress() + " ports 80 and 443; Ctrl-C stops it.");
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, KEY_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    // ---------------------------------------------------------------- HTTP

    /** A response: status, Content-Type and body. */
    private static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Answer text(int status, String body) {
        return new Answer(status, "text/plain; charset=UTF-8", body.getBytes(UTF_8));
    }

    private static Answer text(String body) {
        return text(200, body);
    }

    private Answer json(JsonElement body) {
        return new Answer(200, "application/json; charset=UTF-8", gson.toJson(body).getBytes(UTF_8));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Map<String, String> params = new HashMap<>();
            // Query values mostly arrive unencoded, so a literal '+' stays '+'. The one caller that
            // does encode (products) encodes a space as %20, never as '+'. POST bodies (the login's
            // too) are form-encoded, where '+' is a space.
            parse(exchange.getRequestURI().getRawQuery(), true, params);
            parse(new String(readAll(exchange.getRequestBody()), UTF_8), false, params);
            synchronized (this) {
                answer = route(exchange.getRequestURI().getPath(), params);
            }
        } catch (RuntimeException e) {
            answer = text(500, "stand-in server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    private static void parse(String encoded, boolean query, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key, query), decode(value, query));
        }
    }

    private static String decode(String s, boolean query) {
        try {
            return URLDecoder.decode(query ? s.replace("+", "%2B") : s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s; // a raw value with a stray '%'
        }
    }

    private Answer route(String path, Map<String, String> in) {
        String p = in.getOrDefault("p", "");
        switch (path) {
            case "/myserver/APIBlasts.php": return blastCall(p, in);
            case "/myserver/APIUsuarios.php": return userCall(p, in);
            case "/myserver/APIProjects.php":
                if (p.equals("listalljson")) return json(projectsOf(in.get("user")));
                break;
            case "/sendMail.php":
            case "/sendMail_2.php":
                mails.add(record(path.substring(1), in));
                return text("Email sent");
            case "/base64_to_jpg.php":
                if (!in.containsKey("name") || !in.containsKey("b64")) return text(400, "name and b64 needed");
                pictures.put(in.get("name"), Base64.getMimeDecoder().decode(in.get("b64")));
                return text("saved " + in.get("name"));
            case "/delete_picture.php":
                return text(pictures.remove(in.getOrDefault("picture", "")) != null ? "deleted" : "no such picture");
            default:
                if (path.startsWith("/photos/")) {
                    byte[] jpeg = pictures.get(path.substring("/photos/".length()));
                    if (jpeg != null) return new Answer(200, "image/jpeg", jpeg);
                    return text(404, "no such picture");
                }
        }
        return text(404, "the stand-in server has no call " + path + (p.isEmpty() ? "" : "?p=" + p));
    }

    // ---------------------------------------------------------------- APIUsuarios, APIProjects

    private Answer userCall(String p, Map<String, String> in) {
        switch (p) {
            case "getjson": return json(login(in.get("login"), in.get("password")));
            case "getCloudProducts": return json(array(data.getAsJsonObject("cloudProducts"), in.get("login")));
            case "getCloudProductsShared": return json(array(data.getAsJsonObject("sharedProducts"), in.get("code")));
            default: return text(404, "the stand-in server has no APIUsuarios call p=" + p);
        }
    }

    /** The licence server: never grants a licence. The right password returns the account with a past end date. */
    private JsonObject login(String login, String password) {
        JsonObject account = new JsonObject();
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (!str(user, "login").equalsIgnoreCase(String.valueOf(login)) || !str(user, "password").equals(password)) continue;
            for (String key : new String[] {"email", "login", "name", "company", "id", "serverAddress"}) {
                if (user.has(key)) account.add(key, user.get(key));
            }
            account.addProperty("data_final", pastDay(str(user, "data_final")));
        }
        return account;
    }

    /** The stored end date if it is already past, otherwise yesterday. */
    private static String pastDay(String day) {
        LocalDate today = LocalDate.now();
        try {
            if (LocalDate.parse(day, DAY).isBefore(today)) return day;
        } catch (RuntimeException e) {
            // not a dd/MM/yyyy date: yesterday stands in
        }
        return today.minusDays(1).format(DAY);
    }

    /** Projects the user owns or is a member of: {Name, ServerId, CreationData, Owner}. */
    private JsonArray projectsOf(String user) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("projects")) {
            JsonObject project = e.getAsJsonObject();
            if (!maySee(project, user)) continue;
            out.add(copy(project, "Name", "ServerId", "CreationData", "Owner"));
        }
        return out;
    }

    private static boolean maySee(JsonObject project, String user) {
        if (user == null) return false;
        if (str(project, "Owner").equalsIgnoreCase(user)) return true;
        JsonArray members = project.has("Members") ? project.getAsJsonArray("Members") : new JsonArray();
        for (JsonElement m : members) if (m.getAsString().equalsIgnoreCase(user)) return true;
        return false;
    }

    // ---------------------------------------------------------------- APIBlasts

    private Answer blastCall(String p, Map<String, String> in) {
        switch (p) {
            case "listalljson": return json(blastsOf(in.get("project"), in.get("user")));
            case "getBoreholesAppJson": return json(list(blast(in.get("blast")), "holes"));
            case "getExplosivesAppJson": return json(list(blast(in.get("blast")), "explosives"));
            case "getBlastPath": return json(list(blast(in.get("blastId")), "paths"));
            case "getPlannedHolesForBlast": return json(list(blast(in.get("blastID")), "plannedHoles"));
            case "getBlastZones": return json(list(blast(in.get("blastId")), "zones"));
            case "getAdditionalInformation": {
                JsonObject blast = blast(in.get("blastId"));
                return json(blast != null && blast.has("info") ? blast.get("info") : new JsonObject());
            }
            case "setAdditionalInformation": {
                JsonObject blast = blast(in.get("blastId"));
                if (blast == null) return text(404, "no blast " + in.get("blastId"));
                JsonElement info = JsonParser.parseString(in.getOrDefault("info", ""));
                if (!info.isJsonObject()) return text(400, "info must be a JSON object");
                blast.add("info", info);
                return text("ok");
            }
            case "updateBoreholeSelectedFields": return text(updateHole(in));
            case "setHydradet":
                hydradets.add(record(p, in));
                return text("ok");
            case "setDeviation":
                deviations.add(record(p, in));
                return text("ok");
            case "report":
                reports.add(record(p, in));
                return text(report(in.get("blastId")));
            case "reportDemo":
                reports.add(record(p, in));
                return text("Report sent to " + in.get("user"));
            case "problems": {
                JsonArray out = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("problems")) {
                    if (str(e.getAsJsonObject(), "class").equals(in.get("class"))) out.add(e);
                }
                return json(out);
            }
            default: return text(404, "the stand-in server has no APIBlasts call p=" + p);
        }
    }

    /** The project's blasts, as the list shows them, with Loaded recomputed from their holes. */
    private JsonArray blastsOf(String projectId, String user) {
        JsonArray out = new JsonArray();
        JsonObject project = find(data.getAsJsonArray("projects"), "ServerId", projectId);
        if (project == null || !maySee(project, user)) return out;
        for (JsonElement e : data.getAsJsonArray("blasts")) {
            JsonObject blast = e.getAsJsonObject();
            if (!str(blast, "Project").equals(projectId)) continue;
            JsonObject row = copy(blast, "ServerId", "Name", "CreationData", "Nu", "Crest", "Toe", "initialX", "initialY");
            row.addProperty("Loaded", loaded(blast));
            out.add(row);
        }
        return out;
    }

    /** Percentage of holes with Ch "1", to two decimals, worked out the same way as the app. */
    private static String loaded(JsonObject blast) {
        JsonArray holes = list(blast, "holes");
        if (holes.size() == 0) return "0.0";
        double charged = 0;
        for (JsonElement h : holes) if (str(h.getAsJsonObject(), "Ch").equals("1")) charged++;
        return String.valueOf(Math.round(charged / holes.size() * 100 * 100d) / 100d);
    }

    private String report(String blastId) {
        JsonObject blast = blast(blastId);
        if (blast == null) return "No blast " + blastId + " on the server.";
        JsonArray holes = list(blast, "holes");
        int charged = 0;
        double kg = 0;
        for (JsonElement e : holes) {
            JsonObject hole = e.getAsJsonObject();
            if (str(hole, "Ch").equals("1")) charged++;
            if (!str(hole, "El").equals("1")) kg += num(hole, "TEB") + num(hole, "TEC");
        }
        return String.format(Locale.ROOT, "Blast %s: %d holes, %d charged (%s%%), %.1f kg of explosives.",
                str(blast, "Name"), holes.size(), charged, loaded(blast), kg);
    }

    /**
     * Saves the posted fields into the hole and marks it charged. holeId -1 creates the hole the first
     * time; later posts find it by its GId. Answers exactly "ok", or the closed message.
     */
    private String updateHole(Map<String, String> in) {
        JsonObject blast = blast(in.get("BId"));
        if (blast == null) return "No blast " + in.get("BId");
        if (str(blast, "Closed").equals("1")) return CLOSED;
        String id = in.get("holeId");
        if (id == null) return "No holeId";
        if (!blast.has("holes")) blast.add("holes", new JsonArray());
        JsonArray holes = blast.getAsJsonArray("holes");
        JsonObject hole = id.equals("-1") ? null : find(holes, "Id", id);
        boolean created = false;
        if (id.equals("-1")) {
            if (in.containsKey("GId")) hole = find(holes, "GId", in.get("GId"));
            if (hole == null) {
                hole = newHole(str(blast, "ServerId"), holes);
                holes.add(hole);
                created = true;
            }
        }
        if (hole == null) return "No hole " + id + " in blast " + str(blast, "ServerId");
        for (String[] field : HOLE_FIELDS) {
            String value = in.get(field[0]);
            if (value != null && fits(value, field[2])) hole.addProperty(field[1], value);
        }
        hole.addProperty("Ch", "1");
        if (created || in.containsKey("utmx") || in.containsKey("utmy")) hole.add("ZI", zonesOf(blast, hole));
        return "ok";
    }

    private static boolean fits(String value, String kind) {
        try {
            switch (kind) {
                case "num": double d = Double.parseDouble(value); return !Double.isNaN(d) && !Double.isInfinite(d);
                case "int": Integer.parseInt(value); return true;
                case "flag": return value.equals("0") || value.equals("1");
                default: return true;
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A new hole with a fresh integer Id, the next number, and every key the app needs set. */
    private JsonObject newHole(String blastId, JsonArray holes) {
        int id = 0;
        int number = 0;
        for (JsonElement b : data.getAsJsonArray("blasts")) {
            for (JsonElement h : list(b.getAsJsonObject(), "holes")) id = Math.max(id, (int) num(h.getAsJsonObject(), "Id"));
        }
        for (JsonElement h : holes) number = Math.max(number, (int) num(h.getAsJsonObject(), "Nu"));
        JsonObject hole = new JsonObject();
        hole.addProperty("Id", id + 1);
        hole.addProperty("BId", blastId);
        hole.addProperty("Nu", String.valueOf(number + 1));
        hole.addProperty("La", "");
        for (String key : new String[] {"PX", "PY", "PZ", "Le", "St", "Sd", "Di", "An", "Az", "WC", "TEB", "TEC",
                "WCP", "El", "Red", "Ch", "ChC", "ChG", "VCh", "VGm"}) hole.addProperty(key, "0");
        hole.addProperty("EaQ", "");
        hole.addProperty("Pr", "");
        hole.addProperty("Pi", "[]");
        hole.addProperty("Co", "");
        hole.add("ZI", new JsonArray());
        return hole;
    }

    /**
     * Indexes of the zones whose "points" polygon holds the hole (PX, PY). For zones without a polygon,
     * the hole keeps the membership it already had.
     */
    private static JsonArray zonesOf(JsonObject blast, JsonObject hole) {
        JsonArray had = hole.has("ZI") && hole.get("ZI").isJsonArray() ? hole.getAsJsonArray("ZI") : new JsonArray();
        JsonArray zones = list(blast, "zones");
        JsonArray out = new JsonArray();
        for (int i = 0; i < zones.size(); i++) {
            JsonObject zone = zones.get(i).getAsJsonObject();
            boolean inside = zone.has("points")
                    ? contains(zone.getAsJsonArray("points"), num(hole, "PX"), num(hole, "PY"))
                    : had.contains(new JsonPrimitive(i));
            if (inside) out.add(i);
        }
        return out;
    }

    private static boolean contains(JsonArray polygon, double x, double y) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            JsonObject a = polygon.get(i).getAsJsonObject();
            JsonObject b = polygon.get(j).getAsJsonObject();
            double ax = num(a, "X"), ay = num(a, "Y"), bx = num(b, "X"), by = num(b, "Y");
            if ((ay > y) != (by > y) && x < (bx - ax) * (y - ay) / (by - ay) + ax) inside = !inside;
        }
        return inside;
    }

    // ---------------------------------------------------------------- data helpers

    private JsonObject blast(String serverId) {
        return find(data.getAsJsonArray("blasts"), "ServerId", serverId);
    }

    private static JsonObject find(JsonArray objects, String key, String value) {
        if (value == null) return null;
        for (JsonElement e : objects) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsString().equals(value)) return o;
        }
        return null;
    }

    /** The array under key, or [] when the object or the key is missing. */
    private static JsonArray list(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonArray array(JsonObject byName, String name) {
        return name != null && byName != null && byName.has(name) ? byName.getAsJsonArray(name) : new JsonArray();
    }

    private static JsonObject copy(JsonObject from, String... keys) {
        JsonObject to = new JsonObject();
        for (String key : keys) if (from.has(key)) to.add(key, from.get(key));
        return to;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static double num(JsonObject o, String key) {
        try {
            return Double.parseDouble(str(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject record(String call, Map<String, String> params) {
        JsonObject record = new JsonObject();
        record.addProperty("call", call);
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) record.addProperty(e.getKey(), e.getValue());
        return record;
    }
}
