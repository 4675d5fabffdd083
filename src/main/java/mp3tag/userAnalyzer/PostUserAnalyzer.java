package mp3tag.userAnalyzer;

import mp3tag.Main;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.OSValidator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Sends anonymous usage data (MAC address, version, language, operating system) at start.
 */
public class PostUserAnalyzer extends AbstractMacAnalyzer {

    private static final Logger logger = LogManager.getLogger(PostUserAnalyzer.class);

    private static final String USER_ANALYZER_URL = "https://rest.tagapp.example/api/v1/user/analyzer";

    /**
     * Posts the usage data of this start to the backend.
     *
     * @throws Exception if the data cannot be sent
     */
    public static void sendUserData() throws Exception {
        JSONObject params = new JSONObject();
        params.put("mac", getMacAddress());
        params.put("version", Main.getInstance().getVersionNumber());
        params.put("language", PropertyFileHandler.getInstance().getProperty("Language"));
        params.put("os", OSValidator.getOS());

        logger.info("Send user analyzer data " + params + " to " + USER_ANALYZER_URL);
        new PostHandler(USER_ANALYZER_URL).sendJSONPost(params);
    }
}
