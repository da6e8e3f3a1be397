/*
 * Turns taps on app notifications, delivered as broadcasts, into activity launches. The action
 * string picks one of two families. Three plain actions only open the splash screen, and only when
 * the app is in the background. Five notimessage actions, which the FCM service sets on its system
 * notifications, also log a click event with the message type and open the community screen or the
 * splash screen. For the follow action, the launched intent also carries a profile action.
 */
package com.selbelor.lucidpix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import logging.core.Logger;

import com.selbelor.util.StringUtils;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.ui.community.CommunityActivity;
import com.selbelor.lucidpix.ui.splash.SplashActivity;
import com.selbelor.lucidpix.utils.ActivityLauncher;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Both null checks come before any string comparison, so calling equals on the action
		// cannot throw.
		if (intent == null) {
			return;
		}

		if (intent.getAction() == null) {
			return;
		}

		String action = intent.getAction();

		if (action.equals("action_receive_referrer_reward") || action.equals("action_receive_post_liked")
				|| action.equals("action_receive_post_selected")) {
			Logger.debug("action = %s", action);
			// In the foreground nothing is launched for these three actions, so the tap only
			// dismisses the notification.
			if (!LucidPixApplication.isAppForeground()) {
				Logger.debug("NOT AppForeground", new Object[0]);
				Intent appIntent = new Intent(context, SplashActivity.class);
				appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ActivityLauncher.launch(appIntent);

			} else {
				Logger.debug("AppForeground, do nothing", new Object[0]);
			}
		} else if (StringUtils.isEqualNonEmpty(action, "action_receive_notimessage_ch_referrer_reward")
				|| StringUtils.isEqualNonEmpty(action, "action_receive_notimessage_ch_post_liked")
				|| StringUtils.isEqualNonEmpty(action, "action_receive_notimessage_ch_post_selected")
				|| StringUtils.isEqualNonEmpty(action, "action_receive_notimessage_ch_new_post")
				|| StringUtils.isEqualNonEmpty(action, "action_receive_notimessage_ch_user_followed")) {

			Logger.debug("action = %s", action);

			// The FCM service sets m_type from the message item's type; an empty or absent value
			// only skips the analytics event.
			String msgType = intent.getStringExtra("m_type");
			if (!TextUtils.isEmpty(msgType)) {
				AnalyticsHub.logEventWithStringParam("noti_sys_item_click", "type", msgType);
			}

			if (LucidPixApplication.isAppForeground()) {
				Logger.debug("In AppForeground", new Object[0]);
				Intent appIntent = new Intent(context, CommunityActivity.class);
				// CLEAR_TASK together with NEW_TASK starts the community screen as the root of a
				// fresh task, dropping whatever activities the app had open.
				appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				if (StringUtils.isEqualNonEmpty(action, "action_receive_notimessage_ch_user_followed")) {
					appIntent.setAction("com.selbelor.lucidpix.action.3d.profile");
				}

				ActivityLauncher.launch(appIntent);

			} else {
				Logger.debug("NOT AppForeground", new Object[0]);
				// From the background the splash screen is started instead; NEW_TASK is needed
				// because a receiver's context has no activity task to start into.
				Intent appIntent = new Intent(context, SplashActivity.class);
				appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// The follow case gets the same profile action on both paths, so the marker
				// reaches the splash screen too.
				if (StringUtils.isEqualNonEmpty(action, "action_receive_notimessage_ch_user_followed")) {
					appIntent.setAction("com.selbelor.lucidpix.action.3d.profile");
				}

				ActivityLauncher.launch(appIntent);
			}
		}
	}
}
