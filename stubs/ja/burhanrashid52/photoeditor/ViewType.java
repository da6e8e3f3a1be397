// Stand-in for the PhotoEditor library (ja.burhanrashid52.photoeditor). The version the app was built with is a fork
// whose editor internals the app reads directly (no served version has them: com.burhanrashid52:photoeditor 3.0.2
// makes PhotoEditor an interface). The kinds of view an editor adds.
package ja.burhanrashid52.photoeditor;

public enum ViewType {
    TEXT,
    IMAGE,
    EMOJI
}
