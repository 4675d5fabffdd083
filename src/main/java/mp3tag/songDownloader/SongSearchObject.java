package mp3tag.songDownloader;

import java.util.StringJoiner;

/**
 * One video found by the song search
 */
public class SongSearchObject {

    private final String videoId;
    private final String publishedAt;
    private final String title;
    private final String description;
    private final String imageUrl;
    private final String owner;
    private final String length;
    private final String viewCount;

    /**
     * A search result without length and view count
     */
    public SongSearchObject(String videoId, String publishedAt, String title, String description, String imageUrl,
                            String channelTitle) {
        this(videoId, publishedAt, title, description, imageUrl, channelTitle, "", "");
    }

    public SongSearchObject(String videoId, String publishedAt, String title, String description, String thumbnailUrl,
                            String owner, String length, String viewCount) {
        this.videoId = videoId;
        this.publishedAt = publishedAt;
        this.title = title;
        this.description = description;
        this.imageUrl = thumbnailUrl;
        this.owner = owner;
        this.length = length;
        this.viewCount = viewCount;
    }

    /**
     * @return the video id
     */
    public String getVideoId() {
        return videoId;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the url of the preview image
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * @return the length as shown by the search, empty if unknown
     */
    public String getLength() {
        return length;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", SongSearchObject.class.getSimpleName() + "[", "]")
                .add("videoId='" + videoId + "'")
                .add("publishedAt='" + publishedAt + "'")
                .add("title='" + title + "'")
                .add("owner='" + owner + "'")
                .add("length='" + length + "'")
                .add("viewCount='" + viewCount + "'")
                .toString();
    }
}
