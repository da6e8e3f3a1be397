/*
 * Handles incoming Firebase Cloud Messaging messages by checking the same data map for several
 * independent keys: a stale-config flag, a feature promotion channel, a subscription status
 * payload and a typed notification item. Each check runs on its own, so one message can trigger
 * several of them. A notification item is parsed twice with Gson, first into MessageItem and then
 * into a payload class chosen by m_type. It is then shown as a system notification whose tap is a
 * broadcast to NotificationBroadcastReceiver, and a package-restricted broadcast announces the new
 * item inside the app. The other overrides only call through and log.
 */
package com.selbelor.lucidpix.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;

import logging.core.Logger;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.selbelor.util.StringUtils;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.billingmodule.data.BillingDataHolder;
import com.selbelor.lucidpix.billingmodule.data.BillingRepository;
import com.selbelor.lucidpix.billingmodule.data.ProductInfo;
import com.selbelor.lucidpix.data.config.RemoteConfigManager;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.model.gallery.IMessageItem;
import com.selbelor.lucidpix.model.gallery.MessageItem;
import com.selbelor.lucidpix.notification.NotificationHelper;
import com.selbelor.lucidpix.receiver.NotificationBroadcastReceiver;
import com.selbelor.lucidpix.service.promo.FeaturePromoMessage;
import com.selbelor.lucidpix.ui.community.CommunityActivity;
import com.selbelor.lucidpix.ui.main.MainActivity;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FCMService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		Logger.debug("From: %s", remoteMessage.getFrom());

		// Check if message contains a data payload.
		if (!remoteMessage.getData().isEmpty()) {
			Logger.debug("onMessageReceived with data", new Object[0]);
			
			Map<String, String> data = remoteMessage.getData();

			// Handle config stale
			if (data.containsKey("config_stale") && "true".equals(data.get("config_stale"))) {
				// Zeroes the stored config timestamp; the flag must be exactly the string true, so
				// values such as TRUE or 1 are ignored.
				RemoteConfigManager.getInstance().setConfigTimestamp(0L);
			}

			// Handle feature promotion fcm
			if (data.containsKey("channel") && "ch_feature_promo".equals(data.get("channel"))) {
				FeaturePromoMessage promoMessage = new FeaturePromoMessage(data);
				Context context = LucidPixApplication.getContext();

				Intent intent = new Intent(context, CommunityActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("extra_source", 12);

				// The main-screen intent is not started here; it travels inside the community
				// intent as a parcelable list under extra_next_intents, carrying the promo's mode
				// and frame name.
				ArrayList<Intent> nextIntents = new ArrayList<>();
				Intent mainIntent = new Intent(context, MainActivity.class);
				mainIntent.putExtra("extra_source", 12);
				mainIntent.putExtra("extra_mode", promoMessage.mode);
				mainIntent.putExtra("extra_frame_name", promoMessage.frameName);
				nextIntents.add(mainIntent);

				intent.putParcelableArrayListExtra("extra_next_intents", nextIntents);

				// Request code 0 with FLAG_UPDATE_CURRENT makes every promo share one
				// PendingIntent whose extras are overwritten by the newest promo; the fixed
				// notification id 4 likewise makes a new promo replace the previous promo
				// notification instead of stacking.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Feature Promo")
						.setSmallIcon(R.drawable.ic_icon_notification)
						.setColor(ResourcesCompat.getColor(context.getResources(), R.color.lucid_bright_blue, null))
						.setLargeIcon(promoMessage.getLargeIcon())
						.setContentTitle(promoMessage.title)
						.setContentText(promoMessage.content)
						.setPriority(NotificationCompat.PRIORITY_HIGH)
						.setContentIntent(pendingIntent)
						.setAutoCancel(true);

				NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
				notificationManager.notify(4, builder.build());

				Logger.debug("Send feature promo notification...", new Object[0]);
				AnalyticsHub.logEvent("noti_feature_promo_send");
			}

			// Handle subscription data fcm
			if (data.containsKey("currentStatus")) {
				String json = data.get("currentStatus");
				// A null result from parseList is logged along with the raw json text. If the
				// billing repository is not yet initialised, the parsed status is logged as an
				// error and dropped rather than kept for later.
				List<ProductInfo> subscriptionDataList = ProductInfo.parseList(json);
				if (subscriptionDataList == null) {
					Logger.error(new Exception("Invalid subscription data"), "json = %s", json == null ? "null" : json);
				} else {
					BillingRepository billingDataRepository = BillingDataHolder.getInstance().repository;
					if (billingDataRepository != null) {
						billingDataRepository.updateSubscriptionStatus(subscriptionDataList);
					} else {
						Logger.error(new Exception("subscription fcm without billingDataRepository init"));
					}
				}
			}

			// handle noti item
			if (data.containsKey("m_type") && RemoteConfigManager.getInstance().isNotiItemEnabled()) {

				if (data != null) {
					IMessageItem messageItem = null;
					try {
						Gson gson1 = new Gson();
						// Round-tripping the string map through Gson JSON fills MessageItem fields
						// whose names match the map's keys. A parse failure is logged and leaves
						// messageItem null, which skips everything below.
						messageItem = gson1.fromJson(gson1.toJson(data), MessageItem.class);
					} catch (Exception exc) {
						Logger.warn(exc, "tryParseMessage error");
					}


					if (messageItem != null) {
						if (data.containsKey("m_type")) {


							String messageType = data.get("m_type");

							if (messageType != null) {
								Object payloadObject = null;
								try {

									// The same data map is parsed again into the class that
									// matches m_type; for example, m_type ch_post_liked yields a
									// PostSender built from the same keys. An unknown type or a
									// parse failure leaves payloadObject null, so setPayload is
									// skipped.
									switch (messageType) {

										case "ch_referrer_reward":
											payloadObject = new Gson().fromJson(new Gson().toJson(data), MessageItem.MessageType.class);
											break;
										case "ch_post_selected":
											payloadObject = new Gson().fromJson(new Gson().toJson(data), MessageItem.PostImage.class);
											break;
										case "ch_post_liked":
											payloadObject = new Gson().fromJson(new Gson().toJson(data), MessageItem.PostSender.class);
											break;
										case "ch_user_followed":
											payloadObject = new Gson().fromJson(new Gson().toJson(data), MessageItem.UserProfile.class);
											break;
										case "ch_new_post":
											payloadObject = new Gson().fromJson(new Gson().toJson(data), MessageItem.PostAuthor.class);
											break;
									}
								} catch (Exception exc) {
									Logger.warn(exc, "tryParseMessage error");
								}

								if (payloadObject != null) {
									messageItem.setPayload(payloadObject);
								}
							}
						}
					}

					if (messageItem != null) {
						// This flag is set for every parsed item, even one whose type matches none
						// of the cases below.
						MmkvStore.getInstance().setNotiIncoming(true);

						// Show a system notification matching the message type
						String itemType = messageItem.getType();
						if (!TextUtils.isEmpty(itemType)) {
							String defaultUserName = "A User";
							switch (itemType) {
								case "ch_user_followed":
									if (messageItem.getPayload() instanceof MessageItem.UserProfile) {
										MessageItem.UserProfile userProfile = (MessageItem.UserProfile) messageItem.getPayload();
										Context context = LucidPixApplication.getContext();
										Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
										intent.setAction("action_receive_notimessage_ch_user_followed");
										intent.putExtra("m_type", messageItem.getType());
										// The payload's hashCode serves as request code, so
										// distinct payloads usually get separate PendingIntents,
										// and FLAG_UPDATE_CURRENT refreshes the extras when codes
										// collide. The m_type extra feeds the receiver's click
										// analytics.
										PendingIntent broadcast = PendingIntent.getBroadcast(context, userProfile.hashCode(),
												intent, PendingIntent.FLAG_UPDATE_CURRENT);
										NotificationCompat.Builder builder = NotificationHelper.createBuilder(context, "Follow-related");
										builder.setContentIntent(broadcast).setAutoCancel(true);
										// An empty or missing name falls back to the generic user
										// name inside the formatted string.
										builder.setContentText(context.getString(R.string.noti_item_follow,
												!TextUtils.isEmpty(userProfile.name) ? userProfile.name : defaultUserName));
										String avatarUrl = userProfile.avatarUrl;
										int notificationId = NotificationHelper.nextNotificationId();
										if (TextUtils.isEmpty(avatarUrl)) {
											NotificationManagerCompat.from(context).notify(notificationId, builder.build());
										} else {
											int imageNotificationId = NotificationHelper.nextNotificationId();
											Context appContext = LucidPixApplication.getContext();
											// The avatar is decoded as RGB_565, circle-cropped,
											// and replaced by template_bg on error; the builder
											// and a fresh id are handed to LargeIconTarget instead
											// of notifying directly here.
											Glide.with(appContext).asBitmap().load(avatarUrl)
													.format(DecodeFormat.PREFER_RGB_565)
													.apply(RequestOptions.circleCropTransform()).error(R.drawable.template_bg)
													.into(new NotificationHelper.LargeIconTarget(builder, appContext, imageNotificationId));
										}
										Logger.debug("sendUserFollowedNotification", new Object[0]);
									}
									break;
								case "ch_referrer_reward":
									if (messageItem.getPayload() instanceof MessageItem.MessageType) {
										MessageItem.MessageType reward = (MessageItem.MessageType) messageItem.getPayload();
										Context context = LucidPixApplication.getContext();
										Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
										intent.setAction("action_receive_notimessage_ch_referrer_reward");
										intent.putExtra("m_type", messageItem.getType());
										PendingIntent broadcast = PendingIntent.getBroadcast(context, reward.hashCode(),
												intent, PendingIntent.FLAG_UPDATE_CURRENT);
										NotificationCompat.Builder builder = NotificationHelper.createBuilder(context, "Reward received");
										builder.setContentIntent(broadcast).setAutoCancel(true);
										// Only the remove_watermark reward type gets body text;
										// other reward types are posted with whatever
										// createBuilder set.
										if (StringUtils.isEqualNonEmpty(reward.type, "remove_watermark")) {
											builder.setContentText(context.getString(R.string.noti_referrer_reward_receive_content));
										}
										NotificationManagerCompat.from(context)
												.notify(NotificationHelper.nextNotificationId(), builder.build());
										Logger.debug("sendReferrerRewardNotification", new Object[0]);
									}
									break;
								case "ch_post_liked":
									if (messageItem.getPayload() instanceof MessageItem.PostSender) {
										MessageItem.PostSender postSender = (MessageItem.PostSender) messageItem.getPayload();
										Context context = LucidPixApplication.getContext();
										Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
										intent.setAction("action_receive_notimessage_ch_post_liked");
										intent.putExtra("m_type", messageItem.getType());
										Logger.debug("getMessageId [%d]", Integer.valueOf(postSender.hashCode()));
										PendingIntent broadcast = PendingIntent.getBroadcast(context, postSender.hashCode(),
												intent, PendingIntent.FLAG_UPDATE_CURRENT);
										NotificationCompat.Builder builder = NotificationHelper.createBuilder(context, "Post-related");
										builder.setContentIntent(broadcast).setAutoCancel(true);
										builder.setContentText(context.getString(R.string.noti_item_liked,
												!TextUtils.isEmpty(postSender.name) ? postSender.name : defaultUserName));
										String imageUrl = postSender.imageUrl;
										int notificationId = NotificationHelper.nextNotificationId();
										if (TextUtils.isEmpty(imageUrl)) {
											NotificationManagerCompat.from(context).notify(notificationId, builder.build());
										} else {
											// With an image URL, loading the image and posting
											// under the chosen id are both left to
											// notifyWithImage.
											NotificationHelper.notifyWithImage(builder, imageUrl, notificationId);
										}
										Logger.debug("sendPostLikedNotification", new Object[0]);
									}
									break;
								case "ch_post_selected":
									if (messageItem.getPayload() instanceof MessageItem.PostImage) {
										MessageItem.PostImage postImage = (MessageItem.PostImage) messageItem.getPayload();
										Context context = LucidPixApplication.getContext();
										Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
										intent.setAction("action_receive_notimessage_ch_post_selected");
										intent.putExtra("m_type", messageItem.getType());
										PendingIntent broadcast = PendingIntent.getBroadcast(context, postImage.hashCode(),
												intent, PendingIntent.FLAG_UPDATE_CURRENT);
										NotificationCompat.Builder builder = NotificationHelper.createBuilder(context, "Post-related");
										builder.setContentIntent(broadcast).setAutoCancel(true);
										// Unlike the liked and new-post cases, this text takes no
										// user name.
										builder.setContentText(context.getString(R.string.noti_item_audit_approve));
										String imageUrl = postImage.imageUrl;
										int notificationId = NotificationHelper.nextNotificationId();
										if (TextUtils.isEmpty(imageUrl)) {
											NotificationManagerCompat.from(context).notify(notificationId, builder.build());
										} else {
											NotificationHelper.notifyWithImage(builder, imageUrl, notificationId);
										}
										Logger.debug("sendPostLikedNotification", new Object[0]);
									}
									break;
								case "ch_new_post":
									if (messageItem.getPayload() instanceof MessageItem.PostAuthor) {
										MessageItem.PostAuthor postAuthor = (MessageItem.PostAuthor) messageItem.getPayload();
										Context context = LucidPixApplication.getContext();
										Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
										intent.setAction("action_receive_notimessage_ch_new_post");
										intent.putExtra("m_type", messageItem.getType());
										PendingIntent broadcast = PendingIntent.getBroadcast(context, postAuthor.hashCode(),
												intent, PendingIntent.FLAG_UPDATE_CURRENT);
										NotificationCompat.Builder builder = NotificationHelper.createBuilder(context, "Post-related");
										builder.setContentIntent(broadcast).setAutoCancel(true);
										builder.setContentText(context.getString(R.string.noti_item_new_post,
												!TextUtils.isEmpty(postAuthor.name) ? postAuthor.name : defaultUserName));
										String imageUrl = postAuthor.imageUrl;
										int notificationId = NotificationHelper.nextNotificationId();
										if (TextUtils.isEmpty(imageUrl)) {
											NotificationManagerCompat.from(context).notify(notificationId, builder.build());
										} else {
											NotificationHelper.notifyWithImage(builder, imageUrl, notificationId);
										}
										Logger.debug("sendNewPostNotification", new Object[0]);
									}
									break;
								default:
									break;
							}
						}

						// Sent after every parsed item, whatever its type, and setPackage keeps
						// the broadcast inside this app's package.
						Intent intent = new Intent("action_broadcast_receive_noti");
						intent.setPackage(LucidPixApplication.getInstance().getPackageName());
						intent.putExtra("m_type", messageItem.getType());
						FCMService.this.sendBroadcast(intent);
					}
				}


			}
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			RemoteMessage.Notification notification = remoteMessage.getNotification();
			String body = notification.getBody();
			// The notification part is only logged; nothing is shown from it here.
			Logger.debug("Message Notification Body: %s", body != null ? body : "null");
		}
	}

	@Override
	public void onMessageSent(String msgId) {
		super.onMessageSent(msgId);
		Logger.debug("onMessageSent: %s", msgId);
	}

	@Override
	public void onDeletedMessages() {
		super.onDeletedMessages();
	}

	@Override
	public void onNewToken(String newToken) {
		super.onNewToken(newToken);
		// Only records that a token arrived; the token itself is neither logged nor stored here.
		Logger.debug("onNewToken", new Object[0]);
	}

	@Override
	public void onSendError(String msgId, Exception exception) {
		super.onSendError(msgId, exception);
		// Send failures are logged with their exception; the message id is not included.
		Logger.error(exception);
	}
}
