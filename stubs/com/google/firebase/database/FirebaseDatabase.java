// Stand-in for com.google.firebase.database.FirebaseDatabase (Realtime Database, not served here): an
// in-process JSON tree. It starts empty, or from the JSON file named by the system property
// "lucidpix.database.file".
package com.google.firebase.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.FileReader;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** The whole tree: maps of children down to leaves (String, Long, Double, Boolean). */
    private Object root;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            String file = System.getProperty("lucidpix.database.file");
            if (file != null && !file.isEmpty()) {
                try (Reader reader = new FileReader(file)) {
                    instance.root = fromJson(JsonParser.parseReader(reader));
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot load the database tree from " + file, e);
                }
            }
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** The value at a slash-separated path, or null. */
    @SuppressWarnings("unchecked")
    synchronized Object read(String path) {
        Object node = root;
        if (!path.isEmpty()) {
            for (String key : path.split("/")) {
                if (!(node instanceof Map)) {
                    return null;
                }
                node = ((Map<String, Object>) node).get(key);
            }
        }
        return node;
    }

    // Arrays are kept as maps keyed "0", "1", ..., the way the Realtime Database stores them.
    private static Object fromJson(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonObject() || json.isJsonArray()) {
            Map<String, Object> map = new LinkedHashMap<>();
            if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : ((JsonObject) json).entrySet()) {
                    Object v = fromJson(e.getValue());
                    if (v != null) {
                        map.put(e.getKey(), v);
                    }
                }
            } else {
                JsonArray array = (JsonArray) json;
                for (int i = 0; i < array.size(); i++) {
                    Object v = fromJson(array.get(i));
                    if (v != null) {
                        map.put(String.valueOf(i), v);
                    }
                }
            }
            return map.isEmpty() ? null : map;
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        } else if (p.isNumber()) {
            String text = p.getAsString();
            if (text.contains(".") || text.contains("e") || text.contains("E")) {
                return p.getAsDouble();
            }
            return p.getAsLong();
        }
        return p.getAsString();
    }
}
