// Stand-in for the app's web API: answers, over HTTP on loopback, every endpoint the app calls, working on the data seeded from stubs/data.json.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * The app reaches it through the JVM's HTTP proxy settings, so the hosts written in the app stay: the path
 * seen is /index.php/api/&lt;Endpoint&gt; for the API and /apk/&lt;file&gt; for downloads. Bodies in and out are the
 * JSON of the app's request and response classes; a member is kept with the keys of Web/Entity/Member.
 */
public class ReplacementServer {

    public static final String DATA_FILE = "stubs/data.json";

    private static final String API = "/index.php/api/";
    private static final String APK = "/apk/";

    /** NewUserRequest's keys, each followed by the member key it fills. */
    private static final String[] NEW_MEMBER_KEYS = {
        "cardID", "cardid", "tagID", "tagid", "username", "login", "password", "password",
        "firstName", "firstname", "lastName", "lastname", "mobilenumber", "mobilenumber", "cin", "cin",
        "city", "city", "address", "address", "lat", "latitude", "lng", "longitude",
        "member_types_id", "member_types_id", "deposits_id", "depositsId", "rootCardID", "rootCardID",
        "mobiledate", "mobiledate"};

    /** UserCriteriaRequest's keys, each followed by the member key it compares. */
    private static final String[] CRITERIA_KEYS = {
        "login", "login", "password", "password", "member_type", "member_type",
        "firstname", "firstname", "lastname", "lastname"};

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final JsonArray memberTypes;
    private final JsonArray deposits;
    private final JsonArray villes;
    private final List<String> apks = new ArrayList<>();
    private final List<JsonObject> members = new ArrayList<>();
    private final List<JsonObject> purchases = new ArrayList<>();
    private final List<JsonObject> visits = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private int version;
    private String failing;

    private ReplacementServer(JsonObject data) throws IOException {
        memberTypes = data.getAsJsonArray("memberTypes");
        deposits = data.getAsJsonArray("deposits");
        villes = data.getAsJsonArray("villes");
        version = data.get("version").getAsInt();
        for (JsonElement apk : data.getAsJsonArray("apks")) {
            apks.add(apk.getAsString());
        }
        for (JsonElement member : data.getAsJsonArray("members")) {
            members.add(normalize(member.getAsJsonObject()));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Loads stubs/data.json (relative to the working directory), listens on a free loopback port and points
     * the JVM's HTTP proxy at it.
     */
    public static ReplacementServer start() {
        try (Reader in = new InputStreamReader(new FileInputStream(DATA_FILE), StandardCharsets.UTF_8)) {
            ReplacementServer server = new ReplacementServer(new Gson().fromJson(in, JsonObject.class));
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        if (String.valueOf(port()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    // What it holds, as copies.

    public synchronized List<JsonObject> members() {
        return copies(members);
    }

    public synchronized JsonObject memberByCard(String card) {
        return copy(find("cardid", card));
    }

    public synchronized JsonObject memberByTag(String tag) {
        return copy(find("tagid", tag));
    }

    public synchronized List<JsonObject> purchases() {
        return copies(purchases);
    }

    public synchronized List<JsonObject> visits() {
        return copies(visits);
    }

    /** The names of the APK files served, in order. */
    public synchronized List<String> downloads() {
        return new ArrayList<>(downloads);
    }

    /** Publishes another version code. */
    public synchronized void setVersion(int version) {
        this.version = version;
    }

    /** Answers the API endpoint with a server error (HTTP 500) from now on; null for none. */
    public synchronized void fail(String endpoint) {
        failing = endpoint;
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            synchronized (this) {
                if (path.startsWith(APK) && apks.contains(path.substring(APK.length()))) {
                    downloads.add(path.substring(APK.length()));
                    type = "application/vnd.android.package-archive";
                    // The body is a short text naming the file rather than an Android package,
                    // unlike a real APK download, so tests can check that a file was fetched and
                    // saved but nothing served here could be installed.
                    body = ("placeholder " + path.substring(APK.length())).getBytes(StandardCharsets.UTF_8);
                } else if (path.replaceAll("/+$", "").equals(API + failing)) {
                    status = 500;
                    body = gson.toJson(simple(-1, "Erreur du serveur")).getBytes(StandardCharsets.UTF_8);
                } else {
                    JsonObject answer = path.startsWith(API)
                            ? answer(path.substring(API.length()).replaceAll("/+$", ""), read(exchange))
                            : null;
                    if (answer == null) {
                        status = 404;
                        answer = simple(-1, "Introuvable : " + path);
                    }
                    body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = gson.toJson(simple(-1, String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        JsonObject json = gson.fromJson(new String(bytes.toByteArray(), StandardCharsets.UTF_8), JsonObject.class);
        return json == null ? new JsonObject() : json;
    }

    /** The answer of one endpoint, or null for an unknown one. */
    private JsonObject answer(String endpoint, JsonObject in) {
        switch (endpoint) {
            case "Login": {
                JsonObject member = find("login", str(in, "login"));
                if (member == null || !str(in, "password").equals(str(member, "password"))) {
                    return simple(-1, "Identifiant ou mot de passe incorrect");
                }
                return withMember(member);
            }
            case "Findbycard":
                return withMember(find("cardid", str(in, "cardid")));
            case "FindByTag":
                return withMember(find("tagid", str(in, "tagid")));
            case "Find":
                return withMember(findCardOrTag(str(in, "code")));
            case "Tagexists":
                return find("tagid", str(in, "tagid")) != null ? simple(-1, "Ce tag est déjà attribué") : simple(0, "");
            case "DuplicatedCard":
                return find("cardid", str(in, "cardid")) != null ? simple(-1, "Cette carte est déjà attribuée") : simple(0, "");
            case "Newmember":
                return newMember(in);
            case "Updatecard":
                return change("cardid", str(in, "oldCard"), str(in, "newCard"));
            case "Updatetag":
                return change("tagid", str(in, "oldTag"), str(in, "newTag"));
            case "Updatephone": {
                JsonObject member = findCardOrTag(str(in, "tag"));
                if (member == null) {
                    return simple(-1, "Membre introuvable");
                }
                copy(in, member, "mobilenumber", "mobilenumber", "firstname", "firstname", "lastname", "lastname");
                return simple(0, "Membre mis à jour");
            }
            case "Visite":
                visits.add(in);
                return simple(0, "Visite enregistrée");
            case "MemberTypes":
                return with(simple(0, ""), "memberTypes", memberTypes);
            case "Deposits":
                return with(simple(0, ""), "deposits", deposits);
            case "Villes":
                return with(simple(0, ""), "villes", villes);
            case "FindAll":
                return list(member -> matches(in, member));
            case "GetByType":
                return list(member -> num(member, "depositsId") == num(in, "depositsId")
                        && num(member, "member_types_id") == num(in, "member_types_id"));
            case "ClosestPdv":
                return closestPdv(in);
            case "transaction":
                // The sync sends a purchase again until it hears back: one id is kept once.
                if (str(in, "id").isEmpty() || purchases.stream().noneMatch(p -> str(p, "id").equals(str(in, "id")))) {
                    purchases.add(in);
                }
                return simple(0, "Transaction enregistrée");
            case "version": {
                JsonObject answer = simple(0, "");
                answer.addProperty("versionCode", version);
                return answer;
            }
            default:
                return null;
        }
    }

    /** Creates a member, or updates the one holding the tag sent; a card held by another member is refused. */
    private JsonObject newMember(JsonObject in) {
        String card = str(in, "cardID");
        if (card.isEmpty()) {
            return results(-2996, "La carte est obligatoire");
        }
        JsonObject member = find("tagid", str(in, "tagID"));
        JsonObject holder = find("cardid", card);
        if (holder != null && holder != member) {
            return results(-5, "La carte " + card + " est déjà attribuée à un autre membre");
        }
        boolean created = member == null;
        if (created) {
            member = new JsonObject();
            member.addProperty("id", members.stream().mapToInt(m -> (int) num(m, "id")).max().orElse(0) + 1);
            member.addProperty("points_balance", 0);
            members.add(member);
        }
        copy(in, member, NEW_MEMBER_KEYS);
        normalize(member);
        return results(0, created ? "Membre créé" : "Membre mis à jour");
    }

    /** Moves a member from one card (or tag) to another: -1 for an unknown member, -2 for a value held by another. */
    private JsonObject change(String key, String oldValue, String newValue) {
        JsonObject member = find(key, oldValue);
        if (member == null) {
            return simple(-1, "Membre introuvable");
        }
        JsonObject holder = find(key, newValue);
        if (newValue.isEmpty() || (holder != null && holder != member)) {
            return simple(-2, "Déjà attribué à un autre membre");
        }
        member.addProperty(key, newValue);
        return simple(0, "Membre mis à jour");
    }

    /** Points of sale, nearest first (optionally of one depot). */
    private JsonObject closestPdv(JsonObject in) {
        double lat = num(in, "latitude");
        double lng = num(in, "longitude");
        double depot = num(in, "depositsId");
        List<JsonObject> found = filter(member -> "POS".equals(str(member, "member_type"))
                && (depot <= 0 || num(member, "depositsId") == depot));
        double cos = Math.cos(Math.toRadians(lat));
        found.sort(Comparator.comparingDouble(member -> Math.hypot(num(member, "latitude") - lat,
                (num(member, "longitude") - lng) * cos)));
        return withMembers(found);
    }

    private boolean matches(JsonObject criteria, JsonObject member) {
        for (int i = 0; i < CRITERIA_KEYS.length; i += 2) {
            String wanted = str(criteria, CRITERIA_KEYS[i]);
            if (!wanted.isEmpty() && !wanted.equalsIgnoreCase(str(member, CRITERIA_KEYS[i + 1]))) {
                return false;
            }
        }
        String deposit = str(criteria, "deposit");
        return deposit.isEmpty() || deposit.equalsIgnoreCase(name(deposits, "id", num(member, "depositsId")));
    }

    /** Fills member_type from member_types_id, and an empty tag where there is none. */
    private JsonObject normalize(JsonObject member) {
        member.addProperty("member_type", name(memberTypes, "id", num(member, "member_types_id")));
        if (str(member, "tagid").isEmpty()) {
            member.addProperty("tagid", "");
        }
        return member;
    }

    // Members

    private JsonObject find(String key, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (JsonObject member : members) {
            if (value.equals(str(member, key))) {
                return member;
            }
        }
        return null;
    }

    private JsonObject findCardOrTag(String code) {
        JsonObject member = find("cardid", code);
        return member != null ? member : find("tagid", code);
    }

    private List<JsonObject> filter(Predicate<JsonObject> test) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject member : members) {
            if (test.test(member)) {
                found.add(member);
            }
        }
        return found;
    }

    private JsonObject list(Predicate<JsonObject> test) {
        return withMembers(filter(test));
    }

    // Answers

    private static JsonObject simple(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return answer;
    }

    private static JsonObject with(JsonObject answer, String key, JsonElement value) {
        answer.add(key, value);
        return answer;
    }

    private static JsonObject withMember(JsonObject member) {
        return member == null ? simple(-1, "Membre introuvable") : with(simple(0, ""), "member", member);
    }

    private static JsonObject withMembers(List<JsonObject> found) {
        JsonArray array = new JsonArray();
        for (JsonObject member : found) {
            array.add(member);
        }
        return with(simple(0, ""), "members", array);
    }

    /** UserCreationResponse: a code and its messages. */
    private static JsonObject results(int code, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("message", message);
        JsonArray results = new JsonArray();
        results.add(result);
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.add("results", results);
        return answer;
    }

    // JSON values

    private static String str(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static double num(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
    }

    /** The name of the entry whose key holds the value, or "". */
    private static String name(JsonArray entries, String key, double value) {
        for (JsonElement entry : entries) {
            if (num(entry.getAsJsonObject(), key) == value) {
                return str(entry.getAsJsonObject(), "name");
            }
        }
        return "";
    }

    /** Copies the values sent (pairs of key sent, key kept), leaving out those not sent or empty. */
    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (int i = 0; i < keys.length; i += 2) {
            if (!str(from, keys[i]).isEmpty()) {
                to.add(keys[i + 1], from.get(keys[i]));
            }
        }
    }

    private JsonObject copy(JsonObject json) {
        return json == null ? null : gson.fromJson(json, JsonObject.class);
    }

    private List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject json : list) {
            copies.add(copy(json));
        }
        return copies;
    }
}
