package com.welrerio.wifi.Model.PreventConfusionModels;

/**
 * A track in the music list. url identifies the track: a content URI for music on the phone, an
 * http URL for the cloud library. time is the duration in milliseconds. The list is saved as JSON
 * under these field names.
 */
public class Music {
    private String title;
    private String name;
    private String singer;
    private String url;
    private long time;
    private SourceFrom sourceFrom;

    public enum SourceFrom {
        PHONE,
        CLOUD_LIB
    }

    /**
     * For a cloud track this is its uid in the library.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Tracks saved before the source was recorded have none; they came from the phone.
     */
    public SourceFrom getSourceFrom() {
        return sourceFrom;
    }

    public void setSourceFrom(SourceFrom sourceFrom) {
        this.sourceFrom = sourceFrom;
    }
}
