package mp3tag.userAnalyzer;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.StringJoiner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for the classes that send this machine's MAC address as an anonymous id.
 */
public abstract class AbstractMacAnalyzer {

    private static final Logger logger = LogManager.getLogger(AbstractMacAnalyzer.class);

    /**
     * The MAC address of the local host's network interface, else (also when the local host name cannot be
     * resolved) of the first non-loopback interface with a hardware address, interfaces that are up first.
     *
     * @return the address as XX-XX-XX-XX-XX-XX, or an empty string when the machine has none
     * @throws SocketException      if the network interfaces cannot be read
     * @throws UnknownHostException kept for callers; an unresolvable host name falls back to the interfaces
     */
    public static String getMacAddress() throws SocketException, UnknownHostException {
        byte[] mac = null;
        try {
            NetworkInterface localInterface = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
            mac = localInterface != null ? localInterface.getHardwareAddress() : null;
        } catch (UnknownHostException e) {
            // the host name may be missing from the hosts file: look at the interfaces instead
            logger.debug("Local host not resolvable, searching the network interfaces", e);
        }

        if (mac == null || mac.length == 0) {
            byte[] downMac = null;
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hardwareAddress = networkInterface.getHardwareAddress();
                if (networkInterface.isLoopback() || hardwareAddress == null || hardwareAddress.length == 0) {
                    continue;
                }
                if (networkInterface.isUp()) {
                    mac = hardwareAddress;
                    break;
                }
                if (downMac == null) {
                    downMac = hardwareAddress;
                }
            }
            if (mac == null || mac.length == 0) {
                mac = downMac;
            }
        }

        if (mac == null) {
            logger.warn("No network interface with a hardware address found");
            return "";
        }
        StringJoiner macAddress = new StringJoiner("-");
        for (byte part : mac) {
            macAddress.add(String.format("%02X", part));
        }
        return macAddress.toString();
    }
}
