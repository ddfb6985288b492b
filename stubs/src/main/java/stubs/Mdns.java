// Part of this project's stand-ins of the TiVo box and the HME host: their mDNS advertisements,
// made with JmDNS 1.0.
package stubs;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Advertises a service of this machine by multicast DNS.
 */
public class Mdns {
    /**
     * The address services of this machine are advertised at: the first IPv4 address of an
     * interface that is up, multicasts and is no loopback, else the local host's. (JmDNS 1.0 gives
     * no address record for a loopback address, so nobody could resolve a service there.)
     */
    public static InetAddress address() throws IOException {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (nif.isUp() && nif.supportsMulticast() && !nif.isLoopback()) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address;
                    }
                }
            }
        }
        return InetAddress.getLocalHost();
    }

    /**
     * Advertises the service (type such as "_tivo-videos._tcp.local.") of the JmDNS's address at
     * the port, with the TXT properties. It is announced in the background: JmDNS 1.0 takes some
     * seconds to probe and announce it.
     */
    public static void advertise(JmDNS jmdns, String type, String name, int port, Map<String, String> properties) {
        Thread register = new Thread(() -> {
            try {
                jmdns.registerService(new ServiceInfo(type, name, port, 0, 0, new Hashtable<>(properties)));
            } catch (IOException e) {
                System.err.println("mDNS: can't advertise " + name + ": " + e);
            }
        }, "mdns-register");
        register.setDaemon(true);
        register.start();
    }

    /**
     * Withdraws the services (a goodbye for each) and closes the JmDNS. JmDNS 1.0's close holds
     * its lock while it waits for the goodbyes and for its listener thread, which may need that
     * lock for a record that just came (it then hangs): the services are unregistered first, and
     * the close is waited for a few seconds at most.
     */
    public static void withdraw(JmDNS jmdns) {
        jmdns.unregisterAllServices();
        Thread close = new Thread(jmdns::close, "mdns-close");
        close.setDaemon(true);
        close.start();
        try {
            close.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
