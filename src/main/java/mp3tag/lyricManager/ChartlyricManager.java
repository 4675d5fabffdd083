/*
 * Lyric source backed by the ChartLyrics XML service, marked deprecated. findSongs requires both
 * artist and song, trims them to fit the request URL, and reads the search result list from the
 * XML that readXMLFromUrl returns as JSON. loadLyric fetches one lyric by the id and checksum held
 * in a LyricResult.
 */
package mp3tag.lyricManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class ChartlyricManager extends AbstractLyricManager {

    private final static String API_URL = "http://api.chartlyrics.com/apiv1.asmx";

    private final static String SEARCH_LYRIC = "/SearchLyric?artist=%s&song=%s";
    private final static String GET_LYRIC = "/GetLyric?lyricId=%s&lyricCheckSum=%s";

    private final Logger logger = LogManager.getLogger(ChartlyricManager.class);

    public ChartlyricManager(ResourceBundle bundle) {
        super(bundle);
    }

    @Override
    public List<LyricResult> findSongs(String artist, String song) throws IOException {

        if ( ! StringUtils.isEmpty(artist) && ! StringUtils.isEmpty(song) ) {

            // resize if chartlyrics url is too long
            String artistShort = artist.substring(0, Math.min(artist.length(), 70));
            String songShort = song.substring(0, Math.min(song.length(), 120));

            String url = API_URL + String.format(SEARCH_LYRIC, URLEncoder.encode(artistShort, "UTF-8"),
                                                 URLEncoder.encode(songShort, "UTF-8"));
            logger.info("Find lyric with url:" + url);

            List<LyricResult> lyricResults = new ArrayList<>();

            // ArrayOfSearchLyricResult and SearchLyricResult are the element names in the reply;
            // getJSONObject throws JSONException if the wrapper is absent.
            JSONObject allSongs = readXMLFromUrl(url);
            JSONObject searchResult = allSongs.getJSONObject("ArrayOfSearchLyricResult");

            Object obj = searchResult.get("SearchLyricResult");
            // A single match, or any other non-array value, is reported as no result by returning
            // null.
            if ( obj instanceof JSONArray ) {
                // found songs are not converted; the returned list stays empty
                searchResult.getJSONArray("SearchLyricResult");
            } else {
                logger.info("Cannot find any song in chartlyric");
                return null;
            }
            return lyricResults;
        }
        return null;
    }

    @Override
    public String loadLyric(LyricResult lyricResult) throws IOException {


        String url = API_URL + String
                .format(GET_LYRIC, lyricResult.getLyricId(), lyricResult.getLyricChecksum());
        logger.info("Load lyric from chartlyric:" + url);

        JSONObject lyricObject = readXMLFromUrl(url);

        // Reads the Lyric field inside GetLyricResult; a missing field throws JSONException.
        return lyricObject.getJSONObject("GetLyricResult").getString("Lyric");
    }
}
