package com.selbelor.lucidpix.ui.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.auth.firebaseui.AnonymousUpgradeActivity;
import com.selbelor.lucidpix.ui.preview.PreviewScreen;
import com.selbelor.lucidpix.ui.settings.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The community screen run from its intent against posts and notifications put on the API: the
 * feed lists the posts behind the challenge tile, the profile counts the user's post and follower,
 * the notification centre shows the like, the follow and the new post; the profile's sign-in
 * entry upgrades the anonymous account. Each tab is drawn to target/screens/community-N-tab.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class CommunityScreensTest {

    /**
     * Stopping the server and clearing its properties after each test keeps one test's seed and
     * page size from reaching the next.
     */
    @After
    public void tearDown() {
        CommunityApi.stop();
    }

    @Test
    public void eachTabShowsWhatTheApiHolds() throws Exception {
        // Signing in first yields the uid that owns the post "mine" and serves as the token for my
        // own API calls.
        String me = CommunityApi.signIn();
        File files = Files.createTempDirectory("community-files").toFile();
        // Five colour pairs give one gradient picture each, p0.png to p4.png in the served folder;
        // p0.png is shared by my post and Ann's first.
        Color[][] colours = {{Color.ORANGE, Color.RED}, {Color.CYAN, Color.BLUE}, {Color.YELLOW, Color.GREEN},
                {Color.PINK, Color.MAGENTA}, {Color.WHITE, Color.DARK_GRAY}};
        // My post's timestamp 900 is below Ann's 1000 to 1004, so it sorts after all of hers, and
        // each of Ann's posts carries one like from carol.
        StringBuilder posts = new StringBuilder("{\"id\":\"mine\",\"user_id\":\"" + me
                + "\",\"title\":\"My first 3D photo\",\"image\":\"p0.png\",\"timestamp\":900}");
        for (int i = 0; i < colours.length; i++) {
            writePicture(new File(files, "p" + i + ".png"), colours[i][0], colours[i][1]);
            posts.append(",{\"id\":\"ann").append(i).append("\",\"user_id\":\"ann\",\"title\":\"Ann's photo ")
                    .append(i + 1).append("\",\"image\":\"p").append(i).append(".png\",\"timestamp\":")
                    .append(1000 + i).append(",\"likes\":[\"carol\"]}");
        }
        // files_dir lets the server hand out the pictures by name; Ann and Bob get display names
        // so notifications can read "Bob ...", while my uid has no user entry.
        CommunityApi.start("{\"files_dir\":\"" + files.getPath() + "\",\"users\":[{\"id\":\"ann\",\"name\":\"Ann\"},"
                + "{\"id\":\"bob\",\"name\":\"Bob\"}],\"posts\":[" + posts + "]}");
        CommunityApi.call("like", "bob", "\"post_id\":\"mine\",\"like\":true");
        CommunityApi.call("follow", "bob", "\"target_user_id\":\"" + me + "\"");
        CommunityApi.call("follow", me, "\"target_user_id\":\"bob\"");
        CommunityApi.call("image/share", "bob", "\"image_id\":\"bobs\",\"jpeg\":\"" + pictureBase64(files)
                + "\",\"png\":\"" + pictureBase64(files) + "\"");

        CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class)).setup().get();
        TabLayout tabs = community.findViewById(R.id.community_tabs);

        RecyclerView feed = community.findViewById(R.id.community_gallery_list);
        // Eight items means the challenge tile, the six seeded posts and one more, which this
        // count expects from Bob's share.
        CommunityApi.await(() -> feed.getAdapter().getItemCount() == 8);
        settle(community);
        List<String> homeTexts = save(community, "community-1-home");
        // The first text appears nowhere in the seed, so it comes from the app itself; "Ann's
        // photo 5" is the newest seeded title, at timestamp 1004.
        assertTrue(homeTexts.contains("What’s that? I’m #cute? #superpetweek"));
        assertTrue(homeTexts.contains("Ann's photo 5"));

        tabs.getTabAt(CommunityActivity.TAB_PROFILE).select();
        TextView name = community.findViewById(R.id.display_name);
        // The profile shows "Anonymous user" for my uid, which has no name in the seed; waiting on
        // that text means the profile has loaded.
        CommunityApi.await(() -> "Anonymous user".contentEquals(name.getText()));
        settle(community);
        List<String> profileTexts = save(community, "community-2-profile");
        assertTrue(profileTexts.contains("Sign in"));

        tabs.getTabAt(CommunityActivity.TAB_NOTIFICATIONS).select();
        RecyclerView notifications = community.findViewById(R.id.community_noti_list);
        // Three rows: the share, the follow and the like by Bob; my own follow of Bob gives me
        // none.
        CommunityApi.await(() -> notifications.getAdapter().getItemCount() == 3);
        settle(community);
        save(community, "community-3-notifications");
        List<String> texts = new ArrayList<>();
        collectTexts(notifications, texts);
        List<String> rows = new ArrayList<>();
        for (String text : texts) {
            // Each row ends with its age, which varies with how long the test ran, so "Bob liked
            // your 3D photo 4s" becomes "Bob liked your 3D photo", and a trailing " now" is cut
            // the same way.
            rows.add(text.replaceAll(" (now|\\d+s)$", ""));
        }
        assertEquals(3, rows.size());
        // Rows run newest first, the reverse of the calls that made them.
        assertEquals("Bob posted a new 3D photo", rows.get(0));
        assertEquals("Bob started following you", rows.get(1));
        assertEquals("Bob liked your 3D photo", rows.get(2));
    }

    @Test
    public void albumListsAllOwnPostsAndSeededRewardShowsItsAge() throws Exception {
        String me = CommunityApi.signIn();
        // My two posts are the oldest, at timestamps 1 and 2, below Ann's twelve at 100 to 111.
        StringBuilder posts = new StringBuilder("{\"id\":\"old1\",\"user_id\":\"" + me + "\",\"timestamp\":1},"
                + "{\"id\":\"old2\",\"user_id\":\"" + me + "\",\"timestamp\":2}");
        for (int i = 0; i < 12; i++) {
            posts.append(",{\"id\":\"ann").append(i).append("\",\"user_id\":\"ann\",\"timestamp\":").append(100 + i).append('}');
        }
        // One reward is three hours old and the other 14 days older, so they should read "3h" and
        // "2w".
        long threeHoursAgo = System.currentTimeMillis() - 3 * 3600_000L;
        // The prefix stops after created_at so each use appends its own time, as a quoted string
        // of epoch milliseconds, plus the closing brace.
        String reward = "{\"m_type\":\"ch_referrer_reward\",\"payload\":{\"type\":\"watermark\"},\"created_at\":";
        // Seeded out of time order: the older reward is stored after the newer one.
        CommunityApi.start("{\"posts\":[" + posts + "],\"notifications\":{\"" + me + "\":[" + reward + "\"" + threeHoursAgo
                + "\"}," + reward + "\"" + (threeHoursAgo - 14 * 24 * 3600_000L) + "\"}]}}");
        CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class)).setup().get();
        TabLayout tabs = community.findViewById(R.id.community_tabs);

        // The feed's first page (ten posts) holds only Ann's newer posts; the album pages on.
        tabs.getTabAt(CommunityActivity.TAB_PROFILE).select();
        // The album view is looked up on every poll because it may not exist until the profile tab
        // builds it; two items means both of my posts, which fall past the feed's first page of
        // ten.
        CommunityApi.await(() -> {
            RecyclerView album = community.findViewById(R.id.community_album_list);
            return album != null && album.getAdapter().getItemCount() == 2;
        });
        settle(community);
        save(community, "community-4-album");

        tabs.getTabAt(CommunityActivity.TAB_NOTIFICATIONS).select();
        RecyclerView notifications = community.findViewById(R.id.community_noti_list);
        // Two rows, one per seeded reward.
        CommunityApi.await(() -> notifications.getAdapter().getItemCount() == 2);
        settle(community);
        save(community, "community-5-reward");
        List<String> texts = new ArrayList<>();
        collectTexts(notifications, texts);
        // The reward text and its age share one TextView, and the newer reward comes first.
        assertEquals(community.getString(R.string.noti_referrer_reward_receive_content) + " 3h", texts.get(0));
        assertEquals(community.getString(R.string.noti_referrer_reward_receive_content) + " 2w", texts.get(1));
    }

    @Test
    public void aLikeMovesTheTilesCountAndAnUnlikeMovesItBack() throws Exception {
        String me = CommunityApi.signIn();
        // One post with no like list, so its count should start at 0.
        CommunityApi.start("{\"posts\":[{\"id\":\"ann0\",\"user_id\":\"ann\",\"title\":\"Ann's photo\"}]}");
        CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class)).setup().get();
        RecyclerView feed = community.findViewById(R.id.community_gallery_list);
        // Two items: the challenge tile at position 0 and Ann's post at 1.
        CommunityApi.await(() -> feed.getAdapter().getItemCount() == 2);
        settle(community);
        CheckBox like = feed.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.community_post_like);
        assertEquals("0", like.getText().toString());

        // The click sends the like, and the wait polls the API as me until the post counts one
        // like, so the assertions below check the tile after the server agrees.
        like.performClick();
        CommunityApi.await(() -> {
            try {
                return CommunityApi.likesOf("ann0", me) == 1;
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so a failed call is rethrown
                // unchecked and ends the wait.
                throw new IllegalStateException(e);
            }
        });
        save(community, "community-6-liked");
        assertTrue(like.isChecked());
        assertEquals("1", like.getText().toString());

        // The unlike is checked without waiting, so the tile's count must drop to 0 on the click
        // itself.
        like.performClick();
        assertEquals("0", like.getText().toString());
    }

    @Test
    public void profileToolbarActionsAreLabelledAndOpenSettingsAndInvite() throws Exception {
        CommunityApi.signIn();
        // An empty seed is enough, since only the toolbar and what its actions start are checked.
        CommunityApi.start("{}");
        CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class)).setup().get();
        ((TabLayout) community.findViewById(R.id.community_tabs)).getTabAt(CommunityActivity.TAB_PROFILE).select();
        settle(community);
        List<String> texts = save(community, "community-7-profile-toolbar");
        // If either label is missing, the failure message prints every collected text.
        assertTrue(texts.toString(), texts.contains("Invite friends") && texts.contains("Settings"));
        Menu menu = ((Toolbar) community.findViewById(R.id.tool_bar)).getMenu();

        // Each action is clicked on its action view, so the test goes through the view the toolbar
        // draws.
        menu.findItem(R.id.action_settings).getActionView().performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(community).getNextStartedActivity().getComponent().getClassName());

        menu.findItem(R.id.action_invite_friends2).getActionView().performClick();
        // The chooser may start after the click returns, so the wait only peeks, leaving the
        // intent queued for getNextStartedActivity below.
        CommunityApi.await(() -> shadowOf(community).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(community).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(community.getString(R.string.community_invite_title),
                chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
    }

    @Test
    public void signInOnTheProfileUpgradesTheAnonymousAccountOnceBothFieldsAreFilled() throws Exception {
        String me = CommunityApi.signIn();
        CommunityApi.start("{}");
        CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class)).setup().get();
        ((TabLayout) community.findViewById(R.id.community_tabs)).getTabAt(CommunityActivity.TAB_PROFILE).select();
        settle(community);
        TextView signIn = community.findViewById(R.id.community_swipe_text);
        // With an anonymous account, the profile's swipe text shows the sign-in entrance.
        assertEquals(community.getString(R.string.community_profile_sign_in_entrance), signIn.getText().toString());

        signIn.performClick();
        Intent next = shadowOf(community).getNextStartedActivity();
        assertEquals(AnonymousUpgradeActivity.class.getName(), next.getComponent().getClassName());
        // The upgrade screen is built from the exact intent the profile started, so any extras the
        // profile passed reach it.
        AnonymousUpgradeActivity upgrade = Robolectric.buildActivity(AnonymousUpgradeActivity.class, next).setup().get();
        View button = upgrade.findViewById(R.id.upgrade_button);

        // Empty fields give an error and the screen stays.
        button.performClick();
        assertFalse(upgrade.isFinishing());
        assertNotNull(ShadowToast.getLatestToast());

        ((EditText) upgrade.findViewById(R.id.upgrade_email)).setText("me@example.com");
        ((EditText) upgrade.findViewById(R.id.upgrade_password)).setText("secret");
        // With both fields filled, one looper pass lets the upgrade finish with RESULT_OK, and the
        // current user keeps my uid but is no longer anonymous, so the account was upgraded rather
        // than replaced.
        button.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(upgrade.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals(me, user.getUid());
        assertFalse(user.isAnonymous());
    }

    /**
     * Draws a 320 by 240 RGB picture graded diagonally from the first colour at the top-left
     * corner to the second at the bottom-right.
     */
    private static void writePicture(File file, Color from, Color to) throws Exception {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, from, 320, 240, to));
        g.fillRect(0, 0, 320, 240);
        g.dispose();
        ImageIO.write(image, "png", file);
    }

    /**
     * Returns p1.png as Base64; the test sends these same PNG bytes in both the jpeg and the png
     * fields.
     */
    private static String pictureBase64(File files) throws Exception {
        return java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(new File(files, "p1.png").toPath()));
    }

    /** Lets the image loads and the layout finish. */
    private static void settle(CommunityActivity community) throws Exception {
        // Forty rounds of idling with 50 ms sleeps give background work about two seconds to post
        // its results to the main looper.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** Draws the screen to target/screens/NAME.png; returns the visible texts, in order. */
    private static List<String> save(CommunityActivity community, String name) throws Exception {
        View decor = community.getWindow().getDecorView();
        PreviewScreen.screenshot(decor, new File("target/screens/" + name + ".png"));
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        // Prints the texts so a failed assertion can be compared with what the screen held.
        System.out.println(name + ": " + texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so the walk stops here without
        // visiting its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty texts are kept, in depth-first order, so list positions follow the view
        // tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
