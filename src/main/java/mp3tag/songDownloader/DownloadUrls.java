/*
 * Holds two download locations, one for each external tool. The no-argument constructor starts
 * them at the class constants, and the setters can change them later.
 */
package mp3tag.songDownloader;

public class DownloadUrls {

    public static final String DEFAULT_FFMPEG_URL = "https://github.com/BtbN/FFmpeg-Builds/releases";
    public static final String DEFAULT_YOUTUBE_DL_URL = "https://youtube-dl.org/";

    private String ffmpegUrl;
    private String youtubeDlUrl;

    public DownloadUrls() {
        this.ffmpegUrl = DEFAULT_FFMPEG_URL;
        this.youtubeDlUrl = DEFAULT_YOUTUBE_DL_URL;
    }

    /**
     * Values are stored as given; null or empty strings are not replaced by the defaults.
     */
    public DownloadUrls(String ffmpegUrl, String youtubeDlUrl) {
        this.ffmpegUrl = ffmpegUrl;
        this.youtubeDlUrl = youtubeDlUrl;
    }

    public String getFfmpegUrl() {
        return this.ffmpegUrl;
    }

    public void setFfmpegUrl(String ffmpegUrl) {
        this.ffmpegUrl = ffmpegUrl;
    }

    public String getYoutubeDlUrl() {
        return this.youtubeDlUrl;
    }

    public void setYoutubeDlUrl(String youtubeDlUrl) {
        this.youtubeDlUrl = youtubeDlUrl;
    }
}
