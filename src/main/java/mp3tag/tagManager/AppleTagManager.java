/*
 * Looks up tags through the service's iTunes-backed endpoints: searching by the artist and song to
 * get pages of albums, and loading every track of a chosen album by its identifier. Both requests
 * carry the logged-in user's id as a "userId" header, which is sent empty when no user data is
 * present.
 */
package mp3tag.tagManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import mp3tag.items.HeaderParameter;
import mp3tag.items.Mp3TagObject;
import mp3tag.items.SongInformationObject;
import mp3tag.user.UserController;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppleTagManager extends AbstractTagManager {

    private static final String  APPLE_API_URL_ALBUM      =
            "https://catalog.lookup.example/api/v1/album/itunes/";
    private static final String  APPLE_API_URL_SEARCH     =
            "https://catalog.lookup.example/api/v1/search/itunes/";

    private final Logger logger = LogManager.getLogger(AppleTagManager.class);

    public AppleTagManager(final String artist, final String song) {
        super(artist, song);
    }

    @Override
    public List<Mp3TagObject> findAllSongsOfAnAlbum(final SongInformationObject songInformationObject) throws IOException {
        // The song identifier is appended directly to the album base path; the reply is a JSON
        // array of track objects.
        final JSONArray bigAlbumObj = readJsonArrayFromUrl(
                APPLE_API_URL_ALBUM + songInformationObject.getSongIdentifier(),
                new HeaderParameter("userId",
                        UserController.getInstance().getUserData().isPresent() ? String.valueOf(UserController.getInstance()
                                                                                        .getUserData()
                                                                                        .get()
                                                                                        .getId()) : ""));
        return buildSongListFromResponse(bigAlbumObj);
    }

    @Override
    public AlbumListObject createAlbumList(final String nextUrl, final int offset) throws IOException {
        // A given continuation URL is used unchanged. Otherwise the first-page URL is built from
        // the cleaned artist and song, each URL-encoded and joined by "+". For example, "AC DC"
        // and "Back in Black" give "AC+DC+Back+in+Black?limit=3&index=0".
        String albumSearchUrl = nextUrl;
        if(albumSearchUrl==null) {
            albumSearchUrl = APPLE_API_URL_SEARCH +
                    URLEncoder.encode(getArtist(), "UTF-8") + "+" +
                    URLEncoder.encode(getSong(), "UTF-8") +
                    "?limit=" + DEFAULT_ALBUM_LOAD_LIMIT + "&index=0";
        }

        // A null continuation URL from the reply ends paging.
        final JSONObject albumJSONResponse = readJsonFromUrl(albumSearchUrl, new HeaderParameter("userId",UserController.getInstance().getUserData().isPresent() ? String.valueOf(UserController.getInstance()
                .getUserData()
                .get()
                .getId()) : ""));
        return getAlbumListFromAPI(albumJSONResponse, offset);
    }
}
