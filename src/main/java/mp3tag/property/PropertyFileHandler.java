/*
 * Keeps the application settings in a Properties object backed by a file in the user's home, with
 * computed defaults behind it; every change rewrites the whole file at once. A lazily created
 * single instance holds this state. Static helpers encrypt and decrypt strings with AES-GCM,
 * storing a random IV in front of the cipher text and encoding both in Base64. When a user is
 * signed in, a fixed list of keys is loaded from, or posted to, a web service with the user's
 * token, and all other keys stay local.
 */
package mp3tag.property;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mp3tag.IController;
import mp3tag.connectionHandler.GetHandler;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.user.UserController;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * The settings, kept in {@code ~/.mp3TagsForTracks/settings.properties}.
 */
public class PropertyFileHandler implements IPropertyHandler {

    private static final Logger logger = LogManager.getLogger(PropertyFileHandler.class);

    private static final String SETTINGS_DIRECTORY = ".mp3TagsForTracks";
    private static final String SETTINGS_FILE = "settings.properties";

    /**
     * System property that marks a development run; the setting {@code developer} does the same.
     */
    private static final String DEVELOPER_SYSTEM_PROPERTY = "mp3tag.developer";

    /**
     * Both loading (GET) and storing (POST) of the synchronized settings use this one endpoint.
     */
    private static final String SETTINGS_URL = "https://rest.tagapp.example/api/v1/user/settings";

    /**
     * The settings shared between the user's machines; paths, proxies, login data, counters and dates stay local.
     */
    private static final List<String> SYNCED_KEYS = List.of(
            "Language", "Theme", "SaveFormat", "columnOrder", "FilteredWords", "filenameReplacementCharacter",
            "includeSubfolders", "expressModusActivated", "sendErrorData", "ShowAllAlbumCover", "SetVolume", "Volume",
            "playWithInternalMediaPlayer", "showBatchNoteWindow", "songDownloaderQuality", "songDownloaderStartTagSearch");

    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * The key is never used directly: createKey hashes it into the AES key.
     */
    private static final String CIPHER_KEY = "Mp3TagsForTracks-settings-key";
    /**
     * The 12-byte IV is stored as the first bytes of every encrypted text.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    /**
     * Set once by getInstance and guarded by the class lock.
     */
    private static PropertyFileHandler instance;

    private final Path settingsFile;
    private final Properties properties;

    private PropertyFileHandler() {
        settingsFile = Paths.get(System.getProperty("user.home"), SETTINGS_DIRECTORY, SETTINGS_FILE);
        // The defaults form a fallback table: getProperty returns them when a key is absent, but
        // store writes only the values set directly, so defaults never reach the file.
        properties = new Properties(createFirstValues());
        // If the file is missing, only the defaults apply. A read error is logged, and the program
        // goes on with whatever was loaded plus the defaults.
        if (Files.exists(settingsFile)) {
            try (Reader reader = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                logger.error("Cannot read settings from " + settingsFile, e);
            }
        }
    }

    /**
     * @return the single instance, loaded from the settings file
     */
    public static synchronized PropertyFileHandler getInstance() {
        // The method is synchronized, so two threads cannot each create an instance.
        if (instance == null) {
            instance = new PropertyFileHandler();
        }
        return instance;
    }

    /**
     * Encrypts a text (a password) for the settings file.
     *
     * @param text the plain text, may be null
     * @return the Base64 cipher text, or null for null
     */
    public static String encryptText(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV on each call makes equal texts encrypt differently; GCM needs an IV that is
            // never reused with the same key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, createKey(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The result is the IV followed by the cipher text and the 16-byte tag. "abc" gives 12
            // + 3 + 16 = 31 bytes, which is 44 Base64 characters.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(result);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt text", e);
        }
    }

    /**
     * Decrypts a text made by {@link #encryptText(String)}.
     *
     * @param text the Base64 cipher text, may be null
     * @return the plain text, or null for null or a text that cannot be decrypted
     */
    public static String decryptText(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(text);
            // Input no longer than the IV holds no cipher text, so it is rejected before the
            // cipher is set up.
            if (data.length <= IV_LENGTH) {
                throw new GeneralSecurityException("Cipher text too short");
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The IV is read back from the first 12 bytes, mirroring encryptText.
            cipher.init(Cipher.DECRYPT_MODE, createKey(), new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            // doFinal checks the GCM tag, so a changed text or a different key throws an
            // AEADBadTagException and ends in null.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logger.warn("Cannot decrypt text", e);
            return null;
        }
    }

    private static SecretKeySpec createKey() throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(CIPHER_KEY.getBytes(StandardCharsets.UTF_8));
        // SHA-256 yields 32 bytes; only the first 16 are kept, giving an AES-128 key. The key is
        // derived the same way on each call, so decryption matches encryption.
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    private static Properties createFirstValues() {
        Properties firstValues = new Properties();
        // German is chosen only for a German default locale; every other locale gets English.
        firstValues.setProperty("Language", Locale.getDefault().getLanguage().equals("de") ? "de" : "en");
        firstValues.setProperty("Volume", "98");
        firstValues.setProperty("SaveFormat", IController.SAVE_FORMATES[2]);
        firstValues.setProperty("filenameReplacementCharacter", "_");
        firstValues.setProperty("ShowAllAlbumCover", "true");
        firstValues.setProperty("SetVolume", "true");
        File home = new File(System.getProperty("user.home"));
        File music = new File(home, "Music");
        // DefaultFolder is ~/Music when that directory exists, else the home directory itself.
        firstValues.setProperty("DefaultFolder", (music.isDirectory() ? music : home).getAbsolutePath());
        return firstValues;
    }

    @Override
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    @Override
    public void setProperty(String key, String value) {
        // Properties rejects null values, so null removes the key instead, and reads fall back to
        // the default again.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        // Every change is written to disk at once.
        save();
    }

    @Override
    public boolean isDeveloper() {
        // The system property wins when it is set; otherwise the developer setting is used, and
        // any value other than true (in any case) counts as false.
        return Boolean.parseBoolean(System.getProperty(DEVELOPER_SYSTEM_PROPERTY, getProperty("developer", "false")));
    }

    @Override
    public void loadSyncedProperties() {
        String token = UserController.getInstance().getJwtToken();
        if (token == null) {
            logger.info("No user signed in, synchronized settings not loaded");
            return;
        }
        try {
            // The response body is parsed as a JSON object; an object with an error key counts as
            // a failure.
            JSONObject settings = new JSONObject(new GetHandler(SETTINGS_URL).sendGet(authorization(token)));
            if (settings.has("error")) {
                logger.warn("Cannot load synchronized settings: " + settings.get("error"));
                return;
            }
            for (String key : SYNCED_KEYS) {
                // Absent or JSON-null keys are skipped, so the local values stay. String.valueOf
                // turns a JSON number 98 into "98" and true into "true".
                if (settings.has(key) && !settings.isNull(key)) {
                    properties.setProperty(key, String.valueOf(settings.get(key)));
                }
            }
            // The file is saved once after all keys are copied, not once per key.
            save();
            logger.info("Synchronized settings loaded");
        } catch (Exception e) {
            logger.error("Cannot load synchronized settings", e);
        }
    }

    @Override
    public void saveSettingsOnline() {
        String token = UserController.getInstance().getJwtToken();
        if (token == null) {
            logger.info("No user signed in, settings not stored online");
            return;
        }
        JSONObject settings = new JSONObject();
        for (String key : SYNCED_KEYS) {
            // getProperty falls back to the defaults, so a key never set still sends its default,
            // such as Volume 98.
            String value = getProperty(key);
            if (value != null) {
                settings.put(key, value);
            }
        }
        try {
            JSONObject response = new JSONObject(new PostHandler(SETTINGS_URL).sendJSONPost(settings, authorization(token)));
            if (response.has("error")) {
                logger.warn("Cannot store settings online: " + response.get("error"));
            } else {
                logger.info("Settings stored online");
            }
        } catch (Exception e) {
            logger.error("Cannot store settings online", e);
        }
    }

    private static Map<String, String> authorization(String token) {
        return Map.of("Authorization", "Bearer " + token);
    }

    /**
     * The method is synchronized on the instance, so concurrent saves do not interleave in the
     * file.
     */
    private synchronized void save() {
        try {
            // This creates the settings folder on the first save and does nothing when it already
            // exists.
            Files.createDirectories(settingsFile.getParent());
            try (Writer writer = Files.newBufferedWriter(settingsFile, StandardCharsets.UTF_8)) {
                // store writes the comment line and a timestamp, then every directly set entry,
                // escaped.
                properties.store(writer, "Mp3TagsForTracks settings");
            }
        } catch (IOException e) {
            logger.error("Cannot save settings to " + settingsFile, e);
        }
    }
}
