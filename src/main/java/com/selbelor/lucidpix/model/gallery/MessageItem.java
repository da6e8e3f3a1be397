/*
 * Gson model of a message: the type, creation time, user id and message id come from the JSON keys
 * in their annotations, while the payload is normally assigned afterwards through setPayload. The
 * nested classes describe payload shapes: a post image, a user profile, a post sender, a post
 * author and a message type holder. Each has value equality over all its fields, so two payloads
 * with equal field values are equal and hash alike. Getters marked NonNull return whatever Gson
 * set, which stays null when a JSON key is missing.
 */
package com.selbelor.lucidpix.model.gallery;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class MessageItem implements IMessageItem {

    @SerializedName("m_type")
    private String type;
    @SerializedName("created_at")
    private String createdAt;
    /**
     * Having no annotation, Gson still maps this field from a JSON key literally named payload if
     * one is present.
     */
    private Object payload; // Set later via setPayload

    /**
     * userId and messageId are filled by Gson but have no getter in this class.
     */
    @SerializedName("user_id")
    private String userId;
    @SerializedName("message_id")
    private String messageId;

    /**
     * Payload pointing at a post's image; postId is package-private yet still counts in equals and
     * hashCode.
     */
    public static class PostImage {
        @SerializedName("image_url")
        public String imageUrl;

        @SerializedName("post_id")
        String postId;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PostImage postImage = (PostImage) o;
            return Objects.equals(imageUrl, postImage.imageUrl) &&
                    Objects.equals(postId, postImage.postId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(imageUrl, postId);
        }
    }

    /**
     * Payload with a user's name, avatar and uid; all three decide equality and the hash.
     */
    public static class UserProfile {
        @SerializedName("name")
        public String name;

        @SerializedName("avatar_url")
        public String avatarUrl;

        @SerializedName("uid")
        String uid;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            UserProfile userProfile = (UserProfile) o;
            return Objects.equals(name, userProfile.name) &&
                    Objects.equals(avatarUrl, userProfile.avatarUrl) &&
                    Objects.equals(uid, userProfile.uid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, avatarUrl, uid);
        }
    }

    /**
     * Has the same JSON keys as PostAuthor but a separate class, so a sender and an author with
     * equal fields are never equal because getClass differs.
     */
    public static class PostSender {
        @SerializedName("avatar_url")
        public String avatarUrl;

        @SerializedName("image_url")
        public String imageUrl;

        @SerializedName("post_id")
        String postId;

        @SerializedName("name")
        public String name;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PostSender that = (PostSender) o;
            return Objects.equals(avatarUrl, that.avatarUrl) &&
                    Objects.equals(postId, that.postId) &&
                    Objects.equals(imageUrl, that.imageUrl) &&
                    Objects.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(avatarUrl, postId, imageUrl, name);
        }
    }

    /**
     * Payload describing a post's author with the same four fields as PostSender, all of which
     * decide equality.
     */
    public static class PostAuthor {
        @SerializedName("avatar_url")
        public String avatarUrl;

        @SerializedName("image_url")
        public String imageUrl;

        @SerializedName("post_id")
        String postId;

        @SerializedName("name")
        public String name;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PostAuthor that = (PostAuthor) o;
            return Objects.equals(avatarUrl, that.avatarUrl) &&
                    Objects.equals(imageUrl, that.imageUrl) &&
                    Objects.equals(postId, that.postId) &&
                    Objects.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(avatarUrl, imageUrl, postId, name);
        }
    }

    @Override
    @NonNull
    public final String getCreatedAt() {
        return createdAt;
    }

    @Override
    public final void setPayload(@NonNull Object payload) {
        // The NonNull annotation is not enforced at runtime, so a null payload is stored as is.
        this.payload = payload;
    }

    @Override
    @NonNull
    public final String getType() {
        return type;
    }

    @Override
    @NonNull
    public final Object getPayload() {
        // Returns null until setPayload is called or Gson finds a payload key.
        return payload;
    }

    /**
     * Wraps the type key of a payload object; equality follows that single string, including when
     * both are null.
     */
    public static class MessageType {
        @SerializedName("type")
        public String type;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MessageType that = (MessageType) o;
            return Objects.equals(type, that.type);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type);
        }
    }


}
