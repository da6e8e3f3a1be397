package com.selbelor.lucidpix.data.network.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The caller's notifications, newest first.
 */
public final class NotificationResponse {

    @SerializedName("messages")
    private List<Message> messages;

    public List<Message> getMessages() {
        return messages;
    }

    /**
     * One notification. m_type names its kind (for example ch_post_liked or ch_user_followed) and
     * payload holds the kind's fields, as MessageItem's payload classes name them.
     */
    public static final class Message {
        @SerializedName("message_id")
        public String messageId;
        @SerializedName("m_type")
        public String type;
        @SerializedName("created_at")
        public String createdAt;
        @SerializedName("user_id")
        public String userId;
        @SerializedName("payload")
        public JsonObject payload;
    }
}
