/*
 * Describes one audio track: its URL, title, length, the positions where pauses start, and a map
 * from FileTarget to TransferFile. The convenience constructors accept any Number values and store
 * them as Long, rounding the length and truncating pause positions. clone() returns a copy with
 * the id cleared and a fresh map of cloned TransferFile values. Other references, such as the
 * pause list, stay shared with the source. getFiles() creates the map on first use, so callers can
 * add to it without a null check.
 */
package com.cyrotia.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AudioFile implements Serializable, HasId, Cloneable {

    private String id;
    private String title;
    private String url;
    private Long trackLength;
    private List<Long> pauseStarts;
    private Map<FileTarget, TransferFile> files;

    public AudioFile() {
    }

    /**
     * pauseStarts must not be null, because listToLong iterates it; this constructor leaves
     * trackLength null.
     */
    public AudioFile(String url, List<Number> pauseStarts) {
        this.url = url;
        this.pauseStarts = listToLong(pauseStarts);
    }

    /**
     * The length is rounded to the nearest whole value, so 12.5 becomes 13 and 12.4 becomes 12.
     */
    public AudioFile(String url, List<Number> pauseStarts, double tracklength) {
        this.url = url;
        this.pauseStarts = listToLong(pauseStarts);
        this.trackLength = doubleToLong(tracklength);
    }

    @Override
    public String toString() {
        return "id: " +id+ ", title: " +title+ ", files: " +files;
    }

    private Long doubleToLong(double trackLength) {
        return Math.round(trackLength);
    }

    private List<Long> listToLong(List<Number> pauseStarts) {
        // A new LinkedList is built, so later changes to the caller's list do not reach this
        // object.
        List<Long> list = new LinkedList<>();
        for (Number num : pauseStarts) {
            // longValue() drops any fraction, so 3.9 becomes 3; a null element throws
            // NullPointerException.
            list.add(num.longValue());
        }

        return list;
    }

    @Override
    public Object clone() {
        AudioFile newAudioFile = null;
        try{
            newAudioFile = (AudioFile) super.clone();
            // super.clone() copies every field by reference, so the id is cleared explicitly and
            // the files map is rebuilt below.
            newAudioFile.setId(null);
            if (files != null) {
                Map<FileTarget, TransferFile> newFiles = new HashMap<>();
                for (Map.Entry<FileTarget, TransferFile> e : files.entrySet()) {
                    // Keys are reused but each value is cloned, so the copy's map holds its own
                    // TransferFile objects; a null value would throw NullPointerException.
                    newFiles.put(e.getKey(), (TransferFile) e.getValue().clone());
                }
                newAudioFile.setFiles(newFiles);
            }
        }catch(CloneNotSupportedException cnse) {
            // cannot happen, the class is Cloneable
        }
        return newAudioFile;
    }

    public Map<FileTarget, TransferFile> getFiles() {
        // The result is never null and is the stored map itself, so additions through it go into
        // this AudioFile.
        if (files == null) {
            this.files = new HashMap<>();
        }
        return files;
    }

    @Override
    public String getId() {
        return id;
    }

    public List<Long> getPauseStarts() {
        return pauseStarts;
    }

    public String getTitle() {
        return title;
    }

    public Long getTrackLength() {
        return trackLength;
    }

    public String getUrl() {
        return url;
    }

    public void setFiles(Map<FileTarget, TransferFile> files) {
        this.files = files;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPauseStarts(List<Long> pauseStarts) {
        this.pauseStarts = pauseStarts;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrackLength(Long trackLength) {
        this.trackLength = trackLength;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
