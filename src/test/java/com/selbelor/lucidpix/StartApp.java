/*
 * Walks the app's screens in a Robolectric run. It resolves the launcher activity, builds and
 * resumes it, captures its window and any showing dialogs to PNG and prints their visible texts,
 * then follows the next activity that screen started. The loop ends when a screen starts nothing,
 * when it starts an intent without an explicit component, or after MAX_SCREENS screens.
 */
package com.selbelor.lucidpix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbelor.lucidpix.ui.community.CommunityApi;
import com.selbelor.lucidpix.ui.preview.PreviewScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import stubserver.api.LucidApiServer;

/**
 * The start command (README): runs the app in its host. Starts the manifest's LAUNCHER activity under
 * Robolectric, follows each activity the app itself starts, writes each screen to target/screens/N-Name.png
 * and prints the screen's visible texts. It starts the REST API stand-in on 127.0.0.1 first and points the
 * app's base URL setting at it. Not a test: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * With eight, files run from 1-Name.png up to at most 8-Name.png; a chain of screens that
     * keeps starting another is cut off there.
     */
    private static final int MAX_SCREENS = 8;

    @Test
    public void start() throws Exception {
        LucidPixApplication app = LucidPixApplication.getInstance();
        String api = LucidApiServer.start();
        CommunityApi.useApi(api);
        System.out.println("REST API stand-in at " + api);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Only activities in the app's own package answer this query, because setPackage restricts
        // the intent; the first match is taken.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        if (launchers.isEmpty()) {
            System.out.println("No LAUNCHER activity in the manifest.");
            return;
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // setClassName turns the launcher query intent itself into an explicit intent, so the
        // first activity receives the same action and category the launcher would give it.
        Intent next = main.setClassName(app, launchers.get(0).activityInfo.name);
        for (int n = 1; next != null && n <= MAX_SCREENS; n++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // setup() moves the activity through create, start and resume, so its views are laid
            // out before capture.
            Activity activity = Robolectric.buildActivity(cls, next).setup().get();
            // Runs work posted to the main looper, such as delayed UI updates, so the capture
            // shows the screen after it settles.
            ShadowLooper.idleMainLooper();
            View decor = activity.getWindow().getDecorView();
            File png = new File(dir, n + "-" + cls.getSimpleName() + ".png");
            PreviewScreen.screenshot(decor, png);
            System.out.println("== " + cls.getName() + " -> " + png);
            printTexts(decor);
            // Each dialog the screen shows is a window of its own.
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (int d = 0; d < dialogs.size(); d++) {
                if (dialogs.get(d).isShowing()) {
                    View window = dialogs.get(d).getWindow().getDecorView();
                    File dialogPng = new File(dir, n + "-" + cls.getSimpleName() + "-dialog" + d + ".png");
                    PreviewScreen.screenshot(window, dialogPng);
                    System.out.println("   dialog -> " + dialogPng);
                    printTexts(window);
                }
            }
            // Robolectric records the intents the activity passed to startActivity; a null here
            // ends the loop after this screen.
            next = Shadows.shadowOf(activity).getNextStartedActivity();
            // An intent without a component names no class to build, so it is only printed and the
            // walk stops.
            if (next != null && next.getComponent() == null) {
                System.out.println("   starts " + next);
                next = null;
            }
        }
    }

    /**
     * A view that is not VISIBLE hides its whole subtree, so the recursion stops there.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
