/*
 * Immutable holder for the proxy user and password and the http and https host and port, all kept
 * as strings that may be null or empty.
 */
package mp3tag.settings.proxy;

public class ProxySettings {

    private final String proxyUser;
    private final String proxyPassword;
    private final String httpProxy;
    private final String httpPort;
    private final String httpsProxy;
    private final String httpsPort;

    /**
     * Nothing is checked here; ProxyHandler treats an empty port as no proxy for that scheme and
     * an empty user as no authentication.
     */
    public ProxySettings(String proxyUser, String proxyPassword, String httpProxy, String httpPort, String httpsProxy, String httpsPort) {
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
        this.httpProxy = httpProxy;
        this.httpPort = httpPort;
        this.httpsProxy = httpsProxy;
        this.httpsPort = httpsPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public String getHttpProxy() {
        return httpProxy;
    }

    public String getHttpPort() {
        return httpPort;
    }

    public String getHttpsProxy() {
        return httpsProxy;
    }

    public String getHttpsPort() {
        return httpsPort;
    }

    /**
     * Any non-null password prints as ****, while a null one prints as null, so the log still
     * shows whether a password was set.
     */
    @Override
    public String toString() {
        // the password is masked so it never ends up in logs
        return "ProxySettings{" +
                "proxyUser='" + proxyUser + '\'' +
                ", proxyPassword='" + (proxyPassword == null ? null : "****") + '\'' +
                ", httpProxy='" + httpProxy + '\'' +
                ", httpPort='" + httpPort + '\'' +
                ", httpsProxy='" + httpsProxy + '\'' +
                ", httpsPort='" + httpsPort + '\'' +
                '}';
    }
}
