/*
 * Looks up tag data for a song from a remote JSON catalog service and turns the replies into album
 * pages and per-track tag objects. Subclasses only build endpoint URLs and fetch JSON through the
 * inherited JsonRequestHandler readers, then hand the reply to getAlbumListFromAPI or
 * buildSongListFromResponse here. A caller first gets an AlbumListObject from createAlbumList,
 * follows its next URL for more pages, then calls searchMatchingMp3Objects for a chosen album,
 * which fetches every track and narrows them with findSimilarSong. Artist and song are cleaned
 * once in the constructor and never change afterwards.
 */
package mp3tag.tagManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.image.Image;

import mp3tag.Controller;
import mp3tag.JsonRequestHandler;
import mp3tag.items.Album;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TagObject;
import mp3tag.items.SongInformationObject;
import mp3tag.utils.StringSimilarity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractTagManager extends JsonRequestHandler {

    private final Logger logger = LogManager.getLogger(this.getClass());

    /**
     * Page size that subclasses put into the first search URL as its limit parameter.
     */
    public static final int    DEFAULT_ALBUM_LOAD_LIMIT = 3;
    /**
     * A title counts as similar only when its similarity score is strictly greater than this
     * value.
     */
    public static final double DEFAULT_SIMILARITY_LEVEL = 0.5;

    private final String song;
    private final ResourceBundle bundle;

    private final String artist;

    /**
     * Slashes are replaced before storing, so search URLs and title matching both use the cleaned
     * values. The bundle is copied from Controller's static field at construction time, so a later
     * change to that field is not seen by this instance.
     */
    AbstractTagManager(final String artist, final String song) {
        this.artist = removeSlashFromString(artist);
        this.song = removeSlashFromString(song);

        bundle = Controller.resourceBundle;
    }

    /**
     * Keeps a track when its trimmed title equals currentSong ignoring case, or when the
     * similarity score exceeds DEFAULT_SIMILARITY_LEVEL; entries that are null or have a null
     * title are skipped. For example, currentSong "intro" matches the track titled "Intro ". A
     * null currentSong keeps nothing, so the whole album comes back. allSongsOfTheAlbum must not
     * be null because it is iterated.
     */
    @NotNull
    public static List<Mp3TagObject> findSimilarSong(final String currentSong, final List<Mp3TagObject> allSongsOfTheAlbum) {
        final List<Mp3TagObject> similarSongsOfAnAlbum = new ArrayList<>();

        if (currentSong != null) {

            for (final Mp3TagObject mp3TagObject : allSongsOfTheAlbum) {
                if (mp3TagObject != null && mp3TagObject.getSong() != null) {
                    if (mp3TagObject.getSong().trim().equalsIgnoreCase(currentSong.trim())
                            || StringSimilarity.similarity(mp3TagObject.getSong(), currentSong) > DEFAULT_SIMILARITY_LEVEL) {
                        similarSongsOfAnAlbum.add(mp3TagObject);
                    }
                }
            }
        }

        // Falls back to the whole album when no song matches
        return similarSongsOfAnAlbum.isEmpty() ? allSongsOfTheAlbum : similarSongsOfAnAlbum;
    }

    public abstract List<Mp3TagObject> findAllSongsOfAnAlbum(final SongInformationObject songInformationObject) throws IOException;

    /**
     * Fetches the album's full track list through the subclass, then narrows it to the tracks
     * resembling the song given at construction.
     */
    public List<Mp3TagObject> searchMatchingMp3Objects(final SongInformationObject songInformationObject) throws IOException {
        final List<Mp3TagObject> allSongsOfTheAlbum = findAllSongsOfAnAlbum(songInformationObject);
        return findSimilarSong(getSong(), allSongsOfTheAlbum);
    }

    /**
     * First page of album search results: no continuation URL and offset 0.
     */
    public AlbumListObject createAlbumList() throws IOException {
        return createAlbumList(null, 0);
    }

    public abstract AlbumListObject createAlbumList(final String nextUrl, final int offset) throws IOException;

    public String getSong() {
        return song;
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    public String getArtist() {
        return artist;
    }

    @Override
    public String toString() {
        return this.getClass()
                   .getSimpleName() +
                "{" +
                "song='" + song + '\'' +
                ", artist='" + artist + '\'' +
                '}';
    }

    /**
     * Builds one result page from a search reply. Each album needs an "artist" string, or
     * getString throws; a missing album name becomes "", a missing track count becomes 0, and the
     * id is read with get and converted with String.valueOf, so numeric and text ids both work. A
     * missing "total" gives 0 and a missing "next" gives null, which marks the last page.
     */
    AlbumListObject getAlbumListFromAPI(final JSONObject albumJSONResponse, final int offset) {
        final ArrayList<Album> albs = new ArrayList<>();
        final JSONArray albumJSONArray = albumJSONResponse.getJSONArray("albums");
        for (int j = 0; j < albumJSONArray.length(); j++) {
            final JSONObject albumObj = albumJSONArray.getJSONObject(j);
            albs.add(new Album(albumObj.getString("artist"), albumObj.optString("album", ""), albumObj.optInt("tracks", 0),
                    albumObj.optString("cover"), String.valueOf(albumObj.get("id"))));
        }
        return new AlbumListObject(albs, albumJSONResponse.optInt("total", 0), offset,
                albumJSONResponse.optString("next", null), this);
    }

    /**
     * Converts an album reply into tag objects, skipping entries whose "song" is JSON null. A
     * JSON-null genre is passed on as "" to the genre lookup. Every other listed field must be
     * present with the right type, or the org.json getters throw.
     */
    @NotNull
    List<Mp3TagObject> buildSongListFromResponse(final JSONArray bigAlbumObj) {
        final List<Mp3TagObject> allSongsOfTheAlbum = new ArrayList<>();
        String albumCoverUrl = null;
        for (int i = 0; i < bigAlbumObj.length(); i++) {
            final JSONObject trackObject = bigAlbumObj.getJSONObject(i);
            if (!trackObject.get("song")
                            .equals(JSONObject.NULL)) {
                final Mp3TagObject mp3TagObject = new Mp3TagObject(trackObject.getString("song"), buildArtistString(trackObject),
                        trackObject.getString("album"), trackObject.getString("year"),
                        String.valueOf(trackObject.getInt("trackNumber")),
                        Genre.getGenreByName(
                                trackObject.get("genre") == JSONObject.NULL ? "" : trackObject.getString("genre")),
                        trackObject.getString("albumArtist"), trackObject.getString("composer"),
                        String.valueOf(trackObject.getInt("discNumber")), trackObject.getString("publisher"));
                // A bpm of -1 means none, so the tag keeps its default value.
                if (trackObject.getInt("bpm") != -1) {
                    mp3TagObject.setBpm(trackObject.getInt("bpm"));
                }
                allSongsOfTheAlbum.add(mp3TagObject);
                // Each kept track overwrites this value, so the cover URL of the last kept track
                // is used for all of them; a missing key yields "".
                albumCoverUrl = trackObject.optString("albumCover", "");
            }

        }
        // Still null only when no track was kept, in which case there is nothing to attach a cover
        // to.
        if (albumCoverUrl != null) {
            addAlbumImageToTracks(allSongsOfTheAlbum, albumCoverUrl);
        }

        return allSongsOfTheAlbum;
    }

    /**
     * Replaces every slash with a space, for example "AC/DC" becomes "AC DC"; null stays null.
     */
    private String removeSlashFromString(final String string) {
        if (string == null) {
            return null;
        }
        return string.replaceAll("/", " ");
    }

    private void addAlbumImageToTracks(final List<Mp3TagObject> mp3TagObjects, final String url) {
        logger.debug("Add album image to track " + url);
        // The literal text "null" is treated as having no cover.
        if (url.equals("null")) {
            return;
        }

        // One Image instance is shared by every track of the album.
        final Image albumImage = downloadImage(url);
        if (albumImage != null) {
            for (final Mp3TagObject mp3Object : mp3TagObjects) {
                mp3Object.setAlbumCover(albumImage);
            }
        }
    }

    /**
     * Builds "main artist feat. others" from the nested artist object and the optional
     * additionalArtist array, dropping duplicates. Example: main artist "A" with additional
     * entries "B & C" and "B" gives "A feat. B, C".
     */
    @NotNull
    private String buildArtistString(final JSONObject trackObject) {
        final JSONObject artist = trackObject.getJSONObject("artist");
        if (trackObject.get("additionalArtist")
                       .equals(JSONObject.NULL)) {
            return artist.getString("name");
        }
        final JSONArray additionalArtists = trackObject.getJSONArray("additionalArtist");
        final List<String> featArtist = new ArrayList<>();
        for (int j = 0; j < additionalArtists.length(); j++) {
            final JSONObject additionalArtist = additionalArtists.getJSONObject(j);
            // Entries carrying the main artist's id are skipped so the main artist is not listed
            // twice.
            if (!additionalArtist.getString("id")
                                .equals(artist.getString("id"))) {
                final String contributorName = additionalArtist.getString("name");
                // A combined credit such as "B & C" is split into separate names. A name is
                // dropped when it already occurs anywhere in the main artist's name, as a
                // substring.
                if (contributorName.contains(" & ")) {
                    final String[] splittedContributor = contributorName.split(" & ");
                    for (final String s : splittedContributor) {
                        if (!featArtist.contains(s) && !artist.getString("name")
                                                              .contains(s)) {
                            featArtist.add(s);
                        }
                    }
                } else {
                    if (!featArtist.contains(contributorName) && !artist.getString("name")
                                                                        .contains(contributorName)) {
                        featArtist.add(contributorName);
                    }

                }
            }
        }
        return artist.getString("name") + (featArtist.isEmpty() ? "" : " feat. " + String.join(", ", featArtist));
    }

    /**
     * An empty URL yields no image; otherwise JavaFX builds the Image from the URL.
     */
    private Image downloadImage(final String urlStr) {
        if (urlStr.isEmpty()) {
            return null;
        }
        return new Image(urlStr);
    }
}
