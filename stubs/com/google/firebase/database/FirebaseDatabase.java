// Stand-in for com.google.firebase.database.FirebaseDatabase (Realtime Database, not served here): an
// in-process JSON tree (Gson's). It starts empty, or from the JSON file named by the system property
// "lucidpix.database.file".
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.Reader;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** The whole tree: objects of children down to leaves. */
    private JsonElement root;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            String file = System.getProperty("lucidpix.database.file");
            if (file != null && !file.isEmpty()) {
                try (Reader reader = new FileReader(file)) {
                    instance.root = JsonParser.parseReader(reader);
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
    synchronized JsonElement read(String path) {
        JsonElement node = root;
        if (!path.isEmpty()) {
            for (String key : path.split("/")) {
                if (node == null || !node.isJsonObject()) {
                    return null;
                }
                node = ((JsonObject) node).get(key);
            }
        }
        return node;
    }
}
