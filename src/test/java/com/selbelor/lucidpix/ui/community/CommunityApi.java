package com.selbelor.lucidpix.ui.community;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import stubserver.api.LucidApiServer;

/**
 * Test helper: runs the REST API stand-in from a seed, points the app at it, acts on it as other
 * users, and waits for the app's asynchronous work while running the main looper.
 */
public final class CommunityApi {

    private CommunityApi() {
    }

    public static String start(String seedJson) throws Exception {
        File seed = File.createTempFile("community-seed", ".json");
        seed.deleteOnExit();
        Files.write(seed.toPath(), seedJson.getBytes(StandardCharsets.UTF_8));
        System.setProperty("lucidpix.api.seed", seed.getPath());
        System.setProperty("lucidpix.api.pageSize", "10");
        String baseUrl = LucidApiServer.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("pref_key_api_base_url", baseUrl).commit();
        return baseUrl;
    }

    public static void stop() {
        LucidApiServer.stop();
        System.clearProperty("lucidpix.api.seed");
        System.clearProperty("lucidpix.api.pageSize");
    }

    /** Posts a JSON body to the API as the user whose id is the token. */
    public static JsonObject call(String path, String token, String fields) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(LucidApiServer.getBaseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        String body = "{\"token\":\"" + token + "\"" + (fields.isEmpty() ? "" : "," + fields) + "}";
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() >= 300) {
            throw new IllegalStateException(path + " answered " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            String text = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            return text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : null;
        }
    }

    public static int likesOf(String postId, String token) throws Exception {
        return call("post", token, "\"post_id\":\"" + postId + "\"").get("likes").getAsInt();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
