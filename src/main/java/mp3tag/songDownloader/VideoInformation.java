package mp3tag.songDownloader;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import javafx.scene.control.Hyperlink;

/**
 * Information about a video that can be downloaded
 */
public class VideoInformation {

    private VideoSource videoSource;
    private final String title;
    private final String description;
    private final String author;
    private final String url;
    private long length;
    private List<String> tags = new ArrayList<>();
    private boolean selected = true;

    /**
     * A video without further information
     *
     * @param videoSource where the video comes from
     */
    public VideoInformation(VideoSource videoSource) {
        this(videoSource, "", "", "", null);
    }

    public VideoInformation(VideoSource videoSource, String title, String description, String author, String url) {
        this.videoSource = videoSource;
        this.title = title == null ? "" : title;
        this.description = description;
        this.author = author;
        this.url = url;
    }

    /**
     * @return the title, never null
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the channel or author of the video
     */
    public String getAuthor() {
        return author;
    }

    /**
     * @return the video description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the url of the video
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return a link to the video for the download list
     */
    public Hyperlink getUrlHyperlink() {
        return new Hyperlink(url);
    }

    /**
     * @return where the video comes from
     */
    public VideoSource getVideoSource() {
        return videoSource;
    }

    /**
     * @param videoSource where the video comes from
     */
    public void setVideoSource(VideoSource videoSource) {
        this.videoSource = videoSource;
    }

    /**
     * @return the length in milliseconds
     */
    public long getLength() {
        return length;
    }

    /**
     * @param length the length in milliseconds
     */
    public void setLength(long length) {
        this.length = length;
    }

    /**
     * @return the length as minutes and seconds, e.g. "3:05"
     */
    public String getLengthMinutes() {
        return SongDownloaderDialog.formatTime(length);
    }

    /**
     * @param tags the tags of the video
     */
    public void setTags(List<String> tags) {
        this.tags = tags == null ? new ArrayList<>() : new ArrayList<>(tags);
    }

    /**
     * @return true if the video is selected for download
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * @param selected true to download the video
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VideoInformation that = (VideoInformation) o;
        return length == that.length && videoSource == that.videoSource && Objects.equals(title, that.title)
                && Objects.equals(description, that.description) && Objects.equals(author, that.author)
                && Objects.equals(url, that.url) && Objects.equals(tags, that.tags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(videoSource, title, description, author, url, length, tags);
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", VideoInformation.class.getSimpleName() + "[", "]")
                .add("videoSource=" + videoSource)
                .add("title='" + title + "'")
                .add("author='" + author + "'")
                .add("url='" + url + "'")
                .add("length=" + length)
                .add("tags=" + tags)
                .add("selected=" + selected)
                .toString();
    }
}
