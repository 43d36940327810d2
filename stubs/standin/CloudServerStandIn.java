package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the cloud service: a small in-memory HTTP server on 127.0.0.1 and a free port. Its
 * key-value store (/kvs) keeps one store per cid; every write gets the server's own increasing
 * timestamp and a deleted key stays as deleted. Cloud start (/cloud/start) answers rcode 5 with
 * the maintenance window while one is set; cloud end (/cloud/end) only answers. The object store
 * (/ors/<path>, actions upload, download, create, delete, get) keeps files with their metadata in
 * folders that must be created first: rcode 32000 for a missing folder, 32002 for a missing file,
 * 31000 for a folder that exists. A wrong access token gets HTTP 400 with rcode
 * 19008; a set past the size limit (a setting) gets rcode 20003 for that item.
 */
public class CloudServerStandIn {

    /** One stored value. */
    public static class Item {
        public String value;
        public long timestamp;
        public boolean deleted;

        long size() {
            return deleted || value == null ? 0 : value.getBytes(StandardCharsets.UTF_8).length;
        }
    }

    private final HttpServer mServer;
    private final Map<String, TreeMap<String, Item>> mStores = new HashMap<String, TreeMap<String, Item>>();
    /** Per cid, each object store path: a folder (null) or a file. */
    private final Map<String, TreeMap<String, StoredFile>> mObjects = new HashMap<String, TreeMap<String, StoredFile>>();

    private static class StoredFile {
        byte[] data;
        JSONArray metadata;
    }
    private long mLastTimestamp = 0;
    private volatile String mAccessToken = UUID.randomUUID().toString();
    private volatile long mSizeLimit = Long.MAX_VALUE;
    private final List<String> mRequests = new ArrayList<String>();
    /** A maintenance window "start,end" (epoch ms) that cloud start answers with rcode 5; a setting. */
    public volatile String maintenance = null;
    /** Run as each request comes in, before it is answered; a test may set it. */
    public volatile Runnable onRequest = null;

    public CloudServerStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The token the server accepts now. */
    public String getAccessToken() {
        return mAccessToken;
    }

    /** Issues a new token; the one handed out before is refused from now on. */
    public void renewAccessToken() {
        mAccessToken = UUID.randomUUID().toString();
    }

    /** The most bytes of values the store holds over all cids. */
    public void setSizeLimit(long bytes) {
        mSizeLimit = bytes;
    }

    /** The store of one cid, key to item. */
    public synchronized Map<String, Item> items(String cid) {
        return new TreeMap<String, Item>(store(cid));
    }

    /** The requests served so far, as "METHOD path?action", for example "POST /kvs/?action=set". */
    public synchronized List<String> requests() {
        return new ArrayList<String>(mRequests);
    }

    /** Writes a value as another device would; returns its timestamp. */
    public synchronized long set(String cid, String key, String value) {
        Item item = new Item();
        item.value = value;
        item.timestamp = nextTimestamp();
        store(cid).put(key, item);
        return item.timestamp;
    }

    /** The files of one cid's object store, path to content. */
    public synchronized Map<String, byte[]> files(String cid) {
        Map<String, byte[]> files = new TreeMap<String, byte[]>();
        for (Map.Entry<String, StoredFile> e : objects(cid).entrySet()) {
            if (e.getValue() != null) {
                files.put(e.getKey(), e.getValue().data);
            }
        }
        return files;
    }

    private TreeMap<String, StoredFile> objects(String cid) {
        TreeMap<String, StoredFile> objects = mObjects.get(cid);
        if (objects == null) {
            objects = new TreeMap<String, StoredFile>();
            objects.put("/", null);
            mObjects.put(cid, objects);
        }
        return objects;
    }

    private TreeMap<String, Item> store(String cid) {
        TreeMap<String, Item> store = mStores.get(cid);
        if (store == null) {
            store = new TreeMap<String, Item>();
            mStores.put(cid, store);
        }
        return store;
    }

    private long nextTimestamp() {
        mLastTimestamp = Math.max(System.currentTimeMillis(), mLastTimestamp + 1);
        return mLastTimestamp;
    }

    private long usedSize() {
        long size = 0;
        for (TreeMap<String, Item> store : mStores.values()) {
            for (Item item : store.values()) {
                size += item.size();
            }
        }
        return size;
    }

    private static Map<String, List<String>> query(String rawQuery) {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(name, n -> new ArrayList<String>()).add(value);
            }
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            Map<String, List<String>> params = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            mRequests.add(exchange.getRequestMethod() + " " + path
                    + (params.containsKey("action") ? "?action=" + first(params, "action") : ""));
            byte[] body = readAll(exchange.getRequestBody());
            if (onRequest != null) {
                onRequest.run();
            }
            if (!mAccessToken.equals(first(params, "access_token"))) {
                status = 400;
                reply = new JSONObject().put("rcode", 19008).put("rmsg", "invalid access token");
            } else {
                reply = path.startsWith("/ors/") ? objectStore(path.substring(4), params, body,
                        exchange.getRequestHeaders().getFirst("Content-Type")) : route(path, params, body);
                if (reply == null) {
                    status = 404;
                    reply = new JSONObject().put("rcode", 404).put("rmsg", "unknown request " + path);
                }
            }
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject();
        }
        boolean file = reply instanceof byte[];
        byte[] out = file ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", file ? "application/octet-stream" : "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private JSONObject route(String path, Map<String, List<String>> params, byte[] body)
            throws JSONException {
        TreeMap<String, Item> store = store(first(params, "cid"));
        String action = first(params, "action");
        if (path.equals("/cloud/start")) {
            return maintenance == null ? new JSONObject().put("rcode", 0)
                    : new JSONObject().put("rcode", 5).put("rmsg", maintenance);
        } else if (path.equals("/cloud/end")) {
            return new JSONObject().put("rcode", 0);
        } else if (path.equals("/kvs/timestamp")) {
            return new JSONObject().put("rcode", 0).put("serverTimestamp", nextTimestamp());
        } else if (path.equals("/kvs/keys")) {
            return keys(store, params);
        } else if (path.equals("/kvs/updates")) {
            return updates(store, params);
        } else if (path.equals("/kvs/item")) {
            JSONArray list = new JSONArray();
            List<String> keys = params.get("key");
            for (String key : keys == null ? new ArrayList<String>() : keys) {
                Item item = store.get(key);
                if (item != null) {
                    list.put(new JSONObject().put("key", key).put("timestamp", item.timestamp)
                            .put("deleted", item.deleted).put("value", item.deleted ? "" : item.value));
                }
            }
            return new JSONObject().put("rcode", 0).put("list", list);
        } else if (path.equals("/kvs/") && ("set".equals(action) || "delete".equals(action))) {
            return write(store, new JSONArray(new String(body, StandardCharsets.UTF_8)), "delete".equals(action));
        }
        return null;
    }

    /** A folder path without its trailing slash, but for the root. */
    private static String folder(String path) {
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private static String child(String folder, String name) {
        return folder.endsWith("/") ? folder + name : folder + "/" + name;
    }

    /** Replies with the file's bytes for a download, else with JSON; every rcode comes with HTTP 200. */
    private Object objectStore(String path, Map<String, List<String>> params, byte[] body, String contentType)
            throws JSONException {
        TreeMap<String, StoredFile> objects = objects(first(params, "cid"));
        String action = first(params, "action");
        StoredFile stored = objects.get(path);
        JSONObject reply = new JSONObject().put("rcode", 0);
        if ("upload".equals(action)) {
            if (!objects.containsKey(folder(path)) || objects.get(folder(path)) != null) {
                return reply.put("rcode", 32000);
            }
            Map<String, byte[]> parts = multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0]);
            StoredFile file = new StoredFile();
            file.data = parts.get("file");
            file.metadata = new JSONObject(new String(parts.get("metadata"), StandardCharsets.UTF_8)).getJSONArray("metadata");
            objects.put(child(folder(path), first(params, "file_name")), file);
        } else if ("create".equals(action)) {
            String folder = child(folder(path), first(params, "folder_name"));
            if (objects.containsKey(folder)) {
                return reply.put("rcode", 31000);
            }
            objects.put(folder, null);
        } else if (stored == null) {
            return reply.put("rcode", 32002);
        } else if ("download".equals(action)) {
            return stored.data;
        } else if ("delete".equals(action)) {
            objects.remove(path);
        } else if ("get".equals(action)) {
            JSONArray metadata = new JSONArray();
            for (int i = 0; i < stored.metadata.length(); i++) {
                if (stored.metadata.getJSONObject(i).optString("key").equals(first(params, "key"))) {
                    metadata.put(stored.metadata.getJSONObject(i));
                }
            }
            reply.put("metadata", metadata);
        }
        return reply;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd >= 0 && name.find() && name.start() < headersEnd) {
                parts.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2)
                        .getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static JSONObject keyEntry(String key, Item item) throws JSONException {
        return new JSONObject().put("key", key).put("timestamp", item.timestamp)
                .put("size", item.size()).put("deleted", item.deleted);
    }

    /** Keys in order from start (inclusive), optionally only those beginning with start_with. */
    private JSONObject keys(TreeMap<String, Item> store, Map<String, List<String>> params)
            throws JSONException {
        String start = first(params, "start");
        String startWith = first(params, "start_with");
        int count = Integer.parseInt(first(params, "count"));
        JSONArray list = new JSONArray();
        JSONObject reply = new JSONObject().put("rcode", 0);
        long max = 0;
        for (Map.Entry<String, Item> e : store.entrySet()) {
            max = Math.max(max, e.getValue().timestamp);
            if (e.getKey().compareTo(start == null ? "" : start) < 0
                    || (startWith != null && !e.getKey().startsWith(startWith))) {
                continue;
            }
            if (list.length() == count) {
                if (!reply.has("nextKey")) {
                    reply.put("nextKey", e.getKey());
                }
                continue;
            }
            list.put(keyEntry(e.getKey(), e.getValue()));
        }
        return reply.put("list", list).put("maxTimestamp", max);
    }

    /**
     * Keys written after start_timestamp, oldest first, from key (inclusive) on; maxTimestamp is
     * the newest one listed, so the next page asks from there.
     */
    private JSONObject updates(TreeMap<String, Item> store, Map<String, List<String>> params)
            throws JSONException {
        long since = Long.parseLong(first(params, "start_timestamp"));
        String from = first(params, "key");
        int count = Integer.parseInt(first(params, "count"));
        List<Map.Entry<String, Item>> changed = new ArrayList<Map.Entry<String, Item>>();
        for (Map.Entry<String, Item> e : store.entrySet()) {
            if (e.getValue().timestamp > since) {
                changed.add(e);
            }
        }
        changed.sort((a, b) -> Long.compare(a.getValue().timestamp, b.getValue().timestamp));
        int first = 0;
        while (from != null && first < changed.size() && !changed.get(first).getKey().equals(from)) {
            first++;
        }
        if (first == changed.size()) {
            first = 0;
        }
        JSONArray list = new JSONArray();
        JSONObject reply = new JSONObject().put("rcode", 0).put("maxTimestamp", since);
        for (int i = first; i < changed.size(); i++) {
            if (list.length() == count) {
                reply.put("nextKey", changed.get(i).getKey());
                break;
            }
            list.put(keyEntry(changed.get(i).getKey(), changed.get(i).getValue()));
            reply.put("maxTimestamp", changed.get(i).getValue().timestamp);
        }
        return reply.put("list", list);
    }

    private JSONObject write(TreeMap<String, Item> store, JSONArray records, boolean delete)
            throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            String key = record.getString("key");
            Item item = new Item();
            item.deleted = delete;
            item.value = delete ? null : record.optString("value", null);
            Item old = store.get(key);
            int rcode = 0;
            if (usedSize() - (old == null ? 0 : old.size()) + item.size() > mSizeLimit) {
                rcode = 20003;
            } else {
                item.timestamp = nextTimestamp();
                store.put(key, item);
            }
            list.put(new JSONObject().put("key", key).put("rcode", rcode)
                    .put("timestamp", rcode == 0 ? item.timestamp : record.optLong("timestamp")));
        }
        return new JSONObject().put("rcode", 0).put("list", list);
    }
}
