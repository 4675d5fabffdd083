package mp3tag.property;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Access to the program's settings.
 */
public interface IPropertyHandler {

    /**
     * Logger of the settings.
     */
    Logger logger = LogManager.getLogger(IPropertyHandler.class);

    /**
     * An old date (yyyy-MM-dd HH:mm:ss) for date settings that were never written.
     */
    String DEFAULT_DATE = "2000-01-01 00:00:00";

    /**
     * An old date (yyyy-MM-dd HH:mm:ss): with it the start-up messages are all new.
     */
    String DEFAULT_LAST_MESSAGE_DATE = "2000-01-01 00:00:00";

    /**
     * @param key the name of the setting
     * @return its value, or null when it is not set
     */
    String getProperty(String key);

    /**
     * @param key          the name of the setting
     * @param defaultValue the value returned when it is not set
     * @return its value, or the default value
     */
    String getProperty(String key, String defaultValue);

    /**
     * Sets a setting and saves the settings at once.
     *
     * @param key   the name of the setting
     * @param value its new value; null removes the setting
     */
    void setProperty(String key, String value);

    /**
     * @return true for a development run, which sends neither usage data nor error reports
     */
    boolean isDeveloper();

    /**
     * Loads the settings the signed-in user has stored online and applies them.
     */
    void loadSyncedProperties();

    /**
     * Stores the settings online for the signed-in user.
     */
    void saveSettingsOnline();
}
