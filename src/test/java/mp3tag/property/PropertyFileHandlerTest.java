package mp3tag.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * The settings are kept in the settings file at once, and passwords only encrypted.
 */
class PropertyFileHandlerTest {

    private static final Path FILE = Paths.get(System.getProperty("user.home"), ".mp3TagsForTracks", "settings.properties");

    @Test
    void keepsSettingsInTheFileAndPasswordsEncrypted() throws Exception {
        final PropertyFileHandler properties = PropertyFileHandler.getInstance();
        final String encrypted = PropertyFileHandler.encryptText("Secret-Password 1");
        assertNotEquals("Secret-Password 1", encrypted);
        assertEquals("Secret-Password 1", PropertyFileHandler.decryptText(encrypted));
        assertNull(PropertyFileHandler.decryptText("not encrypted"));
        assertNull(PropertyFileHandler.encryptText(null));

        properties.setProperty("testKey", encrypted);
        final String file = Files.readString(FILE);
        assertTrue(file.contains("testKey="));
        assertFalse(file.contains("Secret-Password"));
        assertEquals("Secret-Password 1", PropertyFileHandler.decryptText(properties.getProperty("testKey")));

        properties.setProperty("testKey", null);
        assertNull(properties.getProperty("testKey"));
        assertEquals("fallback", properties.getProperty("testKey", "fallback"));
        assertFalse(Files.readString(FILE).contains("testKey="));
    }
}
