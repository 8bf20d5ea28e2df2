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

    /** The first record whose fields equal the values (pairs: field, value, ...), else null. */
    public JsonObject find(String table, String... pairs) {
        List<JsonObject> found = where(table, pairs);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every record whose fields equal the values (pairs: field, value, ...). */
    public List<JsonObject> where(String table, String... pairs) {
        List<JsonObject> found = new ArrayList<>();
        rows:
        for (JsonObject row : table(table)) {
            for (int i = 0; i < pairs.length; i += 2) {
                if (pairs[i + 1] == null || !pairs[i + 1].equals(str(row, pairs[i]))) {
                    continue rows;
                }
            }
            found.add(row);
        }
        return found;
    }

    /** The row of a table with this uuid that belongs to the doctor (its doctorId), else the failure message. */
    public JsonObject own(String table, String uuid, String doctor, String missing) throws ApiError {
        JsonObject row = find(table, "uuid", uuid);
        if (row == null || !doctor.equals(str(row, "doctorId"))) {
            throw new ApiError(missing);
        }
        return row;
    }

    public synchronized long nextId() {
        return ++lastId;
    }

    /** A field as text, or null when absent or JSON null. */
    public static String str(JsonObject row, String field) {
        JsonElement v = row.get(field);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    /** A field as text, "" when the row or the field is absent. */
    public static String text(JsonObject row, String field) {
        String v = row == null ? null : str(row, field);
        return v == null ? "" : v;
    }

    /** Sorts rows by a text field (dates and epoch milliseconds of one length sort as text), newest first. */
    public static List<JsonObject> newestFirst(List<JsonObject> rows, String field) {
        rows.sort((a, b) -> text(b, field).compareTo(text(a, field)));
        return rows;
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

    /** The rows as an array of copies that hold only the given fields. */
    public static JsonArray pick(List<JsonObject> rows, String... fields) {
        JsonArray list = new JsonArray();
        for (JsonObject row : rows) {
            JsonObject m = new JsonObject();
            for (String field : fields) {
                m.add(field, row.get(field));
            }
            list.add(m);
        }
        return list;
    }

    /** A "users" array of {uid}. */
    public static JsonArray users(Iterable<String> uids) {
        JsonArray users = new JsonArray();
        for (String uid : uids) {
            JsonObject u = new JsonObject();
            u.addProperty("uid", uid.trim());
            users.add(u);
        }
        return users;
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
