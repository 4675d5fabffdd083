/*
 * Immutable description of one download request: the link, the audio quality, the tag-search flag,
 * the playlist selection and the video metadata. It is the argument SongDownloader.startDownload
 * takes. equals, hashCode and toString cover all five fields, so requests with equal values
 * compare and print alike.
 */
package mp3tag.songDownloader;

import java.util.Objects;
import java.util.StringJoiner;

public class SongDownloaderObject {

    private final String downloadLink;
    /**
     * The quality is a boxed Integer, so it may be null, and equals compares it through
     * Objects.equals rather than by identity.
     */
    private final Integer audioQuality;
    private final boolean tagSearch;
    private final PlaylistOptions playlistOptions;
    private final VideoInformation videoInformation;

    public SongDownloaderObject(String downloadLink, Integer audioQuality, boolean tagSearch, PlaylistOptions playlistOptions, VideoInformation videoInformation) {
        this.downloadLink = downloadLink;
        this.audioQuality = audioQuality;
        this.tagSearch = tagSearch;
        this.playlistOptions = playlistOptions;
        this.videoInformation = videoInformation;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public Integer getAudioQuality() {
        return audioQuality;
    }

    public boolean isTagSearch() {
        return tagSearch;
    }

    public PlaylistOptions getPlaylistOptions() {
        return playlistOptions;
    }

    public VideoInformation getVideoInformation() {
        return videoInformation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SongDownloaderObject that = (SongDownloaderObject) o;
        // The flag is compared with ==. Playlist equality uses PlaylistOptions.equals, and
        // videoInformation depends on whatever equality VideoInformation defines.
        return tagSearch == that.tagSearch && Objects.equals(downloadLink, that.downloadLink) && Objects.equals(audioQuality, that.audioQuality) && Objects.equals(playlistOptions, that.playlistOptions) && Objects.equals(videoInformation, that.videoInformation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(downloadLink, audioQuality, tagSearch, playlistOptions, videoInformation);
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", SongDownloaderObject.class.getSimpleName() + "[", "]")
                .add("downloadLink='" + downloadLink + "'")
                .add("audioQuality=" + audioQuality)
                .add("tagSearch=" + tagSearch)
                .add("playlistOptions=" + playlistOptions)
                .add("videoInformation=" + videoInformation)
                .toString();
    }
}
