/*
 * Sends a lyric entered by the user to the lyrics endpoint as a JSON POST. The request is tagged
 * with the user value from getMacAddress, which the class inherits from AbstractMacAnalyzer.
 */
package mp3tag.lyricManager;

import mp3tag.connectionHandler.PostHandler;
import mp3tag.userAnalyzer.AbstractMacAnalyzer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class PostLyric extends AbstractMacAnalyzer {

    private static final Logger logger = LogManager.getLogger(PostLyric.class);

    public static void sendLyricData(String artist, String song, String lyric) throws Exception {
        JSONObject params = new JSONObject();
        params.put("user", getMacAddress());
        params.put("lyric", lyric);
        params.put("artist", artist);
        params.put("song", song);

        final PostHandler postHandler = new PostHandler("https://service.example/api/v1/lyrics");
        // The log line contains the whole payload, including the lyric text.
        logger.info(
                "Save new lyric " + params.toString() + " to url https://service.example/api/v1/lyrics");
        // Failures from the POST are not caught here and reach the caller of addLyricsToDatabase.
        postHandler.sendJSONPost(params);
    }
}
