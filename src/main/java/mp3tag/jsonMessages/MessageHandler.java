/*
 * Fetches new user messages from the web service and turns them into display strings. sendGet
 * builds the request from two stored properties, the last message date and the language. It
 * performs a GET, parses the reply as a JSON array of objects through stringToJson, and formats
 * each entry as a short date followed by its message. The time of the final entry is written back
 * to the property store, so the next call sends it as lastDate.
 */
package mp3tag.jsonMessages;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mp3tag.JsonRequestHandler;
import mp3tag.connectionHandler.GetHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessageHandler extends JsonRequestHandler {

    private final static String USER_AGENT = "Mozilla/5.0";

    private final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();

    private final Logger logger = LogManager.getLogger(MessageHandler.class);

    public String[] sendGet()
            throws Exception {

        // Spaces in the stored date-time are replaced by %20 so the value fits in the query
        // string; the language property is appended with no default.
        String url = "https://service.example/api/v1/user/messages?lastDate="
                     + propertyHandler.getProperty("lastMessageDate", IPropertyHandler.DEFAULT_LAST_MESSAGE_DATE)
                             .replaceAll(" ", "%20") + "&lang="
                             + propertyHandler.getProperty("Language");


        final String response = new GetHandler(url).sendGet(null);

        // Read results
        if ( response.length() > 0 ) {
            List<JSONObject> jsonList = stringToJson(response);

            // An empty body and an empty array both end in null rather than an empty array, so
            // callers must check for null.
            if ( jsonList.size() > 0 ) {
                ArrayList<String> messages = new ArrayList<>();

                final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                DateFormat df = new SimpleDateFormat("dd.MM.yyyy");

                for ( int i = 0; i < jsonList.size(); i++) {

                    JSONObject item = jsonList.get(i);

                    // Each time is parsed with the server's year-first pattern and rendered again
                    // day first; a time that does not match the pattern throws ParseException out
                    // of sendGet.
                    Date date = format.parse((String) item.get("time"));
                    messages.add(df.format(date) + ": " + item.get("message"));

                    //save last message date
                    if ( jsonList.size() - 1 == i ) {
                        propertyHandler.setProperty("lastMessageDate", (String) item.get("time"));
                    }
                }
                return messages.toArray(new String[messages.size()]);
            }
        }
        return null;
    }

    private List<JSONObject> stringToJson(String s) {
        List<JSONObject> list = new ArrayList<>();
        // Throws JSONException if the body is not a JSON array or an element is not an object.
        JSONArray jsonArr = new JSONArray(s);
        //Iterate the jsonArray and collect its JSONObjects
        for ( int i = 0; i < jsonArr.length(); i++ ) {
            JSONObject jsonObj = jsonArr.getJSONObject(i);
            list.add(jsonObj);
        }
        return list;
    }
}
