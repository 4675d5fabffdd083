package mp3tag;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import mp3tag.connectionHandler.GetHandler;
import mp3tag.items.HeaderParameter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Reads JSON (or XML) from web services with GET requests.
 * <p>
 * Proxies chosen in the settings are system properties (see ProxyHandler) and apply to every connection.
 */
public class JsonRequestHandler {

    /**
     * Opens a connection to the given url.
     *
     * @param url the address
     * @return the not yet connected connection
     * @throws IOException if the url is malformed or the connection cannot be opened
     */
    public static HttpURLConnection createUrlConnection(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * Reads the body of the response; for an error status the error body is read.
     *
     * @param urlConnection the connection, the request already set up
     * @return the body, empty when there is none
     * @throws IOException if the server cannot be reached or the body cannot be read
     */
    public static StringBuilder readResponse(HttpURLConnection urlConnection) throws IOException {
        int responseCode = urlConnection.getResponseCode();
        StringBuilder response = new StringBuilder();
        try (InputStream inputStream = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST
                ? urlConnection.getErrorStream()
                : urlConnection.getInputStream()) {
            if (inputStream != null) {
                response.append(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            urlConnection.disconnect();
        }
        return response;
    }

    /**
     * Reads a JSON object from the url; an error answer is returned as its parsed body.
     *
     * @param url     the address
     * @param headers request headers
     * @return the parsed body
     * @throws IOException if the request fails or the body is no JSON object
     */
    public JSONObject readJsonFromUrl(String url, HeaderParameter... headers) throws IOException {
        String body = sendGet(url, headers);
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new IOException("No JSON object from " + url, e);
        }
    }

    /**
     * Reads a JSON array from the url.
     *
     * @param url     the address
     * @param headers request headers
     * @return the parsed body
     * @throws IOException if the request fails or the body is no JSON array
     */
    public JSONArray readJsonArrayFromUrl(String url, HeaderParameter... headers) throws IOException {
        String body = sendGet(url, headers);
        try {
            return new JSONArray(body);
        } catch (JSONException e) {
            throw new IOException("No JSON array from " + url, e);
        }
    }

    /**
     * Reads an XML document from the url and converts it to JSON.
     *
     * @param url the address
     * @return the document as JSON
     * @throws IOException if the request fails or the body is no XML
     */
    public JSONObject readXMLFromUrl(String url) throws IOException {
        String body = sendGet(url);
        try {
            return XML.toJSONObject(body);
        } catch (JSONException e) {
            throw new IOException("No XML from " + url, e);
        }
    }

    private String sendGet(String url, HeaderParameter... headers) throws IOException {
        Map<String, String> headerMap = new LinkedHashMap<>();
        for (HeaderParameter header : headers) {
            headerMap.put(header.getName(), header.getValue());
        }
        try {
            return new GetHandler(url).sendGet(headerMap);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("GET request to " + url + " failed", e);
        }
    }
}
