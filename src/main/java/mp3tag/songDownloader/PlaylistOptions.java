/*
 * Immutable, optional playlist selection made of a start video, an end video and a range, all
 * strings that default to null. The three constructors differ only in which values they set.
 * equals and hashCode compare all three, so two requests with the same selection are equal.
 */
package mp3tag.songDownloader;

import java.util.Objects;
import java.util.StringJoiner;

public class PlaylistOptions {

    private final String startVideo;
    private final String endVideo;
    private final String videoRange;

    public PlaylistOptions() {
        this.startVideo = null;
        this.endVideo = null;
        this.videoRange = null;
    }

    public PlaylistOptions(String videoRange) {
        this.startVideo = null;
        this.endVideo = null;
        this.videoRange = videoRange;
    }

    public PlaylistOptions(String startVideo, String endVideo, String videoRange) {
        this.startVideo = startVideo;
        this.endVideo = endVideo;
        this.videoRange = videoRange;
    }

    public String getStartVideo() {
        return startVideo;
    }

    public String getEndVideo() {
        return endVideo;
    }

    public String getVideoRange() {
        return videoRange;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", PlaylistOptions.class.getSimpleName() + "[", "]")
                .add("startVideo='" + startVideo + "'")
                .add("endVideo='" + endVideo + "'")
                .add("videoRange='" + videoRange + "'")
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PlaylistOptions that = (PlaylistOptions) o;
        // Objects.equals treats two nulls as equal, so two instances from the no-argument
        // constructor are equal and share a hash code.
        return Objects.equals(startVideo, that.startVideo) && Objects.equals(endVideo, that.endVideo) && Objects.equals(videoRange, that.videoRange);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startVideo, endVideo, videoRange);
    }
}
