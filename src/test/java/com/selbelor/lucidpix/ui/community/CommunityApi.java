package com.selbelor.lucidpix.ui.community;

import android.graphics.Bitmap;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selbelor.lucidpix.data.config.RemoteConfigManager;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;
import stubserver.api.LucidApiServer;

/**
 * Test helper: runs the REST API stand-in from a seed or as a file server, points the app at it,
 * signs the app in, acts on the API as other users, and waits for the app's asynchronous work while
 * running the main looper.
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
        useApi(baseUrl);
        return baseUrl;
    }

    /** Points the app's API base URL setting at the given server. */
    public static void useApi(String baseUrl) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("pref_key_api_base_url", baseUrl).commit();
    }

    /** Signs the app in anonymously, lets the main looper deliver it, and returns the user's id. */
    public static String signIn() {
        FirebaseAuth.getInstance().signInAnonymously();
        ShadowLooper.idleMainLooper();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * Restarts the API stand-in as a file server of the folder (its files are at the returned base URL
     * plus "files/").
     */
    public static String serveFiles(File filesDir) throws Exception {
        File seed = new File(filesDir.getParentFile(), filesDir.getName() + "-seed.json");
        Files.write(seed.toPath(), ("{\"files_dir\":\"" + filesDir.getAbsolutePath() + "\"}")
                .getBytes(StandardCharsets.UTF_8));
        LucidApiServer.stop();
        System.setProperty("lucidpix.api.seed", seed.getAbsolutePath());
        return LucidApiServer.start();
    }

    /** Makes a new Realtime Database stand-in read the tree, kept next to the served folder. */
    public static void useDatabase(File filesDir, String treeJson) throws Exception {
        File tree = new File(filesDir.getParentFile(), filesDir.getName() + "-db.json");
        Files.write(tree.toPath(), treeJson.getBytes(StandardCharsets.UTF_8));
        Field instance = FirebaseDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        System.setProperty("lucidpix.database.file", tree.getAbsolutePath());
    }

    /**
     * Makes new Remote Config stand-in and manager instances serve the values in the JSON object as
     * fetched ones (null: the defaults only).
     */
    public static void useRemoteConfig(String valuesJson) throws Exception {
        System.clearProperty("lucidpix.remoteconfig.file");
        if (valuesJson != null) {
            File values = File.createTempFile("remote-config", ".json");
            values.deleteOnExit();
            Files.write(values.toPath(), valuesJson.getBytes(StandardCharsets.UTF_8));
            System.setProperty("lucidpix.remoteconfig.file", values.getAbsolutePath());
        }
        for (Class<?> owner : new Class<?>[]{FirebaseRemoteConfig.class, RemoteConfigManager.class}) {
            Field instance = owner.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Writes a picture of one colour as a PNG file, e.g. for the file server. */
    public static void writePng(File file, int color, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Taps a button of the depth module's download dialog that the screen shows. */
    public static void tapDownloadDialog(FragmentActivity activity, int buttonId) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FeatureDownloadDialog");
        dialog.getDialog().findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Answers the screen's download dialog with Download and waits until the depth model is bound. */
    public static void downloadDepthModel(FragmentActivity activity) throws InterruptedException {
        tapDownloadDialog(activity, R.id.dialog_positive_button);
        await(() -> RepositoryFactory.getInstance(activity).getDepthRepository() != null);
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

    /**
     * Runs the source to its end, letting the main looper deliver the stand-ins' callbacks; fails
     * after fifteen seconds or on an error.
     */
    public static <T> List<T> await(Observable<T> source) throws Exception {
        TestObserver<T> observer = source.test();
        long end = System.currentTimeMillis() + 15000;
        while (!observer.isTerminated() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        observer.assertNoErrors();
        observer.assertComplete();
        return observer.values();
    }
}
