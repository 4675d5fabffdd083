/*
 * Logs one error so that a report has content, then calls the report sender three times under
 * different settings and watches the recorded log for the POST line. The first call runs before
 * the developer system property is changed, and the second with that property false but sending
 * disabled; only the third, with both conditions met, must log the request and a 200 reply. The
 * finally block puts back the developer flag and the saved sendErrorData value, since the property
 * handler is one shared instance that later tests also read.
 */
package mp3tag.appender;

import static org.junit.jupiter.api.Assertions.assertFalse;

import mp3tag.OpenWindows;
import mp3tag.property.PropertyFileHandler;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;

/**
 * The error report at exit (only when enabled and not in a development run).
 */
class StringBuilderAppenderTest {

    private static final String ERROR_URL = "Send POST request to https://rest.example/api/v1/error";

    @Test
    void errorReportIsSentOnlyWhenEnabledAndNotForDevelopers() throws Exception {
        final PropertyFileHandler properties = PropertyFileHandler.getInstance();
        final String sendErrorData = properties.getProperty("sendErrorData");
        // Gives the appender an error entry with a stack trace before any report is attempted.
        LogManager.getLogger(StringBuilderAppenderTest.class).error("Failure for the error report", new IllegalStateException("test"));
        try (OpenWindows.LogRecorder log = new OpenWindows.LogRecorder()) {
            properties.setProperty("sendErrorData", "true");
            StringBuilderAppender.sendErrorReportToServer();
            assertFalse(log.contains(ERROR_URL), "not sent in a development run");

            System.setProperty("mp3tag.developer", "false");
            properties.setProperty("sendErrorData", "false");
            StringBuilderAppender.sendErrorReportToServer();
            assertFalse(log.contains(ERROR_URL), "not sent when disabled");

            properties.setProperty("sendErrorData", "true");
            StringBuilderAppender.sendErrorReportToServer();
            // Waits for the line instead of checking at once, allowing the request and its reply
            // to be logged after the call returns.
            log.waitFor(ERROR_URL);
            log.waitFor("PostHandler: Send POST returns with 200");
        } finally {
            System.setProperty("mp3tag.developer", "true");
            properties.setProperty("sendErrorData", sendErrorData);
        }
    }
}
