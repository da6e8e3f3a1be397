// Stand-in for com.google.firebase.database.DataSnapshot (Realtime Database, not served here): the value read
// at one path of the in-memory tree; getValue(Class) maps it with Gson (a plain class's fields by key).
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private static final Gson GSON = new Gson();

    private final String key;
    private final JsonElement value;

    DataSnapshot(String key, JsonElement value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** As in the Realtime Database, a null value does not exist. */
    public boolean exists() {
        return value != null && !value.isJsonNull();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value != null && value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : ((JsonObject) value).entrySet()) {
                if (!e.getValue().isJsonNull()) {
                    children.add(new DataSnapshot(e.getKey(), e.getValue()));
                }
            }
        }
        return children;
    }

    public <T> T getValue(Class<T> valueType) {
        return exists() ? GSON.fromJson(value, valueType) : null;
    }
}
