/*
 * A plain getter and setter holder for one help page's title, description and two image URLs; no
 * field is checked or defaulted, so any of them may be null.
 */
package com.cyrotia.audioguide.data.hotels;

/** One page of the intro help, as the server sends it and the help cache keeps it. */
public class HelpData {

    private String title;
    private String description;
    private String shortcutImageUrl;
    private String imageUrl;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getShortcutImageUrl() { return shortcutImageUrl; }
    public void setShortcutImageUrl(String shortcutImageUrl) { this.shortcutImageUrl = shortcutImageUrl; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
}
