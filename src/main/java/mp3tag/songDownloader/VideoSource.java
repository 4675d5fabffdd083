/*
 * Source kinds for a link; searchSongInformation returns null for NONE.
 */
package mp3tag.songDownloader;

public enum VideoSource {
    NONE,
    YOUTUBE,
    YOUTUBE_PLAYLIST,
    SOUNDCLOUD,
    VIMEO;
}
