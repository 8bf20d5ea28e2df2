/* Replacement of the app's backend (not available): written from what the app sends and parses. */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's data, in memory: tables of JSON records loaded from the data file (every top-level
 * array is a table), plus the uploaded files by key. Callers hold the lock of this object (the
 * HTTP and push handlers do) while they read or change it.
 */
public class Store {
    private final Map<String, List<JsonObject>> tables = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    /** Ids made here start above the ones used in the data file. */
    private long lastId = 10000;

    public Store(String dataFile) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        JsonObject data = JsonParser.parseString(text).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            if (!e.getValue().isJsonArray()) {
                continue;
            }
            List<JsonObject> rows = table(e.getKey());
            for (JsonElement row : e.getValue().getAsJsonArray()) {
                rows.add(row.getAsJsonObject());
            }
        }
    }

    /** The records of a table; an unknown table starts empty. */
    public List<JsonObject> table(String name) {
        List<JsonObject> rows = tables.get(name);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(name, rows);
        }
        return rows;
    }

    /** The first record whose field equals value, else null. */
    public JsonObject find(String table, String field, String value) {
        for (JsonObject row : table(table)) {
            if (value != null && value.equals(str(row, field))) {
                return row;
            }
        }
        return null;
    }

    /** Every record whose field equals value. */
    public List<JsonObject> where(String table, String field, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject row : table(table)) {
            if (value != null && value.equals(str(row, field))) {
                found.add(row);
            }
        }
        return found;
    }

    public synchronized long nextId() {
        return ++lastId;
    }

    /** A field as text, or null when absent or JSON null. */
    public static String str(JsonObject row, String field) {
        JsonElement v = row.get(field);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    /** The uids of a record's "users" array of {uid}. */
    public static List<String> uids(JsonObject row) {
        List<String> uids = new ArrayList<>();
        JsonArray users = row.getAsJsonArray("users");
        if (users != null) {
            for (JsonElement u : users) {
                uids.add(str(u.getAsJsonObject(), "uid"));
            }
        }
        return uids;
    }

    /** Page number `page` (from 1; absent means 1) of `size` rows; past the end it is empty. */
    public static <T> List<T> page(List<T> rows, String page, int size) {
        int n = page == null || page.isEmpty() ? 1 : Integer.parseInt(page);
        int from = Math.min(rows.size(), Math.max(0, (n - 1) * size));
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
    }

    /** The paged wrapper (model/ParentsRecod) around one page of rows. */
    public static JsonObject paged(List<JsonObject> rows, String page, int size) {
        int n = page == null || page.isEmpty() ? 1 : Integer.parseInt(page);
        int pages = (rows.size() + size - 1) / size;
        JsonArray result = new JsonArray();
        for (JsonObject row : Store.page(rows, page, size)) {
            result.add(row);
        }
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("count", rows.size());
        wrapper.addProperty("nonce", n);
        wrapper.addProperty("num", size);
        wrapper.addProperty("max", pages);
        wrapper.addProperty("up", n > 1);
        wrapper.addProperty("next", n < pages);
        wrapper.add("result", result);
        return wrapper;
    }
}
