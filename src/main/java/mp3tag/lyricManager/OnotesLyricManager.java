/*
 * Lyric source backed by the service's lyrics endpoint. findSongs sends artist, song and the user
 * value from AbstractMacAnalyzer.getMacAddress, plus the signed-in user's id as a header. It turns
 * each JSON entry into a LyricResult whose checksum is a SHA-512 hex digest of artist and song.
 * loadLyric later sends that id, checksum, user value and table name back to fetch the full lyric.
 */
package mp3tag.lyricManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import mp3tag.items.HeaderParameter;
import mp3tag.user.UserController;
import mp3tag.userAnalyzer.AbstractMacAnalyzer;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class OnotesLyricManager extends AbstractLyricManager {

    private static final String API_URL = "https://service.example/api/v1/lyrics";
    private final static String SEARCH_LYRIC = "?artist=%s&song=%s&user=%s";
    private final static String GET_LYRIC = "/%s?hash=%s&user=%s&src=%s";

    private final Logger logger = LogManager.getLogger(OnotesLyricManager.class);

    public OnotesLyricManager(ResourceBundle bundle) {
        super(bundle);
    }

    /**
     * Hex-encodes the digest at two digits per byte. Adding 0x100 forces three hex digits and
     * substring(1) drops the leading 1: byte 0x0a gives 266, then "10a", then "0a", and byte -1
     * gives 511, then "1ff", then "ff". The 64-byte digest always becomes 128 characters.
     */
    private static String SHA512(String text)
            throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        md.update(text.getBytes(StandardCharsets.UTF_8));
        byte[] byteData = md.digest();
        StringBuilder hashCodeBuffer = new StringBuilder();
        for ( byte aByteData : byteData ) {
            hashCodeBuffer.append(
                    Integer.toString((aByteData & 0xff) + 0x100, 16).substring(1));
        }
        return hashCodeBuffer.toString();
    }

    @Override
    public List<LyricResult> findSongs(String artist, String song)
            throws IOException, NoSuchAlgorithmException {
        // Proceeds when at least one of artist and song is non-empty; when both are empty it
        // returns null without a request.
        if ( ! StringUtils.isEmpty(artist) || ! StringUtils.isEmpty(song) ) {
            String url = API_URL + String.format(SEARCH_LYRIC, URLEncoder.encode(artist, "UTF-8"),
                                                 URLEncoder.encode(song, "UTF-8"),
                                                 URLEncoder.encode(AbstractMacAnalyzer.getMacAddress(), "UTF-8"));
            logger.info("Read onotes lyrics from " + url);

            List<LyricResult> lyricResults = new ArrayList<>();

            // The userId header is the signed-in user's id, or an empty string when no user data
            // is present.
            JSONArray allSongs = readJsonArrayFromUrl(url,
                                                      new HeaderParameter("userId", UserController.getInstance().getUserData()
                                                              .isPresent()
                                                                                    ? String.valueOf(
                                                              UserController.getInstance().getUserData().get().getId()) : ""));
            for ( int i = 0; i < allSongs.length(); i++ ) {
                JSONObject songObject = allSongs.optJSONObject(i);
                // tablename becomes the table source and lyricShort the snippet shown in the
                // chooser. The checksum input joins artist and song with a single space, so artist
                // "A" and song "B" hash the text "A B".
                lyricResults.add(new LyricResult(songObject.getString("artist"),
                                                 songObject.getString("song"),
                                                 songObject.getInt("id"),
                                                 songObject.getString("tablename"),
                                                 SHA512(songObject.getString("artist") + " " + songObject.getString("song")),
                                                 songObject.getString("lyricShort"),
                                                 this));
            }
            return lyricResults;
        }
        return null;
    }

    @Override
    public String loadLyric(LyricResult lyricResult)
            throws IOException {
        // Placeholders are filled in order: the id goes in the path, then hash, user and src. Only
        // the user value is URL-encoded here.
        String url = API_URL + String
                .format(GET_LYRIC, lyricResult.getLyricId(), lyricResult.getLyricChecksum(),
                        URLEncoder.encode(AbstractMacAnalyzer.getMacAddress(), "UTF-8"), lyricResult.getTableSource());
        logger.info("Load chosen lyric from " + url);

        JSONObject lyricObject = readJsonFromUrl(url);
        return lyricObject.getString("lyric");
    }
}
