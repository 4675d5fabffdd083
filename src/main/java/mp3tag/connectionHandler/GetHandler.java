/*
 * Sends an HTTP GET to the URL fixed at construction and returns the response body as a string.
 * Connection creation and body reading are delegated to JsonRequestHandler.
 */
package mp3tag.connectionHandler;

import java.net.HttpURLConnection;
import java.util.Map;

import mp3tag.JsonRequestHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetHandler {

	private final static String USER_AGENT = "Mozilla/5.0";
	private final String url;
	private final Logger logger = LogManager.getLogger(GetHandler.class);

	public GetHandler(String url) {
		this.url = url;
	}

	/**
	 * Sends with no extra headers; the overload skips the null map.
	 */
	public String sendGet() throws Exception {
		return sendGet(null);
	}

	// HTTP GET request
	public String sendGet(Map<String, String> headers) throws Exception {

		logger.info("Send GET request to " + url);
		HttpURLConnection urlConnection = JsonRequestHandler.createUrlConnection(url);
		// disable caching to force reload
		urlConnection.setUseCaches(false);
		urlConnection.setDefaultUseCaches(false);
		urlConnection.setRequestMethod("GET");
		urlConnection.setRequestProperty("User-Agent", USER_AGENT);
		// Caller headers are applied after the default User-Agent, so a User-Agent entry in the
		// map replaces it.
		if (headers != null)
			headers.forEach(urlConnection::setRequestProperty);

		// Asking for the status code sends the request; the code is only logged and is not checked
		// before the body is read.
		int responseCode = urlConnection.getResponseCode();
		logger.info("Send GET returns with " + responseCode);

		return JsonRequestHandler.readResponse(urlConnection).toString();
	}
}
