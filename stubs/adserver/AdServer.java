/*
 * Stand-in for the ad server, an outside service the SDK talks to. It is a small HTTP server on
 * 127.0.0.1 that answers from a folder: every "*.ad.json" file is one ad in the wire format,
 * "config.json" is the config (CacheMode), any other file is a resource served under /files/ (with
 * Range requests). "{{base}}" in the JSON files stands for the server's own base URL. It computes
 * each answer from the folder and the request and records the events, errors, beacons and logs it
 * receives.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET /ads?appId=..&amp;cached=ccIdKey,.. gives the ad list: all the folder's ads, their scores per
 * slot (the ad's priority for each slot its idMappings name), the config, and a DELETE operation
 * for each cached ad no longer in the folder. POST /check decides for the posted slot: SUPPRESSED
 * when a draw falls under the slot's suppressionRate, NOT_SHOW when no ad names the slot, else
 * SHOW_ONE_OF_AD with the slot's ads by priority (the cached ones by id, the others whole). POST
 * /event, /error and /ander (logs) and GET /beacon/.. are recorded.
 */
public class AdServer {
    static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    static final Pattern CC_ID = Pattern.compile("(-?\\d+)-(-?\\d+)-(-?\\d+)");

    public final File folder;
    public final HttpServer server;
    public final String baseUrl;
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final List<String> errors = new CopyOnWriteArrayList<>();
    public final List<String> beacons = new CopyOnWriteArrayList<>();
    public final List<String> logs = new CopyOnWriteArrayList<>();
    final Random random = new Random();

    /** Serves the folder on 127.0.0.1 at the port, or at a free one when port is 0. */
    public AdServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "ad-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/ads")) {
                reply(exchange, 200, adList(query(exchange, "cached")));
            } else if (path.equals("/check")) {
                reply(exchange, 200, check(new JSONObject(body)));
            } else if (path.equals("/event") || path.equals("/error") || path.equals("/ander")) {
                (path.equals("/event") ? events : path.equals("/error") ? errors : logs).add(body);
                reply(exchange, 200, "{}");
            } else if (path.startsWith("/beacon/")) {
                beacons.add(exchange.getRequestURI().toString());
                reply(exchange, 200, "");
            } else if (path.startsWith("/files/")) {
                file(exchange, new File(folder, path.substring("/files/".length())));
            } else {
                reply(exchange, 404, "");
            }
        } catch (JSONException | RuntimeException e) {
            reply(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    String adList(String cached) throws IOException {
        List<Ad> ads = ads();
        StringBuilder out = new StringBuilder("{\"ads\":[");
        Map<String, List<String>> scores = new LinkedHashMap<>();
        Set<String> present = new HashSet<>();
        for (int i = 0; i < ads.size(); i++) {
            Ad ad = ads.get(i);
            out.append(i > 0 ? "," : "").append(ad.text);
            if (ad.json != null) {
                present.add(ad.ccIdKey());
                for (String slot : ad.slots()) {
                    scores.computeIfAbsent(slot, k -> new ArrayList<>())
                            .add("{\"ccId\":" + ad.json.optJSONObject("ccId") + ",\"score\":" + ad.json.optInt("priority") + "}");
                }
            }
        }
        out.append("],\"adsByName\":{");
        int n = 0;
        for (Map.Entry<String, List<String>> slot : scores.entrySet()) {
            out.append(n++ > 0 ? "," : "").append(JSONObject.quote(slot.getKey())).append(":[")
                    .append(String.join(",", slot.getValue())).append("]");
        }
        String config = text("config.json");
        out.append("},\"metadata\":").append(config == null ? "null" : config).append(",\"extras\":[");
        n = 0;
        for (String key : cached == null || cached.isEmpty() ? new String[0] : cached.split(",")) {
            Matcher m = CC_ID.matcher(key);
            if (m.matches() && !present.contains(key)) {
                out.append(n++ > 0 ? "," : "").append("{\"operationType\":2,\"ccId\":{\"campaignId\":").append(m.group(1))
                        .append(",\"campaignVersion\":").append(m.group(2)).append(",\"creativeId\":").append(m.group(3)).append("}}");
            }
        }
        return out.append("]}").toString();
    }

    String check(JSONObject request) throws IOException, JSONException {
        String slot = request.getString("slotId");
        JSONArray cachedIds = request.optJSONArray("cachedAdIds");
        Set<String> cached = new HashSet<>();
        for (int i = 0; cachedIds != null && i < cachedIds.length(); i++) {
            cached.add(cachedIds.getString(i));
        }
        if (random.nextDouble() < suppressionRate(slot)) {
            return "{\"mode\":4,\"ads\":[]}";
        }
        List<Ad> matching = new ArrayList<>();
        for (Ad ad : ads()) {
            if (ad.json != null && ad.slots().contains(slot)) {
                matching.add(ad);
            }
        }
        if (matching.isEmpty()) {
            return "{\"mode\":3,\"ads\":[]}";
        }
        matching.sort((a, b) -> Integer.compare(b.json.optInt("priority"), a.json.optInt("priority")));
        StringBuilder out = new StringBuilder("{\"mode\":5,\"ads\":[");
        for (int i = 0; i < matching.size(); i++) {
            Ad ad = matching.get(i);
            String id = ad.json.optString("adId");
            out.append(i > 0 ? "," : "").append(cached.contains(id)
                    ? "{\"showType\":2,\"adId\":" + JSONObject.quote(id) + "}"
                    : "{\"showType\":1,\"adData\":" + ad.text + "}");
        }
        return out.append("]}").toString();
    }

    /** The slot's suppressionRate in config.json, 0 when it has none. */
    double suppressionRate(String slot) throws IOException {
        try {
            JSONArray slots = new JSONObject(text("config.json")).getJSONArray("slots");
            for (int i = 0; i < slots.length(); i++) {
                if (slot.equals(slots.getJSONObject(i).optString("slotId"))) {
                    return slots.getJSONObject(i).optDouble("suppressionRate", 0);
                }
            }
        } catch (JSONException | NullPointerException e) {
            // no readable config: no suppression
        }
        return 0;
    }

    void file(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || file.getName().endsWith(".json")) {
            reply(exchange, 404, "");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m == null || !m.matches()) {
            send(exchange, 200, data);
            return;
        }
        int start = Integer.parseInt(m.group(1));
        int end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
        if (start >= data.length || start > end) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(exchange, 416, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        send(exchange, 206, Arrays.copyOfRange(data, start, end + 1));
    }

    /** The folder's ads, sorted by file name; an ad that is not JSON is kept as it is, without json. */
    List<Ad> ads() throws IOException {
        String[] names = folder.list((dir, name) -> name.endsWith(".ad.json"));
        List<Ad> ads = new ArrayList<>();
        if (names == null) {
            return ads;
        }
        Arrays.sort(names);
        for (String name : names) {
            ads.add(new Ad(text(name)));
        }
        return ads;
    }

    /** The folder's file with {{base}} replaced, or null when it is missing. */
    String text(String name) throws IOException {
        File file = new File(folder, name);
        if (!file.isFile()) {
            return null;
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim().replace("{{base}}", baseUrl);
    }

    static String query(HttpExchange exchange, String key) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(key)) {
                return parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
            }
        }
        return null;
    }

    static void reply(HttpExchange exchange, int status, String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    /** One ad file: its text as served, and its JSON when it parses. */
    static class Ad {
        final String text;
        final JSONObject json;

        Ad(String text) {
            this.text = text;
            JSONObject parsed;
            try {
                parsed = new JSONObject(text);
            } catch (JSONException e) {
                parsed = null;
            }
            json = parsed;
        }

        /** The slots the ad's idMappings name. */
        List<String> slots() {
            JSONArray mappings = json.optJSONArray("idMappings");
            List<String> slots = new ArrayList<>();
            for (int i = 0; mappings != null && i < mappings.length(); i++) {
                JSONObject mapping = mappings.optJSONObject(i);
                if (mapping != null) {
                    slots.add(mapping.optString("key"));
                }
            }
            return slots;
        }

        /** CcId.toKey of the ad's ccId. */
        String ccIdKey() {
            JSONObject ccId = json.optJSONObject("ccId");
            return ccId == null ? "" : ccId.optInt("campaignId") + "-" + ccId.optInt("campaignVersion") + "-" + ccId.optInt("creativeId");
        }
    }
}
