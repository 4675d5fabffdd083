/*
 * Applies proxy settings to the running JVM and saves them to the application's property file, and
 * reads them back. setProxySetting sets or removes the standard http and https proxy system
 * properties and the process-wide default Authenticator, then stores all six values with the
 * password encrypted. getProxySettingsFromPropertyFile reads the same six keys back and decrypts
 * the password, so the two methods must be changed together.
 */
package mp3tag.settings.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProxyHandler {

    private static final Logger logger = LogManager.getLogger(ProxyHandler.class);

    /**
     * Each call replaces the earlier configuration: anything not set here is removed, so empty
     * ports and an empty user switch proxying off completely.
     */
    public static void setProxySetting(ProxySettings proxySetting) {

        logger.info("Set proxy settings to " + proxySetting);

        IPropertyHandler propertyFileHandler = PropertyFileHandler.getInstance();

        // The port, not the host, decides whether the proxy is active. A host with an empty port
        // removes both properties, yet the host is still saved below.
        if (StringUtils.isNotEmpty(proxySetting.getHttpPort())) {
            System.setProperty("http.proxyHost", proxySetting.getHttpProxy());
            System.setProperty("http.proxyPort", proxySetting.getHttpPort());
        } else {
            System.getProperties().remove("http.proxyHost");
            System.getProperties().remove("http.proxyPort");
        }
        if (StringUtils.isNotEmpty(proxySetting.getHttpsPort())) {
            System.setProperty("https.proxyHost", proxySetting.getHttpsProxy());
            System.setProperty("https.proxyPort", proxySetting.getHttpsPort());
        } else {
            System.getProperties().remove("https.proxyHost");
            System.getProperties().remove("https.proxyPort");
        }
        if (StringUtils.isNotEmpty(proxySetting.getProxyUser())) {
            // The anonymous Authenticator keeps a reference to proxySetting and reads user and
            // password whenever a connection asks for credentials. It replaces any default
            // installed earlier.
            Authenticator.setDefault(new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(proxySetting.getProxyUser(),
                            proxySetting.getProxyPassword().toCharArray());
                }
            });
            System.setProperty("http.proxyUser", proxySetting.getProxyUser());
            System.setProperty("http.proxyPassword", proxySetting.getProxyPassword());
        } else {
            // Clearing the default as well stops credentials from an earlier call being offered
            // after the user is removed.
            Authenticator.setDefault(null);
            System.getProperties().remove("http.proxyUser");
            System.getProperties().remove("http.proxyPassword");
        }
        propertyFileHandler.setProperty("httpProxyUrl", proxySetting.getHttpProxy());
        propertyFileHandler.setProperty("httpProxyPort", proxySetting.getHttpPort());
        propertyFileHandler.setProperty("httpsProxyUrl", proxySetting.getHttpsProxy());
        propertyFileHandler.setProperty("httpsProxyPort", proxySetting.getHttpsPort());
        propertyFileHandler.setProperty("proxyUsername", proxySetting.getProxyUser());
        propertyFileHandler.setProperty("proxyPassword", PropertyFileHandler.encryptText(proxySetting.getProxyPassword()));
    }

    public static ProxySettings getProxySettingsFromPropertyFile() {

        IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
        // The arguments follow the constructor order: user, password, http host, http port, https
        // host, https port.
        ProxySettings proxySettings = new ProxySettings(propertyHandler.getProperty("proxyUsername"),
                PropertyFileHandler.decryptText(propertyHandler.getProperty("proxyPassword")),
                propertyHandler.getProperty("httpProxyUrl"),
                propertyHandler.getProperty("httpProxyPort"),
                propertyHandler.getProperty("httpsProxyUrl"),
                propertyHandler.getProperty("httpsProxyPort"));

        logger.info("Read proxy from properties " + proxySettings);

        return proxySettings;
    }
}
