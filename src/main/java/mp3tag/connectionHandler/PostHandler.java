package mp3tag.connectionHandler;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import mp3tag.JsonRequestHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Sends a JSON body with a POST request.
 */
public class PostHandler {

	private final static String USER_AGENT = "Mozilla/5.0";
	private final String url;
	private final Logger logger = LogManager.getLogger(PostHandler.class);

	/**
	 * @param url the address to post to
	 */
	public PostHandler(String url) {
		this.url = url;
	}

	/**
	 * Posts the body and returns the answer, also for an error status.
	 *
	 * @param body the JSON body
	 * @return the response body as text
	 */
	public String sendJSONPost(JSONObject body) throws Exception {
		return sendJSONPost(body, null);
	}

	/**
	 * Posts the body with extra request headers and returns the answer, also for an error status.
	 *
	 * @param body    the JSON body
	 * @param headers extra request headers, may be null
	 * @return the response body as text
	 */
	public String sendJSONPost(JSONObject body, Map<String, String> headers) throws Exception {

		logger.info("Send POST request to " + url);
		HttpURLConnection urlConnection = JsonRequestHandler.createUrlConnection(url);
		urlConnection.setRequestMethod("POST");
		urlConnection.setRequestProperty("User-Agent", USER_AGENT);
		urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		urlConnection.setRequestProperty("Accept", "application/json");
		if (headers != null)
			headers.forEach(urlConnection::setRequestProperty);

		byte[] content = body.toString().getBytes(StandardCharsets.UTF_8);
		// not in streaming mode: an error status such as 401 must not end in an exception
		urlConnection.setDoOutput(true);
		try (OutputStream outputStream = urlConnection.getOutputStream()) {
			outputStream.write(content);
		}

		int responseCode = urlConnection.getResponseCode();
		logger.info("Send POST returns with " + responseCode);

		return JsonRequestHandler.readResponse(urlConnection).toString();
	}
}
