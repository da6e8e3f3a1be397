// Stand-in for Firebase Remote Config's com.google.firebase.remoteconfig.FirebaseRemoteConfig (not
// served). There is no Remote Config server here: the fetched values are those of the JSON object
// in the file named by the system property "lucidpix.remoteconfig.file" (key to value; an object or
// array value is served as its JSON text), else the in-app defaults the app sets through
// setDefaultsAsync (a defaults XML resource, <entry><key/><value/></entry>), and a key with neither
// gets the static default of its type ("", false, 0), as in the real SDK.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;

    private static final Pattern TRUE_REGEX =
        Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE_REGEX =
        Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
            String file = System.getProperty("lucidpix.remoteconfig.file");
            if (file != null && !file.isEmpty()) {
                try (Reader reader = new FileReader(file)) {
                    for (Map.Entry<String, JsonElement> entry
                            : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        JsonElement value = entry.getValue();
                        instance.fetched.put(entry.getKey(),
                                value.isJsonPrimitive() ? value.getAsString() : value.toString());
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot load the Remote Config values from " + file, e);
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the in-app defaults with the entries of the given XML resource.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Context context = ActivityThread.currentApplication();
        Map<String, String> parsed = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null && value != null) {
                            parsed.put(key, value);
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (defaults) {
            defaults.clear();
            defaults.putAll(parsed);
        }
        return Tasks.forResult(null);
    }

    private String valueOf(String key) {
        if (fetched.containsKey(key)) {
            return fetched.get(key);
        }
        synchronized (defaults) {
            return defaults.get(key);
        }
    }

    public String getString(String key) {
        String value = valueOf(key);
        return value != null ? value : DEFAULT_VALUE_FOR_STRING;
    }

    public boolean getBoolean(String key) {
        String value = valueOf(key);
        if (value != null) {
            if (TRUE_REGEX.matcher(value).matches()) {
                return true;
            }
            if (FALSE_REGEX.matcher(value).matches()) {
                return false;
            }
        }
        return DEFAULT_VALUE_FOR_BOOLEAN;
    }

    public long getLong(String key) {
        String value = valueOf(key);
        if (value != null) {
            try {
                return Long.valueOf(value.trim());
            } catch (NumberFormatException e) {
                // Not a number: the static default, as the SDK does.
            }
        }
        return DEFAULT_VALUE_FOR_LONG;
    }
}
