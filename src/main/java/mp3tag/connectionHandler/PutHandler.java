package mp3tag.connectionHandler;

import java.net.HttpURLConnection;

import mp3tag.JsonRequestHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends a PUT request without a body.
 */
public class PutHandler {

	private final static String USER_AGENT = "Mozilla/5.0";
	private final String url;
	private final Logger logger = LogManager.getLogger(PutHandler.class);

	/**
	 * @param url the address to send the request to
	 */
	public PutHandler(String url) {
		this.url = url;
	}

	/**
	 * Sends the request and returns the answer, also for an error status.
	 *
	 * @return the response body as text
	 */
	public String sendPut() throws Exception {

		logger.info("Send PUT request to " + url);
		HttpURLConnection urlConnection = JsonRequestHandler.createUrlConnection(url);
		urlConnection.setRequestMethod("PUT");
		urlConnection.setRequestProperty("User-Agent", USER_AGENT);
		urlConnection.setRequestProperty("Accept", "application/json");
		// an empty body, sent with Content-Length: 0
		urlConnection.setDoOutput(true);
		urlConnection.getOutputStream().close();

		int responseCode = urlConnection.getResponseCode();
		logger.info("Send PUT returns with " + responseCode);

		return JsonRequestHandler.readResponse(urlConnection).toString();
	}
}
