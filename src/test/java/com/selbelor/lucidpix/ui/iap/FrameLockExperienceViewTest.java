package com.selbelor.lucidpix.ui.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.FrameLockRepositoryImpl;
import com.selbelor.lucidpix.receiver.ShareBroadcastReceiver;
import com.selbelor.lucidpix.ui.preview.PreviewScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Share to unlock a frame: the panel's share goes through the chooser, the chooser tells
 * ShareBroadcastReceiver which app was picked, and the frame is unlocked.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameLockExperienceViewTest {

    private int shared;

    @Test
    public void theFrameIsUnlockedAfterTheShareBroadcast() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        ComponentName messenger = new ComponentName("com.example.messenger", "com.example.messenger.ShareActivity");
        PreviewScreen.installShareTarget(activity.getApplication(), messenger, "text/*");

        FrameLockExperienceView view = (FrameLockExperienceView) LayoutInflater.from(activity)
                .inflate(R.layout.view_frame_lock_experience, null);
        view.setListener(new FrameLockExperienceView.Listener() {
            @Override public void onClose() { }
            @Override public void onShared() { shared++; }
            @Override public void onDismissed() { }
        });
        FrameLockRepositoryImpl repository = new FrameLockRepositoryImpl(activity);
        assertFalse(repository.isFrameUnlocked());

        // The call to action asks first; its positive button opens the share chooser.
        view.findViewById(R.id.cta_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertFalse(repository.isFrameUnlocked());

        // The chooser answers the pick through the PendingIntent to ShareBroadcastReceiver.
        PendingIntent callback = PendingIntent.getBroadcast(activity, 0,
                new Intent(activity, ShareBroadcastReceiver.class), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(callback);
        callback.send(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, messenger));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(repository.isFrameUnlocked());
        assertEquals(1, shared);
        view.release();
    }
}
