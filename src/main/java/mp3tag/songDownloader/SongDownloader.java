/*
 * Contract for a downloader: it exposes a read-only progress value, offers a dialog that may yield
 * request objects, performs one download per SongDownloaderObject and has a version check that
 * returns nothing.
 */
package mp3tag.songDownloader;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.ReadOnlyDoubleProperty;

import mp3tag.utils.exception.YoutubeDLException;

public interface SongDownloader {

    ReadOnlyDoubleProperty progressProperty();

    Optional<List<SongDownloaderObject>> openDownloadDialog();

    DownloadedSongInformation startDownload(SongDownloaderObject downloaderObject) throws IOException, InterruptedException, URISyntaxException, YoutubeDLException;

    void isNewVersionOfYouTubeDlAvailable() throws IOException, InterruptedException, URISyntaxException, YoutubeDLException;
}
