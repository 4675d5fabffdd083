/*
 * Builds JSON track objects and tag objects by hand and passes them to two pieces of code: the
 * artist-string building of a tag manager, and the static similar-song filter. Each test checks
 * the exact list that comes back.
 */
package mp3tag.tagManager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import mp3tag.items.Genre;
import mp3tag.items.Mp3TagObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The rules the online tag search rests on: the artist string of a track and the choice of the similar songs of an album.
 */
class AbstractTagManagerTest {

    /**
     * An artist object with only the two keys the tests vary: id and name.
     */
    private static JSONObject artist(String id, String name) {
        return new JSONObject().put("id", id).put("name", name);
    }

    /**
     * A track whose fields are all fixed except the title, the main artist and the additional
     * artists. Passing JSONObject.NULL as additionalArtists gives a track with no featured
     * artists.
     */
    private static JSONObject track(String song, JSONObject artist, Object additionalArtists) {
        return new JSONObject().put("song", song).put("artist", artist).put("additionalArtist", additionalArtists)
                .put("album", "Album").put("year", "2020").put("trackNumber", 1).put("discNumber", 1)
                .put("genre", JSONObject.NULL).put("albumArtist", "A").put("composer", "").put("publisher", "")
                .put("bpm", -1).put("albumCover", "");
    }

    /**
     * A tag object that differs from the others only in its title, so equality in the assertions
     * below rests on the title alone.
     */
    private static Mp3TagObject song(String title) {
        return new Mp3TagObject(title, "A", "Album", "2020", "1", Genre.getGenreByName("Pop"), "A", "", "1", "");
    }

    @Test
    void artistStringNamesTheFeaturedArtistsOtherThanTheMainArtist() {
        final JSONObject main = artist("1", "Glass Harbor");
        final JSONArray tracks = new JSONArray()
                .put(track("Alone", main, JSONObject.NULL))
                .put(track("Duet", main, new JSONArray().put(artist("2", "Mira Voss"))))
                .put(track("Self", main, new JSONArray().put(artist("1", "Glass Harbor"))))
                .put(track("Crowd", main, new JSONArray().put(artist("3", "Ada & Jonas")).put(artist("4", "Jonas"))
                        .put(artist("5", "Harbor"))));

        // Traced: no additional artists gives the main name alone, and one other artist is
        // appended after " feat. ". Repeating the main artist adds nothing. In the last track the
        // "&" name is split into its two parts, the separately listed second part appears only
        // once, and the entry whose name is part of the main artist's name is left out.
        final List<String> artists = new DeezerTagManager("Glass Harbor", "Alone").buildSongListFromResponse(tracks)
                .stream().map(Mp3TagObject::getArtist).collect(Collectors.toList());

        assertEquals(List.of("Glass Harbor", "Glass Harbor feat. Mira Voss", "Glass Harbor", "Glass Harbor feat. Ada, Jonas"),
                artists);
    }

    @Test
    void similarSongsAreTheSameOrSimilarTitlesElseTheWholeAlbum() {
        final List<Mp3TagObject> album = List.of(song("Nordlicht"), song("Nordlicht (Live)"), song("Paper Boats"));

        // " nordlicht " still matches "Nordlicht" and "Nordlicht (Live)", so spaces and case are
        // ignored. "Paper Boat" finds the near title "Paper Boats". A title with no match, or a
        // null title, returns the whole album.
        assertEquals(List.of(album.get(0), album.get(1)), AbstractTagManager.findSimilarSong(" nordlicht ", album));
        assertEquals(List.of(album.get(2)), AbstractTagManager.findSimilarSong("Paper Boat", album));
        assertEquals(album, AbstractTagManager.findSimilarSong("Harbor Lights", album));
        assertEquals(album, AbstractTagManager.findSimilarSong(null, album));
    }
}
