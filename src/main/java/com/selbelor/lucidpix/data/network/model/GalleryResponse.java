/*
 * Gson data holder for one gallery page, filled by reflection from the annotated JSON keys. Absent
 * keys leave the defaults: 0, false and null.
 */
package com.selbelor.lucidpix.data.network.model;

import com.google.gson.annotations.SerializedName;
import com.selbelor.lucidpix.model.gallery.PostDetail;

import java.util.List;

/**
 * One page of the gallery: its posts and where it stands among the pages.
 */
public final class GalleryResponse {

    @SerializedName("current_page")
    private int currentPage;

    @SerializedName("total_pages")
    private int totalPages;

    @SerializedName("personalized")
    private boolean personalized;

    /**
     * Stays null when the response has no "posts" key, so callers must check before iterating.
     */
    @SerializedName("posts")
    private List<PostDetail> posts;

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public boolean isPersonalized() {
        return personalized;
    }

    public List<PostDetail> getPosts() {
        return posts;
    }

    @Override
    public String toString() {
        // Prints only the number of posts, not the posts themselves, and shows null instead of
        // failing when the list is missing.
        return "GalleryResponse{currentPage=" + currentPage + ", totalPages=" + totalPages
                + ", personalized=" + personalized + ", posts=" + (posts == null ? null : posts.size()) + "}";
    }
}
