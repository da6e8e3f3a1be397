package com.selbelor.lucidpix.model.gallery.mapper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selbelor.lucidpix.data.network.model.NotificationResponse;
import com.selbelor.lucidpix.model.gallery.IMessageItem;
import com.selbelor.lucidpix.model.gallery.MessageItem;

/**
 * Turns a notification of the API into a message item. The payload is read into the class the
 * notification centre shows for the message's type: referrer reward MessageType, followed
 * UserProfile, new post PostAuthor, like PostSender, selected post PostImage.
 */
public final class NotificationItemMapper {

  private static final Gson GSON = new Gson();

  private NotificationItemMapper() {
  }

  private static Class<?> payloadClassOf(String type) {
    switch (type.trim()) {
      case "ch_referrer_reward":
        return MessageItem.MessageType.class;
      case "ch_post_selected":
        return MessageItem.PostImage.class;
      case "ch_post_liked":
        return MessageItem.PostSender.class;
      case "ch_user_followed":
        return MessageItem.UserProfile.class;
      case "ch_new_post":
        return MessageItem.PostAuthor.class;
      default:
        return null;
    }
  }

  /**
   * Returns null for a message without a type. A type the app doesn't know keeps no payload.
   */
  public static IMessageItem map(NotificationResponse.Message message) {
    if (message == null || message.type == null) {
      return null;
    }
    JsonObject json = new JsonObject();
    json.addProperty("m_type", message.type);
    json.addProperty("created_at", message.createdAt);
    json.addProperty("user_id", message.userId);
    json.addProperty("message_id", message.messageId);
    MessageItem item = GSON.fromJson(json, MessageItem.class);
    Class<?> payloadClass = payloadClassOf(message.type);
    if (payloadClass != null && message.payload != null) {
      item.setPayload(GSON.fromJson(message.payload, payloadClass));
    }
    return item;
  }
}
