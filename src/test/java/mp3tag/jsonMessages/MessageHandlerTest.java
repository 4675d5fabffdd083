/*
 * Checks message fetching against the property store it shares with the program. The first test
 * sets the language and the time of the last shown message, expects exactly one German message,
 * and expects the stored time to move forward so that a second fetch returns null. The saved
 * language and time are restored in finally, because PropertyFileHandler is one shared instance.
 * The second test starts the program and waits for the tip text below the table.
 */
package mp3tag.jsonMessages;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import javafx.scene.text.Text;

import mp3tag.FxTestSupport;
import mp3tag.OpenWindows;
import mp3tag.property.PropertyFileHandler;

import org.junit.jupiter.api.Test;

/**
 * Start-up messages newer than the last one shown, and the tip of the day, from the backend stand-in.
 */
class MessageHandlerTest {

    private final PropertyFileHandler properties = PropertyFileHandler.getInstance();

    @Test
    void onlyMessagesNewerThanTheLastShownOneAreFetched() throws Exception {
        final String language = properties.getProperty("Language");
        final String lastDate = properties.getProperty("lastMessageDate");
        try {
            properties.setProperty("Language", "de");
            properties.setProperty("lastMessageDate", "2024-11-15 18:30:00");
            assertArrayEquals(new String[] {"02.06.2025: Version 4.6.0 ist da: Einstellungen synchronisieren für angemeldete Nutzer."},
                    new MessageHandler().sendGet());
            // sendGet stores the time of the newest message it returned, which is why the call
            // right after finds nothing newer.
            assertEquals("2025-06-02 12:00:00", properties.getProperty("lastMessageDate"));
            assertNull(new MessageHandler().sendGet());
        } finally {
            properties.setProperty("Language", language);
            properties.setProperty("lastMessageDate", lastDate);
        }
    }

    @Test
    void theTipOfTheDayIsShownBelowTheTable() throws Exception {
        OpenWindows.startProgramOnce();
        final Text tip = FxTestSupport.onFx(() -> OpenWindows.lookup(".tip-of-the-day", Text.class));
        FxTestSupport.waitFor(() -> tip.getText() != null && !tip.getText().isEmpty());
        assertFalse(tip.getText().startsWith("test_"));
    }
}
