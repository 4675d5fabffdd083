package mp3tag.appender;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Date;

import mp3tag.connectionHandler.PostHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.user.UserController;
import mp3tag.user.UserData;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.json.JSONObject;

/**
 * StringBuilderAppender class
 * <p>
 * A String builder appender for the Log4j 2 logger.
 */
@Plugin(name = "StringBuilderAppender", category = "Core", elementType = "appender", printObject = true)
public class StringBuilderAppender extends AbstractAppender {

    /**
     * Static and shared by every instance, it holds every appended event for the whole run, not
     * only errors.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static final StringBuilder stringBuilder = new StringBuilder();
    /**
     * The instance most recently built by createAppender; null before the factory has run.
     */
    private static volatile StringBuilderAppender instance;

    /**
     * Set at the first event with a throwable and not reset anywhere in this class.
     */
    private static boolean hasError = false;

    /**
     * stringBuilderAppender
     * <p>
     * The Constructor
     *
     * @param name             name
     * @param filter           filter
     * @param layout           layout
     * @param ignoreExceptions ignoreExceptions
     * @param properties       properties
     */
    protected StringBuilderAppender(final String name, final Filter filter, final Layout<? extends Serializable> layout, final boolean ignoreExceptions, final Property[] properties) {
        super(name, filter, layout, ignoreExceptions, properties);
    }

    /**
     * createAppender
     * <p>
     * Creates a new Appender for initialisation
     *
     * @param name             name
     * @param ignoreExceptions ignoreExceptions
     * @param layout           layout
     * @param filter           filter
     * @return the new instance
     */
    @PluginFactory
    @SuppressWarnings("unused")
    public static StringBuilderAppender createAppender(@PluginAttribute("name") final String name,
                                                       @PluginAttribute("ignoreExceptions") final boolean ignoreExceptions,
                                                       @PluginElement("Layout") final Layout<? extends Serializable> layout,
                                                       @PluginElement("Filters") final Filter filter) {

        // This layout goes to the superclass; append formats events on its own and does not use
        // it.
        Layout<? extends Serializable> actualLayout = layout;

        if (actualLayout == null) {
            actualLayout = PatternLayout.createDefaultLayout();
        }

        // A reconfiguration replaces instance, but the static buffer and error flag carry over.
        instance = new StringBuilderAppender(name, filter, actualLayout, ignoreExceptions, Property.EMPTY_ARRAY);
        return instance;
    }

    public static StringBuilderAppender getInstance() {
        return instance;
    }

    /**
     * sendErrorReportToServer
     * <p>
     * If the user has accepted to send error data, this logger append will send the data to the server.
     */
    public static void sendErrorReportToServer() throws Exception {
        // Sends only if an error was logged, the user is not a developer and sendErrorData parses
        // as true; a missing or other value counts as false.
        if (hasError && !PropertyFileHandler.getInstance()
                .isDeveloper() && Boolean.parseBoolean(PropertyFileHandler.getInstance()
                .getProperty("sendErrorData"))) {
            sendErrorStringToServer();
        }
    }

    /**
     * sendErrorStringToServer
     * <p>
     * Sending only the error string to the server.
     */
    private static void sendErrorStringToServer() throws Exception {

        final JSONObject params = new JSONObject();
        // The whole buffer is sent, including the ordinary lines logged around the error.
        params.put("error_text", stringBuilder.toString());
        params.put("version", "4.6.0");
        // The report goes out even without user data, with the empty user's id.
        params.put("user_id", UserController.getInstance()
                .getUserData()
                .orElse(UserData.EmptyUser())
                .getId());

        final PostHandler postHandler = new PostHandler("https://rest.example/api/v1/error");
        postHandler.sendJSONPost(params);
    }

    /**
     * append
     * <p>
     * Appends the logging events to the stringBuilder
     *
     * @param loggingEvent the LoggingEvent
     */
    @Override
    public void append(final LogEvent loggingEvent) {

        // The message and stack trace are rendered before the lock is taken, keeping the locked
        // section short.
        final String message = loggingEvent.getMessage()
                .getFormattedMessage();

        // to get the Throwable in a String
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);

        if (loggingEvent.getThrown() != null) {
            loggingEvent.getThrown()
                    .printStackTrace(pw);
        }

        // append the values to the StringBuilder
        // one event at a time: the builder is shared by all threads that log
        synchronized (stringBuilder) {
            // Each entry is date, level, class:method:line and message, followed by the stack
            // trace when there is one.
            stringBuilder.append(new Date(loggingEvent.getTimeMillis()));
            stringBuilder.append(" - ");
            stringBuilder.append(loggingEvent.getLevel());
            stringBuilder.append(" - ");
            stringBuilder.append(loggingEvent.getSource()
                    .getClassName());
            stringBuilder.append(":");
            stringBuilder.append(loggingEvent.getSource()
                    .getMethodName());
            stringBuilder.append(":");
            stringBuilder.append(loggingEvent.getSource()
                    .getLineNumber());
            stringBuilder.append(" - ");
            stringBuilder.append(message);
            stringBuilder.append(System.lineSeparator());

            if (loggingEvent.getThrown() != null) {
                stringBuilder.append(sw.toString());
                stringBuilder.append(System.lineSeparator());
                // Only an attached throwable marks an error; an ERROR-level message without one
                // does not trigger a report.
                hasError = true;
            }
        }
    }

}
