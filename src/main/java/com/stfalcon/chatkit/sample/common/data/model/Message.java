/*
 * Holds one chat message for the chat list: a fixed id and author, editable text and timestamp,
 * and an optional picture, voice and video attachment, at most one of each. Each attachment's URL
 * getter returns null when that attachment is unset, so a caller can test for a kind of media by
 * checking its URL.
 */
package com.stfalcon.chatkit.sample.common.data.model;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;

/**
 * A chat message as the list shows it: text, or a picture, voice or video file.
 */
public class Message implements IMessage, MessageContentType.Image, MessageContentType {

    private final String id;
    private String text;
    private Date createdAt;
    private final User user;
    private Image image;
    private Voice voice;
    private Video video;

    public Message(String id, User user, String text) {
        this.id = id;
        this.user = user;
        this.text = text;
        // The timestamp defaults to the moment of construction; setCreatedAt can replace it later.
        this.createdAt = new Date();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public String getImageUrl() {
        // Null when no image is set, which is how this message reports that it has no picture.
        return image == null ? null : image.url;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Voice getVoice() {
        return voice;
    }

    public void setVoice(Voice voice) {
        this.voice = voice;
    }

    public String getVoiceUrl() {
        return voice == null ? null : voice.url;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    /**
     * Reads the nested class's private url directly, which Java allows from the enclosing class,
     * since Video has no getter of its own for it.
     */
    public String getVideoUrl() {
        return video == null ? null : video.url;
    }

    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }
    }

    /** A voice recording; duration in seconds. */
    public static class Voice {
        private final String url;
        private final int duration;

        public Voice(String url, int duration) {
            this.url = url;
            this.duration = duration;
        }

        public String getUrl() {
            return url;
        }

        public int getDuration() {
            return duration;
        }
    }

    /** A video file; duration is its size in KB. */
    public static class Video {
        private final String url;
        private final int duration;

        public Video(String url, int duration) {
            this.url = url;
            this.duration = duration;
        }

        public int getDuration() {
            return duration;
        }
    }
}
