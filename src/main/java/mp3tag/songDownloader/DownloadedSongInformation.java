/*
 * Immutable download result that pairs the video's metadata with the list of produced file paths,
 * keeping the list reference it was given.
 */
package mp3tag.songDownloader;

import java.util.List;

public class DownloadedSongInformation {

    private final VideoInformation videoInformation;
    private final List<String> filePath;

    public DownloadedSongInformation(VideoInformation videoInformation, List<String> filePath) {
        this.videoInformation = videoInformation;
        this.filePath = filePath;
    }

    public VideoInformation getVideoInformation() {
        return videoInformation;
    }

    public List<String> getFilePath() {
        return filePath;
    }
}
