/*
 * Holds one audio track's descriptive data (path, title, artist, album, cover URL) and progress
 * (duration and position in milliseconds) as a mutable bean whose strings start empty and numbers
 * at zero until set. Equality and hashing both cover all ten fields by value, so two tracks built
 * separately with the same data are equal and hash alike.
 */
package com.welrerio.welrerio_audio_player.plugin.track;

import java.util.Objects;

public class PlaybackTrack {
    private String path = "";
    private int volume = 0;
    private boolean looping = true;
    private String title = "";
    private String artist = "";

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public long getPositionMs() {
        return positionMs;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getPath() {
        return path;
    }
    /**
     * Nothing ties positionMs to durationMs; a caller may store a position past the duration or a
     * negative one.
     */
    private long durationMs = 0L;
    private long positionMs = 0L;
    private String album = "";
    private String coverUrl = "";
    private boolean playing = false;

    public PlaybackTrack() {
    }

    public void setPath(String value) {
        this.path = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain PlaybackTrack, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        PlaybackTrack that = (PlaybackTrack) obj;

        // Strings go through Objects.equals because the setters accept null; two null titles count
        // as equal.
        return volume == that.volume &&
                looping == that.looping &&
                durationMs == that.durationMs &&
                positionMs == that.positionMs &&
                playing == that.playing &&
                Objects.equals(path, that.path) &&
                Objects.equals(title, that.title) &&
                Objects.equals(artist, that.artist) &&
                Objects.equals(album, that.album) &&
                Objects.equals(coverUrl, that.coverUrl);
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public void setArtist(String value) {
        this.artist = value;
    }

    public void setDurationMs(long value) {
        this.durationMs = value;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal tracks share a hash; changing a
        // settable field after storing a track in a HashMap or HashSet leaves it filed under its
        // old hash.
        return Objects.hash(
                path, volume, looping, title, artist, durationMs, positionMs, album, coverUrl, playing
        );
    }

    public void setPositionMs(long value) {
        this.positionMs = value;
    }

    public void setAlbum(String value) {
        this.album = value;
    }

    public void setCoverUrl(String value) {
        this.coverUrl = value;
    }


}
