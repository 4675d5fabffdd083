/*
 * Finds videos by text, gets autocomplete suggestions and fetches single-video metadata over HTTP,
 * turning the replies into SongSearchObject lists and VideoInformation. A text search first asks
 * the direct endpoint and falls back to the API endpoint only when that gives nothing. Both
 * searches and the metadata lookup send the current user's JWT from UserController as a bearer
 * token. I/O failures are logged and produce an empty or partial list or null, and the class keeps
 * no state between calls.
 */
package mp3tag.songDownloader;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import mp3tag.JsonRequestHandler;
import mp3tag.connectionHandler.GetHandler;
import mp3tag.items.HeaderParameter;
import mp3tag.user.UserController;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class YoutubeSearchController {

    private static final Logger LOGGER = LogManager.getLogger(YoutubeSearchController.class);

    private static final String YOUTUBE_SEARCH_URL_API = "https://rest.musicmeta.example/api/v1/songdownload/search/youtube?q=";
    private static final String YOUTUBE_SEARCH_URL_DIRECLY = "https://rest.musicmeta.example/api/v1/songdownload/search2/youtube?q=";
    private static final String YOUTUBE_AUTOCOMPLETE_URL = "http://suggestqueries.google.com/complete/search?client=firefox&ds=yt&q=";
    private static final String YOUTUBE_INFOMATION_URL = "https://rest.musicmeta.example/api/v1/songdownload/information/youtube/";

    /**
     * The direct search returns an empty list on any exception, so the fallback runs both when it
     * found nothing and when it failed.
     */
    public List<SongSearchObject> searchYoutubeVideo(String searchValue) {
        List<SongSearchObject> songSearchObjects = searchYoutubeVideoDirectly(searchValue);
        if (songSearchObjects.size() > 0) {
            return songSearchObjects;
        }
        LOGGER.info("Search for a youtube video " + searchValue);
        JsonRequestHandler jsonRequestHandler = new JsonRequestHandler();
        List<SongSearchObject> songSearchResults = new ArrayList<>();

        try {
            String getParameterSearchValue = URLEncoder.encode(searchValue, StandardCharsets.UTF_8.toString());
            JSONObject jsonObject = jsonRequestHandler.readJsonFromUrl(YOUTUBE_SEARCH_URL_API + getParameterSearchValue, new HeaderParameter("Authorization", "Bearer " + UserController.getInstance().getJwtToken()));
            JSONArray searchResults = jsonObject.getJSONArray("items");
            for (int i = 0; i < searchResults.length(); i++) {

                JSONObject searchItem = searchResults.getJSONObject(i);
                // The id comes from id.videoId and the thumbnail from snippet.thumbnails.high.url;
                // the other four fields come from snippet, and length and view count are not
                // given.
                songSearchResults.add(new SongSearchObject(searchItem.getJSONObject("id").getString("videoId"),
                        searchItem.getJSONObject("snippet").getString("publishedAt"), searchItem.getJSONObject("snippet").getString("title"),
                        searchItem.getJSONObject("snippet").getString("description"), searchItem.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("high").getString("url"),
                        searchItem.getJSONObject("snippet").getString("channelTitle")));
            }
        } catch (IOException e) {
            LOGGER.error("Cannot search for youtube url", e);
        }
        return songSearchResults;
    }


    /**
     * Returns the suggestions for the partial text, or an empty mutable list on any exception or
     * an unexpected reply shape. A successful result comes from List.of and cannot be modified.
     */
    protected List<String> youtubeAutocompleteList(String searchText) {
        try {
            GetHandler getHandler = new GetHandler(YOUTUBE_AUTOCOMPLETE_URL + URLEncoder.encode(searchText, StandardCharsets.UTF_8.toString()));
            String s = getHandler.sendGet();
            s = StringEscapeUtils.unescapeJava(s);

            // The reply is expected as ["text",["s1","s2"],[...],{...}]; group 2 captures
            // "s1","s2".
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[\"(.*)\",\\[(.*)\\],\\[.*\\],\\{.*\\}\\]").matcher(s);
            if (m.matches()) {
                String secondRegexGroup = m.group(2);
                if (secondRegexGroup.length() > 0) {
                    // Dropping the first and last characters removes the outer quotes, and
                    // splitting on "," yields s1 and s2. An empty suggestion list leaves group 2
                    // empty, which falls through to the empty result.
                    String[] split = secondRegexGroup.substring(1, secondRegexGroup.length() - 1).split("\",\"");
                    return List.of(split);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error when getting autocompletion results from youtube", e);
        }
        return new ArrayList<>();
    }

    /**
     * Returns null for source NONE or a failed request. When no id is found or the reply has no
     * items, it returns an object holding only the source. Otherwise it returns one filled with
     * title, description, channel, link, tags and length.
     */
    protected VideoInformation searchSongInformation(String videoUrl) {
        VideoSource videoSource =  YoutubeDownloader.getVideoSource(videoUrl);
        if (videoSource != VideoSource.NONE) {
            VideoInformation videoInformation = new VideoInformation(videoSource);
            try {
                String youtubeId = null;
                // The lookbehind finds the id after watch?v=, /videos/, embed/, youtu.be/, /v/,
                // /e/ and their percent-encoded forms, and the id ends at #, &, ? or a newline.
                // For watch?v=abc123&t=5 it yields abc123.
                Pattern compiledPattern = Pattern.compile("(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|\\/e\\/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*");
                Matcher matcher = compiledPattern.matcher(videoUrl);
                if (matcher.find()){
                    youtubeId = matcher.group();
                }

                if (youtubeId == null) {
                    return videoInformation;
                }

                LOGGER.info("Youtube id is " + youtubeId);

                JsonRequestHandler jsonRequestHandler = new JsonRequestHandler();

                JSONObject jsonObject = jsonRequestHandler.readJsonFromUrl(YOUTUBE_INFOMATION_URL + youtubeId, new HeaderParameter("Authorization", "Bearer " + UserController.getInstance().getJwtToken()));
                if(jsonObject.getJSONArray("items").isEmpty()) {
                    return videoInformation;
                }

                // Only the first item is used, and getString requires title, description and
                // channelTitle to be present.
                JSONObject videoSnippet = jsonObject.getJSONArray("items").optJSONObject(0).getJSONObject("snippet");

                videoInformation = new VideoInformation(videoSource, videoSnippet.getString("title"),
                        videoSnippet.getString("description"), videoSnippet.getString("channelTitle"), videoUrl);

                if (videoSnippet.has("tags")) {
                    // Tags are optional; each element becomes a string, and null elements stay
                    // null.
                    videoInformation.setTags(videoSnippet.getJSONArray("tags").toList().stream().map(o -> Objects.toString(o, null)).collect(Collectors.toList()));
                }

                videoInformation.setLength(getYoutubeDurationInMilliseconds(
                        jsonObject.getJSONArray("items").optJSONObject(0).getJSONObject("contentDetails").getString("duration")));

                return videoInformation;
            } catch (IOException e) {
                LOGGER.error("Cannot receive youtube information", e);
            }
        }
        return null;
    }

    /**
     * Keeps the results in reply order and stops at the first element that is not an object,
     * returning what came before it. Missing fields become empty strings through optString, and
     * any exception returns the results gathered so far.
     */
    private List<SongSearchObject> searchYoutubeVideoDirectly(String searchValue) {
        LOGGER.info("Search for a youtube video directly on youtube" + searchValue);
        JsonRequestHandler jsonRequestHandler = new JsonRequestHandler();
        List<SongSearchObject> songSearchResults = new ArrayList<>();

        try {
            String getParameterSearchValue = URLEncoder.encode(searchValue, StandardCharsets.UTF_8.toString());
            JSONArray searchResults = jsonRequestHandler.readJsonArrayFromUrl(YOUTUBE_SEARCH_URL_DIRECLY + getParameterSearchValue, new HeaderParameter("Authorization", "Bearer " + UserController.getInstance().getJwtToken()));
            for (int i = 0; i < searchResults.length(); i++) {

                JSONObject searchItem = searchResults.optJSONObject(i);
                if (searchItem == null) {
                    LOGGER.warn("Cannot find search item");
                    return songSearchResults;
                }
                songSearchResults.add(new SongSearchObject(searchItem.optString("videoId"),
                        searchItem.optString("publishedAt"), searchItem.optString("title"),
                        searchItem.optString("description"), searchItem.optString("thumbnail"),
                        searchItem.optString("owner"), searchItem.optString("length"), searchItem.optString("viewCount")));
            }
        } catch (Exception e) {
            LOGGER.error("Cannot search for youtube url", e);
        }
        return songSearchResults;
    }

    /**
     * The first two characters are dropped, and the number before each of H, M and S is multiplied
     * and then cut away. PT4M13S gives 4*60000 + 13*1000 = 253000, and a missing unit is skipped,
     * so PT1H5S gives 3605000.
     */
    private long getYoutubeDurationInMilliseconds(String youtubeDuration) {
        String time = youtubeDuration.substring(2);
        long duration = 0L;
        Object[][] indexs = new Object[][]{{"H", 3600}, {"M", 60}, {"S", 1}};
        for (Object[] objects : indexs) {
            int index = time.indexOf((String) objects[0]);
            if (index != -1) {
                String value = time.substring(0, index);
                duration += (long) (Integer.parseInt(value) * (Integer) objects[1] * 1000);
                time = time.substring(value.length() + 1);
            }
        }
        return duration;
    }
}
