package drivereplacement;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Google Drive (a Google server that can't be had here): a small HTTP server on this
 * machine that serves the Drive v3 REST calls the app makes through the real
 * com.google.apis:google-api-services-drive client, pointed at it by the system property
 * {@code pixelmotion.drive.url} (app.util.GoogleDriveAuth):
 * <ul>
 * <li>GET drive/v3/files (q: {@code name='..'}, {@code trashed=true|false},
 * {@code appProperties has { key='..' and value='..' }}, {@code 'appDataFolder' in parents},
 * joined by {@code and}; spaces; pageToken/pageSize)</li>
 * <li>GET drive/v3/files/{id} (metadata, or the content with alt=media, Range honoured; also
 * under download/)</li>
 * <li>POST upload/drive/v3/files and PATCH upload/drive/v3/files/{id} (uploadType=resumable or
 * multipart or media) and POST/PATCH drive/v3/files[/{id}] (metadata only; trashing is an update
 * with trashed=true)</li>
 * <li>DELETE drive/v3/files/{id}</li>
 * <li>GET drive/v3/files/{id}/revisions and .../revisions/{rev} (alt=media for the content); every
 * upload of content adds a revision</li>
 * <li>GET thumbnails/{id}: the PNG given as contentHints.thumbnail (the file's thumbnailLink)</li>
 * </ul>
 * PATCH may come as POST with X-HTTP-Method-Override (the Java client does that). Requests without
 * an "Authorization: Bearer ..." header get 401. Files live in memory.
 * Start: {@code java -cp <classes and jars> drivereplacement.DriveReplacementServer [port]}.
 */
public final class DriveReplacementServer {

    /** One Drive file: metadata plus its content revisions. */
    private static final class StoredFile {
        String id;
        String name;
        String mimeType;
        boolean trashed;
        long modifiedTime;
        List<String> parents = new ArrayList<>();
        Map<String, String> appProperties = new LinkedHashMap<>();
        byte[] thumbnail;
        final List<Revision> revisions = new ArrayList<>();
    }

    private static final class Revision {
        String id;
        long modifiedTime;
        byte[] content;
    }

    private static final class PendingUpload {
        String fileId; // null: a create
        JsonObject metadata;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    private static final Gson GSON = new Gson();
    private static final int PAGE_SIZE_DEFAULT = 100;

    private final HttpServer server;
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, PendingUpload> uploads = new HashMap<>();
    private final AtomicInteger requestCount = new AtomicInteger();
    private final List<String> requestLog = new ArrayList<>();
    private long clock = System.currentTimeMillis();

    public DriveReplacementServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The root URL to give the client (the value of pixelmotion.drive.url). */
    public String getRootUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** How many requests reached the server. */
    public int getRequestCount() {
        return requestCount.get();
    }

    /** "METHOD path?query" of every request, in order. */
    public synchronized List<String> getRequestLog() {
        return new ArrayList<>(requestLog);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        DriveReplacementServer s = new DriveReplacementServer(port);
        s.start();
        System.out.println("Drive replacement listening on " + s.getRootUrl()
                + " (start the app with -Dpixelmotion.drive.url=" + s.getRootUrl() + ")");
    }

    // ------------------------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        requestCount.incrementAndGet();
        try {
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) method = override.toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                requestLog.add(method + " " + path + (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : ""));
            }
            if (path.startsWith("/thumbnails/")) {
                serveThumbnail(ex, path.substring("/thumbnails/".length()));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any Bearer value is let through, and its token and scopes are never checked; Drive
            // answers 401 to a token it can't verify.
            if (auth == null || !auth.startsWith("Bearer ")) {
                sendError(ex, 401, "Login Required");
                return;
            }
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            byte[] body = readAll(in);
            synchronized (this) {
                route(ex, method, path, query, body);
            }
        } catch (RuntimeException e) {
            sendError(ex, 400, String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> query, byte[] body)
            throws IOException {
        String[] p = path.replaceAll("^/+", "").split("/");
        boolean upload = p.length >= 1 && p[0].equals("upload");
        // Media downloads come under download/drive/v3/... from the newer clients.
        boolean download = p.length >= 1 && p[0].equals("download");
        int base = upload || download ? 1 : 0;
        if (p.length < base + 3 || !p[base].equals("drive") || !p[base + 1].equals("v3") || !p[base + 2].equals("files")) {
            sendError(ex, 404, "Not found: " + path);
            return;
        }
        String fileId = p.length > base + 3 ? decode(p[base + 3]) : null;
        if (upload) {
            handleUpload(ex, method, fileId, query, body);
            return;
        }
        if (fileId == null) {
            if (method.equals("GET")) listFiles(ex, query);
            else if (method.equals("POST")) sendFile(ex, createFile(parseJson(body), null));
            else sendError(ex, 405, method);
            return;
        }
        StoredFile file = files.get(fileId);
        if (file == null) {
            sendError(ex, 404, "File not found: " + fileId);
            return;
        }
        if (p.length > base + 4 && p[base + 4].equals("revisions")) {
            handleRevisions(ex, method, file, p.length > base + 5 ? decode(p[base + 5]) : null, query);
            return;
        }
        switch (method) {
            case "GET":
                if ("media".equals(query.get("alt"))) sendContent(ex, latest(file));
                else sendFile(ex, file);
                break;
            case "PATCH":
                applyMetadata(file, parseJson(body));
                file.modifiedTime = tick();
                sendFile(ex, file);
                break;
            case "DELETE":
                // Only this entry goes, so files that list it as a parent stay; Drive also deletes
                // a folder's descendants owned by the same user.
                files.remove(file.id);
                ex.sendResponseHeaders(204, -1);
                break;
            default:
                sendError(ex, 405, method);
        }
    }

    private void handleRevisions(HttpExchange ex, String method, StoredFile file, String revisionId,
                                 Map<String, String> query) throws IOException {
        if (!method.equals("GET")) {
            sendError(ex, 405, method);
            return;
        }
        if (revisionId == null) {
            JsonArray list = new JsonArray();
            for (Revision r : file.revisions) list.add(revisionJson(r));
            JsonObject result = new JsonObject();
            result.addProperty("kind", "drive#revisionList");
            result.add("revisions", list);
            sendJson(ex, 200, result);
            return;
        }
        for (Revision r : file.revisions) {
            if (r.id.equals(revisionId)) {
                if ("media".equals(query.get("alt"))) sendContent(ex, r.content);
                else sendJson(ex, 200, revisionJson(r));
                return;
            }
        }
        sendError(ex, 404, "Revision not found: " + revisionId);
    }

    private void handleUpload(HttpExchange ex, String method, String fileId, Map<String, String> query,
                              byte[] body) throws IOException {
        String type = query.getOrDefault("uploadType", "media");
        if (fileId != null && !files.containsKey(fileId)) {
            sendError(ex, 404, "File not found: " + fileId);
            return;
        }
        if (type.equals("resumable")) {
            String uploadId = query.get("upload_id");
            if (uploadId == null) {
                // Initiation: the metadata now, the content in the following PUTs.
                PendingUpload pending = new PendingUpload();
                pending.fileId = fileId;
                pending.metadata = parseJson(body);
                uploadId = UUID.randomUUID().toString();
                // The pending upload stays in the map until its last chunk comes; Drive's
                // resumable session URIs lapse after a week.
                uploads.put(uploadId, pending);
                String location = "http://127.0.0.1:" + getPort() + "/upload/drive/v3/files"
                        + (fileId != null ? "/" + fileId : "") + "?uploadType=resumable&upload_id=" + uploadId;
                ex.getResponseHeaders().add("Location", location);
                ex.sendResponseHeaders(200, -1);
                return;
            }
            PendingUpload pending = uploads.get(uploadId);
            if (pending == null) {
                sendError(ex, 404, "Upload not found: " + uploadId);
                return;
            }
            pending.received.write(body);
            // Content-Range: "bytes a-b/total", "bytes a-b/*" (more to come) or "bytes */total".
            String range = ex.getRequestHeaders().getFirst("Content-Range");
            long total = -1;
            if (range != null) {
                String t = range.substring(range.indexOf('/') + 1).trim();
                if (!t.equals("*")) total = Long.parseLong(t);
            } else {
                total = pending.received.size();
            }
            if (total < 0 || pending.received.size() < total) {
                if (pending.received.size() > 0) {
                    ex.getResponseHeaders().add("Range", "bytes=0-" + (pending.received.size() - 1));
                }
                ex.sendResponseHeaders(308, -1);
                return;
            }
            uploads.remove(uploadId);
            finishUpload(ex, pending.fileId, pending.metadata, pending.received.toByteArray());
        } else if (type.equals("multipart")) {
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
            if (!m.find()) {
                sendError(ex, 400, "No multipart boundary");
                return;
            }
            List<byte[]> parts = splitMultipart(body, m.group(1));
            if (parts.size() < 2) {
                sendError(ex, 400, "Multipart upload needs metadata and media");
                return;
            }
            finishUpload(ex, fileId, parseJson(parts.get(0)), parts.get(1));
        } else {
            finishUpload(ex, fileId, new JsonObject(), body);
        }
    }

    private void finishUpload(HttpExchange ex, String fileId, JsonObject metadata, byte[] content)
            throws IOException {
        StoredFile file;
        if (fileId == null) {
            file = createFile(metadata, content);
        } else {
            file = files.get(fileId);
            applyMetadata(file, metadata);
            file.modifiedTime = tick();
            addRevision(file, content);
        }
        sendFile(ex, file);
    }

    // ------------------------------------------------------------------------------- files

    private StoredFile createFile(JsonObject metadata, byte[] content) {
        StoredFile file = new StoredFile();
        file.id = UUID.randomUUID().toString().replace("-", "");
        file.name = "Untitled";
        file.mimeType = "application/octet-stream";
        applyMetadata(file, metadata);
        // The alias 'root' is stored as given, like 'appDataFolder'; Drive resolves both and lists
        // the folders' real ids in parents.
        if (file.parents.isEmpty()) file.parents.add("root");
        file.modifiedTime = tick();
        if (content != null) addRevision(file, content);
        files.put(file.id, file);
        return file;
    }

    private void applyMetadata(StoredFile file, JsonObject m) {
        if (m.has("name")) file.name = m.get("name").getAsString();
        if (m.has("mimeType")) file.mimeType = m.get("mimeType").getAsString();
        if (m.has("trashed")) file.trashed = m.get("trashed").getAsBoolean();
        if (m.has("parents")) {
            file.parents.clear();
            for (JsonElement e : m.getAsJsonArray("parents")) file.parents.add(e.getAsString());
        }
        if (m.has("appProperties")) {
            for (Map.Entry<String, JsonElement> e : m.getAsJsonObject("appProperties").entrySet()) {
                if (e.getValue().isJsonNull()) file.appProperties.remove(e.getKey());
                else file.appProperties.put(e.getKey(), e.getValue().getAsString());
            }
        }
        if (m.has("contentHints")) {
            JsonObject hints = m.getAsJsonObject("contentHints");
            if (hints.has("thumbnail") && hints.getAsJsonObject("thumbnail").has("image")) {
                String image = hints.getAsJsonObject("thumbnail").get("image").getAsString();
                file.thumbnail = Base64.getUrlDecoder().decode(image.replace('+', '-').replace('/', '_'));
            }
        }
    }

    private void addRevision(StoredFile file, byte[] content) {
        Revision r = new Revision();
        // Revision ids count 1, 2, 3 per file and every revision stays; Drive's ids are opaque,
        // and it may purge older revisions of a binary file not kept forever.
        r.id = String.valueOf(file.revisions.size() + 1);
        r.modifiedTime = file.modifiedTime;
        r.content = content;
        file.revisions.add(r);
    }

    private byte[] latest(StoredFile file) {
        return file.revisions.isEmpty() ? new byte[0] : file.revisions.get(file.revisions.size() - 1).content;
    }

    private long tick() {
        // Strictly increasing times, so two changes in one millisecond still order.
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private void listFiles(HttpExchange ex, Map<String, String> query) throws IOException {
        String spaces = query.getOrDefault("spaces", "drive");
        List<Clause> clauses = parseQ(query.get("q"));
        List<StoredFile> matching = new ArrayList<>();
        for (StoredFile f : files.values()) {
            boolean inAppData = f.parents.contains("appDataFolder");
            boolean visible = inAppData ? spaces.contains("appDataFolder") : spaces.contains("drive");
            if (!visible) continue;
            boolean ok = true;
            for (Clause c : clauses) ok &= c.matches(f);
            // Drive leaves trashed files out unless the query asks about trashed.
            if (ok && f.trashed && clauses.stream().noneMatch(c -> c.aboutTrashed)) ok = false;
            if (ok) matching.add(f);
        }
        // pageToken is the plain index of the first result and pageSize has no upper bound;
        // Drive's tokens are opaque and its pageSize runs from 1 to 1000.
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int size = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : PAGE_SIZE_DEFAULT;
        JsonArray list = new JsonArray();
        for (int i = start; i < Math.min(matching.size(), start + size); i++) list.add(fileJson(matching.get(i)));
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        result.add("files", list);
        if (start + size < matching.size()) result.addProperty("nextPageToken", String.valueOf(start + size));
        sendJson(ex, 200, result);
    }

    // ------------------------------------------------------------------------------- q

    private static final class Clause {
        String kind;
        String key;
        String value;
        boolean aboutTrashed;

        boolean matches(StoredFile f) {
            switch (kind) {
                case "name": return f.name.equals(value);
                case "trashed": return f.trashed == Boolean.parseBoolean(value);
                case "appProperty": return value.equals(f.appProperties.get(key));
                case "parent": return f.parents.contains(value);
                default: return true;
            }
        }
    }

    private static final String STR = "'((?:[^'\\\\]|\\\\.)*)'";
    private static final Pattern NAME = Pattern.compile("^name\\s*=\\s*" + STR);
    private static final Pattern TRASHED = Pattern.compile("^trashed\\s*=\\s*(true|false)");
    private static final Pattern APP_PROPERTY = Pattern.compile(
            "^appProperties\\s+has\\s*\\{\\s*key\\s*=\\s*" + STR + "\\s+and\\s+value\\s*=\\s*" + STR + "\\s*\\}");
    private static final Pattern IN_PARENTS = Pattern.compile("^" + STR + "\\s+in\\s+parents");
    private static final Pattern AND = Pattern.compile("^\\s*and\\s+");

    private static List<Clause> parseQ(String q) {
        List<Clause> clauses = new ArrayList<>();
        if (q == null) return clauses;
        String rest = q.trim();
        while (!rest.isEmpty()) {
            Clause c = new Clause();
            Matcher m;
            if ((m = NAME.matcher(rest)).find()) {
                c.kind = "name";
                c.value = unescape(m.group(1));
            } else if ((m = TRASHED.matcher(rest)).find()) {
                c.kind = "trashed";
                c.value = m.group(1);
                c.aboutTrashed = true;
            } else if ((m = APP_PROPERTY.matcher(rest)).find()) {
                c.kind = "appProperty";
                c.key = unescape(m.group(1));
                c.value = unescape(m.group(2));
            } else if ((m = IN_PARENTS.matcher(rest)).find()) {
                c.kind = "parent";
                c.value = unescape(m.group(1));
            } else {
                // Only the four terms above are read; other Drive query terms, such as mimeType,
                // contains, not, or and date comparisons, end here in 400.
                throw new IllegalArgumentException("Invalid Value: q=" + q);
            }
            clauses.add(c);
            rest = rest.substring(m.end()).trim();
            if (rest.isEmpty()) break;
            Matcher and = AND.matcher(rest);
            if (!and.find()) throw new IllegalArgumentException("Invalid Value: q=" + q);
            rest = rest.substring(and.end());
        }
        return clauses;
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    // ------------------------------------------------------------------------------- JSON

    private JsonObject fileJson(StoredFile f) {
        // Every field is sent whatever the fields parameter asks for; Drive by default sends a
        // file with only kind, id, name and mimeType.
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", f.id);
        o.addProperty("name", f.name);
        o.addProperty("mimeType", f.mimeType);
        o.addProperty("trashed", f.trashed);
        o.addProperty("modifiedTime", rfc3339(f.modifiedTime));
        o.addProperty("size", String.valueOf(latest(f).length));
        JsonArray parents = new JsonArray();
        for (String p : f.parents) parents.add(p);
        o.add("parents", parents);
        o.add("spaces", GSON.toJsonTree(new String[]{f.parents.contains("appDataFolder") ? "appDataFolder" : "drive"}));
        JsonObject props = new JsonObject();
        for (Map.Entry<String, String> e : f.appProperties.entrySet()) props.addProperty(e.getKey(), e.getValue());
        o.add("appProperties", props);
        if (f.thumbnail != null) o.addProperty("thumbnailLink", "http://127.0.0.1:" + getPort() + "/thumbnails/" + f.id);
        return o;
    }

    private JsonObject revisionJson(Revision r) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#revision");
        o.addProperty("id", r.id);
        o.addProperty("modifiedTime", rfc3339(r.modifiedTime));
        o.addProperty("size", String.valueOf(r.content.length));
        return o;
    }

    private static String rfc3339(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    private static JsonObject parseJson(byte[] body) {
        if (body == null || body.length == 0) return new JsonObject();
        JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    // ------------------------------------------------------------------------------- responses

    private void sendFile(HttpExchange ex, StoredFile f) throws IOException {
        sendJson(ex, 200, fileJson(f));
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        JsonObject item = new JsonObject();
        item.addProperty("message", message);
        item.addProperty("reason", status == 404 ? "notFound" : status == 401 ? "required" : "invalid");
        errors.add(item);
        error.add("errors", errors);
        JsonObject root = new JsonObject();
        root.add("error", error);
        sendJson(ex, status, root);
    }

    private static void sendContent(HttpExchange ex, byte[] content) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        if (content.length > 0 && m.find()) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? content.length - 1 : Math.min(content.length - 1, Integer.parseInt(m.group(2)));
            if (from < content.length) {
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
                ex.sendResponseHeaders(206, to - from + 1);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(content, from, to - from + 1);
                }
                return;
            }
        }
        ex.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
        if (content.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(content);
            }
        }
    }

    private synchronized void serveThumbnail(HttpExchange ex, String id) throws IOException {
        StoredFile f = files.get(id);
        if (f == null || f.thumbnail == null) {
            sendError(ex, 404, "No thumbnail");
            return;
        }
        ex.getResponseHeaders().add("Content-Type", "image/png");
        ex.sendResponseHeaders(200, f.thumbnail.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(f.thumbnail);
        }
    }

    // ------------------------------------------------------------------------------- helpers

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) query.put(decode(pair), "");
            else query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return query;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The bodies of a multipart/related body, headers stripped. */
    private static List<byte[]> splitMultipart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        List<byte[]> parts = new ArrayList<>();
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (text.startsWith("--", start)) break;
            int next = text.indexOf(delimiter, start);
            if (next < 0) break;
            String part = text.substring(start, next);
            int headerEnd = part.indexOf("\r\n\r\n");
            String content = headerEnd >= 0 ? part.substring(headerEnd + 4) : part;
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.add(content.getBytes(StandardCharsets.ISO_8859_1));
            pos = next;
        }
        return parts;
    }
}
